/* Stand-in for the maker's util library (see README): only what the program calls. */
/*
 * Resteasy proxy on <server>/admin. Bodies of type application/x-java-serialized-object hold one
 * Java-serialized object (see de.seldelia.util.rest.JavaSerializationProvider). Paths:
 *   GET  /routing/alive     -> 204 (any 2xx) when routing is supported; an error status when not
 *   POST /routing/pickmeup  serialized PickMeUpRequestValue -> serialized PickMeUpTaskValue
 */
package de.seldelia.util.rest.interfaces;

import de.seldelia.domain.values.routing.PickMeUpRequestValue;
import de.seldelia.domain.values.routing.PickMeUpTaskValue;
import de.seldelia.util.rest.JavaSerializationProvider;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

public interface RoutingWebServiceClient {

    @GET
    @Path("/routing/alive")
    void isAlive();

    @POST
    @Path("/routing/pickmeup")
    @Consumes(JavaSerializationProvider.MEDIA_TYPE)
    @Produces(JavaSerializationProvider.MEDIA_TYPE)
    PickMeUpTaskValue createPickMeUpTask(PickMeUpRequestValue request);
}

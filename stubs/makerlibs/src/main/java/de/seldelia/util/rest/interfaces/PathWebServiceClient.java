/* Stand-in for the maker's util library (see README): only what the program calls. */
/*
 * Resteasy proxy on <server>/admin. Bodies of type application/x-java-serialized-object hold one
 * Java-serialized object (see de.seldelia.util.rest.JavaSerializationProvider). Paths:
 *   GET /path/graphs -> serialized java.util.List<PathGraphValue>
 */
package de.seldelia.util.rest.interfaces;

import de.seldelia.domain.values.path.PathGraphValue;
import de.seldelia.util.rest.JavaSerializationProvider;

import java.util.List;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

public interface PathWebServiceClient {

    @GET
    @Path("/path/graphs")
    @Produces(JavaSerializationProvider.MEDIA_TYPE)
    List<PathGraphValue> getGraphs();
}

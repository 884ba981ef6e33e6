/* Stand-in for the maker's util library (see README): only what the program calls. */
/*
 * Resteasy proxy on <server>/admin. Bodies of type application/x-java-serialized-object hold one
 * Java-serialized object (see de.seldelia.util.rest.JavaSerializationProvider). Paths:
 *   GET /path/graphs       -> serialized java.util.List<PathGraphValue>
 *   GET /path/graphs/{id}  -> serialized PathGraphValue
 *   PUT /path/graphs       body serialized PathGraphValue -> text/plain, the graph's id
 */
package de.seldelia.util.rest.interfaces;

import de.seldelia.domain.values.path.PathGraphValue;
import de.seldelia.util.rest.JavaSerializationProvider;

import java.util.List;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

public interface PathWebServiceClient {

    @GET
    @Path("/path/graphs")
    @Produces(JavaSerializationProvider.MEDIA_TYPE)
    List<PathGraphValue> getGraphs();

    @GET
    @Path("/path/graphs/{id}")
    @Produces(JavaSerializationProvider.MEDIA_TYPE)
    PathGraphValue getGraph(@PathParam("id") int id);

    @PUT
    @Path("/path/graphs")
    @Consumes(JavaSerializationProvider.MEDIA_TYPE)
    @Produces(MediaType.TEXT_PLAIN)
    String updateOrCreateGraph(PathGraphValue graph);
}

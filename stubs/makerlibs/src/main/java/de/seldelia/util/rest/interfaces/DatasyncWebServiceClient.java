/* Stand-in for the maker's util library (see README): only what the program calls. */
/*
 * Resteasy proxy on <server>/datasync. "ser" = application/x-java-serialized-object, a body holding
 * one Java-serialized object (see de.seldelia.util.rest.JavaSerializationProvider). deviceType is
 * the name of the program's Device.DeviceType. Paths:
 *   GET  /tasks[?unitId=&serial=]        -> ser java.util.List<DatasyncTaskValue>, the tasks not cancelled
 *                                           (all, or those of the unit with that id, or with that
 *                                           serial where unitId is 0 or less)
 *   GET  /tasks/{tid}                    -> ser DatasyncTaskValue
 *   GET  /tasks/{tid}/status             -> ser DatasyncStatusValue
 *   POST /tasks?deviceType=              body ser DatasyncTaskValue -> ser DatasyncTaskValue (the
 *                                           stored task with its id; resources without id are stored too)
 *   POST /tasks/batch?deviceType=&resourceId=  body ser java.util.List<DatasyncTaskValue>
 *                                        -> ser java.util.List<DatasyncTaskValue>; the stored resource
 *                                           resourceId is added to each task
 *   PUT  /tasks                          body ser DatasyncTaskValue (changed task) -> 204
 *   POST /tasks/{tid}/cancel?reason=     (no body) -> ser DatasyncStatusValue
 *   GET  /resources[?deviceType=&resourceType=]  -> ser java.util.List<DatasyncResourceValue>
 *                                           (resourceType, without its spaces, ends the meta info "resourceType",
 *                                           e.g. "Software" of "INFOMAN_EFMSoftware")
 *   GET  /resources/{rid}/content        -> application/octet-stream, the resource's bytes
 *   POST /resources?path=                body ser DatasyncResourceValue -> ser DatasyncResourceValue (stored, with id)
 *   PUT  /resources                      body ser DatasyncResourceValue -> ser DatasyncResourceValue
 */
package de.seldelia.util.rest.interfaces;

import de.seldelia.domain.values.datasync.DatasyncResourceValue;
import de.seldelia.domain.values.datasync.DatasyncStatusValue;
import de.seldelia.domain.values.datasync.DatasyncTaskValue;
import de.seldelia.util.rest.JavaSerializationProvider;

import java.util.ArrayList;
import java.util.List;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

public interface DatasyncWebServiceClient {

    @GET
    @Path("/tasks")
    @Produces(JavaSerializationProvider.MEDIA_TYPE)
    List<DatasyncTaskValue> getTasks(@QueryParam("unitId") long unitId, @QueryParam("serial") String serial);

    @GET
    @Path("/tasks/{tid}")
    @Produces(JavaSerializationProvider.MEDIA_TYPE)
    DatasyncTaskValue getTask(@PathParam("tid") long taskId);

    @GET
    @Path("/tasks/{tid}/status")
    @Produces(JavaSerializationProvider.MEDIA_TYPE)
    DatasyncStatusValue getTaskStatus(@PathParam("tid") long taskId);

    @POST
    @Path("/tasks")
    @Consumes(JavaSerializationProvider.MEDIA_TYPE)
    @Produces(JavaSerializationProvider.MEDIA_TYPE)
    DatasyncTaskValue createTask(@QueryParam("deviceType") String deviceType, DatasyncTaskValue task);

    @POST
    @Path("/tasks/batch")
    @Consumes(JavaSerializationProvider.MEDIA_TYPE)
    @Produces(JavaSerializationProvider.MEDIA_TYPE)
    List<DatasyncTaskValue> createTasks(@QueryParam("deviceType") String deviceType,
            @QueryParam("resourceId") long resourceId, ArrayList<DatasyncTaskValue> tasks);

    @PUT
    @Path("/tasks")
    @Consumes(JavaSerializationProvider.MEDIA_TYPE)
    void editTask(DatasyncTaskValue task);

    @POST
    @Path("/tasks/{tid}/cancel")
    @Produces(JavaSerializationProvider.MEDIA_TYPE)
    DatasyncStatusValue cancelTask(@PathParam("tid") long taskId, @QueryParam("reason") String reason);

    @GET
    @Path("/resources")
    @Produces(JavaSerializationProvider.MEDIA_TYPE)
    List<DatasyncResourceValue> getResources(@QueryParam("deviceType") String deviceType,
            @QueryParam("resourceType") String resourceType);

    @GET
    @Path("/resources/{rid}/content")
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    byte[] getResourceContent(@PathParam("rid") long resourceId);

    @POST
    @Path("/resources")
    @Consumes(JavaSerializationProvider.MEDIA_TYPE)
    @Produces(JavaSerializationProvider.MEDIA_TYPE)
    DatasyncResourceValue uploadResource(@QueryParam("path") String path, DatasyncResourceValue resource);

    @PUT
    @Path("/resources")
    @Consumes(JavaSerializationProvider.MEDIA_TYPE)
    @Produces(JavaSerializationProvider.MEDIA_TYPE)
    DatasyncResourceValue updateResource(DatasyncResourceValue resource);
}

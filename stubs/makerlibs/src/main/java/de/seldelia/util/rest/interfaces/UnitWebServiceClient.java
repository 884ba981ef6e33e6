/* Stand-in for the maker's util library (see README): only what the program calls. */
/*
 * Resteasy proxy on <server>/admin. "ser" = application/x-java-serialized-object, a body holding one
 * Java-serialized object (see de.seldelia.util.rest.JavaSerializationProvider); "text" = text/plain.
 * {id} is the unit id (long), except in /unit/notinstalled/{id} (the zeroconf id, int). Paths:
 *   GET  /unit/installed             -> ser UnitTreeNodeBean (root group of the unit tree)
 *   GET  /unit/notinstalled          -> ser java.util.List<ObjectNodeBean>
 *   GET  /unit/notinstalled/{id}     -> ser ObjectNodeBean
 *   GET  /unit/software              -> ser java.util.List<DatasyncResourceValue>
 *   GET  /unit/{id}/position         -> text "<lat>/<long>" in micro-degrees, or "$GPRMC.../$GPGGA..."
 *   GET  /unit/{id}/visible          -> text "true" or "false"
 *   GET  /unit/{id}/configuration    -> ser InfomanSetupValue
 *   GET  /unit/{id}/ip               -> text
 *   POST /unit/{id}/acl              (no body) -> 204
 *   PUT  /unit/{id}/imei?imei=       (no body) -> 204
 *   PUT  /unit/{id}/serial?serial=   (no body) -> 204
 *   POST /unit/{id}/assign?type=&serial=  (no body) -> 204; type = the program's Device.DeviceType
 *   POST /unit/{id}/callback         (no body) -> 204
 */
package de.seldelia.util.rest.interfaces;

import de.seldelia.domain.values.admin.ObjectNodeBean;
import de.seldelia.domain.values.datasync.DatasyncResourceValue;
import de.seldelia.domain.values.infoman.InfomanSetupValue;
import de.seldelia.util.rest.JavaSerializationProvider;
import de.seldelia.util.unit.tree.UnitTreeNodeBean;

import java.util.List;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

public interface UnitWebServiceClient {

    @GET
    @Path("/unit/installed")
    @Produces(JavaSerializationProvider.MEDIA_TYPE)
    UnitTreeNodeBean getInstalledUnits();

    @GET
    @Path("/unit/notinstalled")
    @Produces(JavaSerializationProvider.MEDIA_TYPE)
    List<ObjectNodeBean> getNotInstalledDevices();

    @GET
    @Path("/unit/notinstalled/{id}")
    @Produces(JavaSerializationProvider.MEDIA_TYPE)
    ObjectNodeBean getNotInstalledUnitById(@PathParam("id") int zeroconfId);

    @GET
    @Path("/unit/software")
    @Produces(JavaSerializationProvider.MEDIA_TYPE)
    List<DatasyncResourceValue> getAvailableSoftware();

    @GET
    @Path("/unit/{id}/position")
    @Produces(MediaType.TEXT_PLAIN)
    String getUnitPosition(@PathParam("id") long unitId);

    @GET
    @Path("/unit/{id}/visible")
    @Produces(MediaType.TEXT_PLAIN)
    String isUnitVisibleOnMap(@PathParam("id") long unitId);

    @GET
    @Path("/unit/{id}/configuration")
    @Produces(JavaSerializationProvider.MEDIA_TYPE)
    InfomanSetupValue getConfiguration(@PathParam("id") long unitId);

    @GET
    @Path("/unit/{id}/ip")
    @Produces(MediaType.TEXT_PLAIN)
    String getUnitIpAddress(@PathParam("id") long unitId);

    @POST
    @Path("/unit/{id}/acl")
    void forceACLUpdate(@PathParam("id") long unitId);

    @PUT
    @Path("/unit/{id}/imei")
    void setIMEI(@PathParam("id") long unitId, @QueryParam("imei") String imei);

    @PUT
    @Path("/unit/{id}/serial")
    void setSerialNumber(@PathParam("id") long unitId, @QueryParam("serial") String serialNumber);

    @POST
    @Path("/unit/{id}/assign")
    void assignToUnit(@QueryParam("type") String deviceType, @QueryParam("serial") String serialNumber,
            @PathParam("id") long unitId);

    @POST
    @Path("/unit/{id}/callback")
    void setCallbackFlag(@PathParam("id") long unitId);
}

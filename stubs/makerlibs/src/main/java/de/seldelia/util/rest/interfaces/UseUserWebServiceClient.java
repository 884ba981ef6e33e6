/* Stand-in for the maker's util library (see README): only what the program calls. */
/*
 * Resteasy proxy on <server>/admin. "ser" = application/x-java-serialized-object, a body holding one
 * Java-serialized object (see de.seldelia.util.rest.JavaSerializationProvider); "text" = text/plain.
 * Calls without an answer get 204. Paths:
 *   GET    /useuser                      -> ser UseUserTreeNodeBean (root group of the operator tree)
 *   GET    /useuser/{id}                 -> ser UseUserTreeNodeBean
 *   GET    /useuser/licensetypes         -> ser java.util.List<LicenseTypeBean>
 *   POST   /useuser?groupId=             body ser UseUserTreeNodeBean (new operator in that group)
 *   PUT    /useuser                      body ser UseUserTreeNodeBean (changed operator)
 *   DELETE /useuser/{id}
 *   POST   /useuser/group                body ser UseUserTreeNodeBean (new group)
 *   PUT    /useuser/group                body ser UseUserTreeNodeBean (changed group)
 *   DELETE /useuser/group/{groupId}
 *   PUT    /useuser/{id}/group/{groupId} (no body)
 *   DELETE /useuser/{id}/group/{groupId}
 *   POST   /useuser/validate?update=true|false  body ser UseUserTreeNodeBean
 *                                        -> 204 when valid, else text: name, personalNumber,
 *                                           personalNumberDeleted, key, keyDeleted, keyName, keyNameDeleted
 *   POST   /useuser/{id}/license         body ser LicenseBean (new licence)
 *   PUT    /license                      body ser LicenseBean (changed licence)
 *   DELETE /license/{licenseId}
 */
package de.seldelia.util.rest.interfaces;

import de.seldelia.util.rest.JavaSerializationProvider;
import de.seldelia.util.useuser.LicenseBean;
import de.seldelia.util.useuser.LicenseTypeBean;
import de.seldelia.util.useuser.UseUserTreeNodeBean;

import java.util.List;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

public interface UseUserWebServiceClient {

    @GET
    @Path("/useuser")
    @Produces(JavaSerializationProvider.MEDIA_TYPE)
    UseUserTreeNodeBean getAllUseUsers();

    @GET
    @Path("/useuser/{id}")
    @Produces(JavaSerializationProvider.MEDIA_TYPE)
    UseUserTreeNodeBean getUseUserById(@PathParam("id") long useUserId);

    @GET
    @Path("/useuser/licensetypes")
    @Produces(JavaSerializationProvider.MEDIA_TYPE)
    List<LicenseTypeBean> getLicenseTypes();

    @POST
    @Path("/useuser")
    @Consumes(JavaSerializationProvider.MEDIA_TYPE)
    void createUseUser(UseUserTreeNodeBean useUser, @QueryParam("groupId") long groupId);

    @PUT
    @Path("/useuser")
    @Consumes(JavaSerializationProvider.MEDIA_TYPE)
    void updateUseUser(UseUserTreeNodeBean useUser);

    @DELETE
    @Path("/useuser/{id}")
    void deleteUseUser(@PathParam("id") long useUserId);

    @POST
    @Path("/useuser/group")
    @Consumes(JavaSerializationProvider.MEDIA_TYPE)
    void createUseUserGroup(UseUserTreeNodeBean group);

    @PUT
    @Path("/useuser/group")
    @Consumes(JavaSerializationProvider.MEDIA_TYPE)
    void updateUseGroup(UseUserTreeNodeBean group);

    @DELETE
    @Path("/useuser/group/{groupId}")
    void deleteUseGroup(@PathParam("groupId") long groupId);

    @PUT
    @Path("/useuser/{id}/group/{groupId}")
    void setUseUserIntoGroup(@PathParam("id") long useUserId, @PathParam("groupId") long groupId);

    @DELETE
    @Path("/useuser/{id}/group/{groupId}")
    void deleteUseUserFromGroup(@PathParam("id") long useUserId, @PathParam("groupId") long groupId);

    @POST
    @Path("/useuser/validate")
    @Consumes(JavaSerializationProvider.MEDIA_TYPE)
    @Produces(MediaType.TEXT_PLAIN)
    String validateUseUser(UseUserTreeNodeBean useUser, @QueryParam("update") boolean update);

    @POST
    @Path("/useuser/{id}/license")
    @Consumes(JavaSerializationProvider.MEDIA_TYPE)
    void createLicenseForUseUser(@PathParam("id") long useUserId, LicenseBean license);

    @PUT
    @Path("/license")
    @Consumes(JavaSerializationProvider.MEDIA_TYPE)
    void updateLicense(LicenseBean license);

    @DELETE
    @Path("/license/{licenseId}")
    void deleteLicense(@PathParam("licenseId") int licenseId);
}

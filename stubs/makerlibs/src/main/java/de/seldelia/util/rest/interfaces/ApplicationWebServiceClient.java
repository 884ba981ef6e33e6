/* Stand-in for the maker's util library (see README): only what the program calls. */
/*
 * Resteasy proxy on <server>/admin. Paths:
 *   GET /application/version   -> text/plain, e.g. "4.9.0" (also read by ServerFinder)
 *   GET /application/timezone  -> text/plain, a java.util.TimeZone id, e.g. "Europe/Berlin"
 */
package de.seldelia.util.rest.interfaces;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

public interface ApplicationWebServiceClient {

    @GET
    @Path("/application/version")
    @Produces(MediaType.TEXT_PLAIN)
    String getVersion();

    @GET
    @Path("/application/timezone")
    @Produces(MediaType.TEXT_PLAIN)
    String getTimeZoneID();
}

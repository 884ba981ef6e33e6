/* Stand-in for the maker's util library (see README): only what the program calls. */
/*
 * Resteasy proxy on <server>/datasync. The program only creates the proxy and calls no method, so
 * there is no path yet.
 */
package de.seldelia.util.rest.interfaces;

public interface DatasyncWebServiceClient {
}

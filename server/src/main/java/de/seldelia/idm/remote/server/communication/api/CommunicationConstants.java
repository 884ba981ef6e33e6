/*
 * Shared connection settings: timeouts, standard ports, protocol names, the local host name and
 * two event servlet paths, plus a connection status enum and an area mode enum whose labels come
 * from a resource bundle.
 */
package de.seldelia.idm.remote.server.communication.api;

import org.openide.util.NbBundle;

public interface CommunicationConstants {

    /**
     * Default connection timeout in milliseconds.
     */
    public static final int DEFAULT_CONNECTION_TIMEOUT = 60000;

    /**
     * 3600000 equals one hour when read in milliseconds, sixty times the connection timeout above.
     */
    public static final int DEFAULT_SOCKET_TIMEOUT = 3600000;

    /**
     * Declared as long, unlike the int timeouts above; 30000 is half the default connection
     * timeout.
     */
    public static final long DEFAULT_HTTP_CONNECTION_TIMEOUT = 30000;

    /**
     * Default TCP port number used for HTTPS (443)
     */
    public static final int DEFAULT_HTTPS_CONNECTION_PORT = 443;
    /**
     * Default TCP port number used for HTTP (80)
     */
    public static final int DEFAULT_HTTP_CONNECTION_PORT = 80;
    /**
     * Alternative TCP port number used for HTTP.
     */
    public static final int ALTERNATIVE_HTTP_CONNECTION_PORT = 8080;

    public static final String HTTPS_PROTOCOL = "https";
    public static final String HTTP_PROTOCOL = "http";

    /**
     * Usually used for local connections.
     */
    public static final String LOCALHOST = "localhost";

    /**
     * Relative path with no leading slash; the compressed variant below differs only in its last
     * segment.
     */
    public static final String SERVLET_PATH_UNCOMPRESSED_EVENT_SERVLET = "datain/e";

    public static final String SERVLET_PATH_COMPRESSED_EVENT_SERVLET = "datain/c";

    public static enum ConnectionStatus {

        NOT_CONNECTED, CONNECTED, RECONNECTED, RECONNECTING, WAITING_FOR_RECONNECT, RECONNECT_FAILED
    };

    public static enum AreaMode {

        /**
         * Each label is read from the bundle once, when the enum class initializes, so a missing
         * key makes that initialization fail.
         */
        NONE(NbBundle.getMessage(CommunicationConstants.class, "CommunicationConstants.AreaMode.none")),
        NORMAL(NbBundle.getMessage(CommunicationConstants.class, "CommunicationConstants.AreaMode.normal")),
        GEO_FENCING(NbBundle.getMessage(CommunicationConstants.class, "CommunicationConstants.AreaMode.geoFencing"));

        private String name;

        private AreaMode(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        /**
         * Returns the bundle label rather than the constant identifier; Enum.name() still gives
         * the identifier.
         */
        @Override
        public String toString() {
            return name;
        }

    }
}

package de.seldelia.idm.remote.server.api.impl;

import de.seldelia.idm.core.gui.navigation.api.Capability;
import de.seldelia.idm.core.gui.navigation.api.Credentials;
import de.seldelia.idm.remote.server.api.EFMServer;
import de.seldelia.idm.remote.server.api.IDMLoginResponse;
import de.seldelia.idm.remote.server.api.RemoteInfoman;
import de.seldelia.idm.ssh.service.SSHConnection;
import de.seldelia.util.geo.GPSPosition;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.openide.util.Exceptions;

/**
 * Abstract IDM server implementation. Custom implementations may take advantage
 * of this for eliminating boilerplate code.
 *
 */
public abstract class AbstractEFMServer implements EFMServer {

    private static final Logger log = Logger.getLogger(AbstractEFMServer.class.getName());

    /**
     * Remote connections timeout.
     */
    protected static final int CONNECT_TIMEOUT = 60000;  // in milliseconds
    public static final String HTTPS_PROTOCOL = "https";
    public static final String HTTP_PROTOCOL = "http";
    
    public static final String LOCALHOST = "localhost";
    /**
     * The default HTTP connection port for IDM (8080).
     */
    public static final int DEFAULT_HTTP_CONNECTION_PORT = 8080;
    /**
     * The default HTTPS connection port for IDM (443).
     */
    public static final int DEFAULT_HTTPS_CONNNECTION_PORT = 443;
    
    protected String name;
    protected URL serverURL;
    protected int connectionPort;
    protected Collection<String> tunnel;   

    protected Collection<String> infomanTunnel;

    /**
     * Login response of the logged-in IDM server
     */
    protected volatile IDMLoginResponse loginResponse;
    protected Credentials loginCredentials;
    protected Collection<RemoteInfoman> units = new ArrayList<RemoteInfoman>();
    protected SSHConnection connection;
    protected List<Capability> capabilities = new ArrayList<Capability>();

    public Collection<String> getInfomanTunnel() {
        return infomanTunnel;
    }

    @Override
    public void setInfomanTunnel(Collection<String> tunnel) {
        this.infomanTunnel = tunnel;
    }
    
    public Collection<String> getTunnel() {
        if (tunnel == null) {
            return Collections.emptyList();
        }
        return tunnel;
    }

    @Override
    public void setTunnel(Collection<String> tunnel) {
        this.tunnel = tunnel;
    }


    @Override
    public synchronized void logoff() {
        // Reset all server state.
        loginResponse = null;

        // Also reset the login credentials.
        loginCredentials = null;
        // Close the connection 
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
        log.log(Level.INFO, "EFM server ''{0}'' was logged off.", getName());
    }

    @Override
    public void setURL(String url) {
        try {
            serverURL = new URL(url);
            int port = serverURL.getPort();
            if (port == -1) { // Port was omitted, pick defaults
                // Get protocol.
                String protocol = serverURL.getProtocol();
                // Depending on protocol, add default port.
                if (protocol.equals(HTTP_PROTOCOL)) {
                    serverURL = new URL(protocol, serverURL.getHost(), DEFAULT_HTTP_CONNECTION_PORT, serverURL.getFile());
                } else { // Any other protocol gets the HTTPS port
                    serverURL = new URL(protocol, serverURL.getHost(), DEFAULT_HTTPS_CONNNECTION_PORT, serverURL.getFile());
                }
            }
        } catch (MalformedURLException ex) {
            Exceptions.printStackTrace(ex);
        }
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getURL() {
        return serverURL.toString();
    }

    @Override
    public de.seldelia.idm.core.gui.navigation.api.Credentials getIDMCredentials() {
        return loginCredentials;
    }

    @Override
    public Collection<RemoteInfoman> getServerUnits() {
        return units;
    }

    @Override
    public IDMLoginResponse getLoginResponse() {
        return loginResponse;
    }

    @Override
    public Collection<Capability> getCapabilities() {
        return capabilities;
    }

    @Override
    public boolean isUnitVisibleOnMap(long rid) throws Exception {
        return false;
    }

    @Override
    public String getUnitPosition(long rid) throws Exception {
        return null;
    }

    @Override
    public GPSPosition getZeroConfPositionById(int zeroConfId) throws Exception {
        return null;
    }
}

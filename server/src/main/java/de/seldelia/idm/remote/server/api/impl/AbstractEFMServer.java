/*
 * Holds the state shared by EFM server implementations: the name, base URL, tunnel lists, login
 * response and credentials, SSH connection, unit and capability lists, and a data storage built
 * lazily. The constructor copies name, URL and tunnels out of the given EFMServerData through the
 * public setters, so the URL gets the same default-port handling as any later setURL call. logoff
 * clears the login state and drops the SSH connection.
 */
package de.seldelia.idm.remote.server.api.impl;

import de.seldelia.client.configuration.api.ConfigurationProvider;
import de.seldelia.idm.core.gui.navigation.api.Capability;
import de.seldelia.idm.core.gui.navigation.api.Credentials;
import de.seldelia.idm.core.gui.navigation.api.EFMServerData;
import de.seldelia.idm.remote.server.api.EFMServer;
import de.seldelia.idm.remote.server.api.IDMLoginResponse;
import de.seldelia.idm.remote.server.api.RemoteInfoman;
import de.seldelia.idm.remote.server.push.api.DataStorage;
import de.seldelia.idm.remote.server.push.impl.DataStorageImpl;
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
 * Base for EFM servers. It holds the settings taken from EFMServerData, the login state and the
 * SSH connection. The map, position and server-time hooks do nothing here, and subclasses override
 * them.
 */
public abstract class AbstractEFMServer implements EFMServer {

    private static final Logger log = Logger.getLogger(AbstractEFMServer.class.getName());
    protected static final int CONNECT_TIMEOUT = 60000;
    public static final String HTTPS_PROTOCOL = "https";
    public static final String HTTP_PROTOCOL = "http";
    public static final String LOCALHOST = "localhost";
    /**
     * setURL fills this in for http URLs that name no port; any other protocol without a port gets
     * DEFAULT_HTTPS_CONNNECTION_PORT.
     */
    public static final int DEFAULT_HTTP_CONNECTION_PORT = 8080;
    public static final int DEFAULT_HTTPS_CONNNECTION_PORT = 443;
    protected String name = null;
    protected URL serverURL = null;
    protected Collection<String> tunnel = null;
    protected Collection<String> infomanTunnel = null;
    /**
     * volatile makes a write from one thread, such as logoff clearing it, visible to
     * getLoginResponse callers on other threads, which take no lock.
     */
    protected volatile IDMLoginResponse loginResponse = null;
    protected Credentials loginCredentials = null;
    protected Collection<RemoteInfoman> units = null;
    protected SSHConnection connection = null;
    protected List<Capability> capabilities = null;
    protected DataStorage dataStorage = null;
    /**
     * getConfigurationProvider and getExtraProperty read through this object on each call, so they
     * see its current values.
     */
    protected EFMServerData serverData;

    /**
     * serverData must not be null, because its getters are called at once. units and capabilities
     * start empty, and their getters return these same lists, so changes made through them affect
     * this server.
     */
    public AbstractEFMServer(EFMServerData serverData){
        this.serverData = serverData;
        setName(this.serverData.getServername());
        setURL(this.serverData.getUrl());
        setTunnel(this.serverData.getTunnel());
        setInfomanTunnel(this.serverData.getInfomanTunnel());
        units = new ArrayList<>();
        capabilities = new ArrayList<>();
    }

    /**
     * Unlike getTunnel, this returns null when no infoman tunnel was set.
     */
    public Collection<String> getInfomanTunnel() {
        return infomanTunnel;
    }

    @Override
    public void setInfomanTunnel(Collection<String> tunnel) {
        this.infomanTunnel = tunnel;
    }

    public Collection<String> getTunnel() {
        // A null tunnel reads as an empty list, so callers can iterate without a null check.
        if (tunnel == null) {
            return Collections.emptyList();
        } else {
            return tunnel;
        }
    }

    @Override
    public void setTunnel(Collection<String> tunnel) {
        this.tunnel = tunnel;
    }

    @Override
    public synchronized void logoff() {
        loginResponse = null;
        loginCredentials = null;
        if(connection != null){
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
            if (port == -1) {
                // add default port
                String protocol = serverURL.getProtocol();
                if (protocol.equals(HTTP_PROTOCOL)) {
                    serverURL = new URL(protocol, serverURL.getHost(), DEFAULT_HTTP_CONNECTION_PORT, serverURL.getFile());
                } else {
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
    public Credentials getIDMCredentials() {
        return loginCredentials;
    }

    @Override
    public Collection<RemoteInfoman> getServerUnits() {
        return units;
    }

    @Override
    public EFMServerData getServerData() {
        return serverData;
    }

    @Override
    public IDMLoginResponse getLoginResponse() {
        return this.loginResponse;
    }

    @Override
    public Collection<Capability> getCapabilities() {
        return capabilities;
    }

    @Override
    public ConfigurationProvider getConfigurationProvider() {        
        return serverData.getConfigurationProvider();        
    }

    @Override
    public DataStorage getDataStorage() {
        // Created on the first call, with this server, and reused afterwards.
        if (dataStorage == null) {
            dataStorage = new DataStorageImpl(this);
        }
        return dataStorage;
    }

    public String getExtraProperty(final String key) {
        return getExtraProperty(key, null);
    }

    public String getExtraProperty(final String key, final String defaultValue) {
        return serverData.getExtraProperty(key, defaultValue);
    }    

    @Override
    public boolean isUnitVisibleOnMap(long unitId) throws Exception {
        return false;
    }

    @Override
    public String getUnitPosition(long unitId) throws Exception {
        return null;
    }
    
    @Override
    public void updateServerTime(long time) {
    }
    
    @Override
    public void resetServerTime() {
    }
    
    @Override
    public GPSPosition getZeroConfPositionById(int id) throws Exception {
        return null;
    }
}

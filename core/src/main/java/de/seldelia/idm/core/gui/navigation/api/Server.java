package de.seldelia.idm.core.gui.navigation.api;

import java.util.Collection;
import java.util.SortedMap;

/**
 * Interface for a IDM server.
 */
public interface Server {
    /**
     * Name of the server has changed
     */
    String PROP_NAME = "Server.name";
    /**
     * URL (http://hostname:port) has changed
     */
    String PROP_URL = "Server.url";
    /**
     * Credentials have changed
     */
    String PROP_CREDENTIALS = "Server.credentials";
    /**
     * An option that defines if an user has logged in or logged out by EFM core plugin.
     */
    String PROP_LOGGED_IN = "Server.loggedIn";
    /**
     * Polling is started or stopped (case by case) if an user has logged in or logged out by EFM core plugin.
     */
    String PROP_POLLING = "Server.polling";
    /**
     * VX online servers have changed
     */
    String PROP_TUNNEL = "Server.tunnel";

    /**
     * The Capability values this server reports. The enum groups them by area.
     */
    Collection<Capability> getCapabilities();

    String getName();

    void setName(String name);

    String getURL();

    void setURL(String URL);

    /**
     * Returns the time of the server IDM server as configured on the server.
     *
     * @return the time in milliseconds since 1970
     */
    long getServerTime();

    Collection<String> getTunnel();

    /**
     * Returns the Time Zone ID of the server
     *
     * @return the time zone ID (for more information see {@link java.util.TimeZone}).
     */
    String getTimeZoneID();

    /**
     * The event name here is "Server.tunnel", unlike "EFMServerData.tunnel". Listeners must match
     * the constant of the object they listen to.
     */
    void setTunnel(Collection<String> tunnel);

    // ALL BELOW FOR V3 Server

    Collection<String> getInfomanTunnel();

    void setInfomanTunnel(Collection<String> infomanTunnel);

    public String getExtraProperty(String key);

    public String getExtraProperty(String key, String defaultValue);

    /**
     * Keys come back in sorted order. Callers must handle the checked Exception.
     */
    public SortedMap<String, String> getEnv() throws Exception;

    public Credentials getIDMCredentials();
}

/*
 * Connects the map client to a 4.6 server along three paths: area and airport calls go through
 * server.executeCall with the user name and hashed password, other servlet calls through a shared
 * ServletConnection opened on first use, and replay through a connection of its own. getReplayData
 * sets servletParameters, opens the replay stream with a ReplayConnectionReader and a
 * ClientReplayWatchdog, then blocks on replayDataLock until setReplayData supplies the data. The
 * watchdog calls reconnectReplayPolling, which reopens the stream from servletParameters, so those
 * parameters are set only while getReplayData runs. The client DateUtil is fixed once in the
 * constructor.
 */
package de.seldelia.idm.remote.server.efm4_6.impl;

import de.seldelia.client.configuration.api.Configuration;
import de.seldelia.client.configuration.api.ConfigurationParameters;
import de.seldelia.idm.core.gui.navigation.api.AppearancePreferencesProvider;
import de.seldelia.idm.core.gui.navigation.api.Credentials;
import de.seldelia.idm.core.gui.util.DialogUtil;
import de.seldelia.idm.licensing.api.PermissionHandler;
import de.seldelia.idm.licensing.api.PermissionHandlerFactory;
import de.seldelia.idm.remote.server.api.RemoteMapAdapter;
import de.seldelia.idm.remote.server.communication.api.ClientWatchdog;
import de.seldelia.idm.remote.server.communication.api.CommunicationConstants;
import de.seldelia.idm.remote.server.communication.api.ConnectionStatistics;
import de.seldelia.idm.remote.server.communication.api.ServletConnection;
import de.seldelia.idm.remote.server.communication.api.UnitTreeNode;
import de.seldelia.idm.remote.server.communication.api.exceptions.ReplayDataNotLoadedException;
import de.seldelia.idm.remote.server.push.api.DataStorageProxy;
import de.seldelia.idm.remote.server.push.api.PushConnection;
import de.seldelia.idm.remote.server.services.ShaSumGenerator;
import de.seldelia.util.date.DateUtil;

import java.awt.BorderLayout;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.security.auth.login.LoginException;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.TreePath;

import org.openide.util.NbBundle;
import org.openide.util.NbPreferences;

/**
 * Map adapter implementation for EFM server version 4.6, after the 4.x one: areas and airports
 * through XML-RPC, replay and other servlet calls through {@link ServletConnection}. The date util
 * uses the time zone of the appearance preferences, else the server's.
 */
public class RemoteMapAdapterImpl implements RemoteMapAdapter {

    private static final Logger log = Logger.getLogger(RemoteMapAdapterImpl.class.getName());

    /**
     * getReplayData waits on this monitor and setReplayData notifies it.
     */
    private final Object replayDataLock = new Object();
    private final EFMServer4_6 server;
    private final DateUtil clientDateUtil;
    /**
     * Opened on the first servlet call and then kept, so later calls with other paths reuse it and
     * only pass their own URL through addParametersToUrl.
     */
    private ServletConnection servletConnection = null;
    private ServletConnection replayServletConnection = null;
    private ReplayConnectionReader replayConnectionReader = null;
    private ClientWatchdog replayWatchdog = null;
    /**
     * Non-null only while getReplayData runs; reconnectReplayPolling does nothing while it is null
     * and reads the time range from it otherwise.
     */
    private Map<String, String> servletParameters = null;
    /**
     * Null means no data delivered yet; getReplayData keeps waiting until it is set to a non-null
     * map.
     */
    private Map replayData = null;
    /**
     * Set for the length of a reconnect, so watchdog calls that arrive meanwhile return at once.
     */
    private volatile boolean reconnecting = false;

    public RemoteMapAdapterImpl(EFMServer4_6 server) {
        this.server = server;
        Preferences prefs = NbPreferences.forModule(AppearancePreferencesProvider.class);
        String timezoneID = prefs.get("AppearancePreferencesProvider.timezone", "");
        // An empty preference means no zone was chosen, so the server's zone ID is used; an
        // unknown ID gives GMT, as TimeZone.getTimeZone does.
        TimeZone timezone = TimeZone.getTimeZone(timezoneID.length() > 0 ? timezoneID : server.getTimeZoneID());
        clientDateUtil = new DateUtil(Locale.getDefault(), timezone);
        clientDateUtil.setDatetimePattern(prefs.get("AppearancePreferencesProvider.dateTimePattern", "dd MMM yy HH:mm:ss"));
        clientDateUtil.setDurationPattern(prefs.get("AppearancePreferencesProvider.durationPattern", "D 0H:0m:0s"));
    }

    protected EFMServer4_6 getServer() {
        return server;
    }

    @Override
    public String executeServletCall(String path, Map<String, String> parameters) throws Exception {
        return servletConnection.readString(prepareServletCall(path, parameters));
    }

    @Override
    public Object executeServletCallObject(String path, Map<String, String> parameters) throws Exception {
        return servletConnection.readObject(prepareServletCall(path, parameters));
    }

    private String prepareServletCall(String path, Map<String, String> parameters) throws Exception {
        // Only checks that someone is logged in; the credentials are not added to the call here.
        if (server.getIDMCredentials() == null) {
            throw new IllegalStateException("Cannot execute call, no user is currently logged in."); // NOI18N.
        }
        URL serverURL = server.getConnectionURL();
        // The path is made absolute on the server's protocol, host and port, e.g. "replay" and
        // "/replay" both become "/replay".
        URL url = new URL(serverURL.getProtocol(), serverURL.getHost(), serverURL.getPort(), path.startsWith("/") ? path : "/" + path);
        // The connection is created with the URL of the first call that reaches this point.
        if (servletConnection == null) {
            servletConnection = new ServletConnection(url);
            servletConnection.connect();
        }
        return servletConnection.addParametersToUrl(url, parameters);
    }

    /**
     * The user name and the SHA-1 of the password; null when nobody is logged in.
     */
    private Map<String, Object> credentialValues() {
        Credentials credentials = server.getIDMCredentials();
        // A missing user name or password counts as not logged in.
        if (credentials == null || credentials.getUsername() == null || credentials.getPassword() == null) {
            return null;
        }
        Map<String, Object> callValues = new HashMap<String, Object>();
        callValues.put("username", credentials.getUsername());
        // Unlike the servlet parameters, these calls carry the SHA-1 string of the password from
        // ShaSumGenerator, as a char array.
        callValues.put("password", ShaSumGenerator.plainStringToSHA1(new String(credentials.getPassword())).toCharArray());
        return callValues;
    }

    /**
     * Airport map areas, except in geo fencing mode; geo fencing places only there; none in mode NONE.
     */
    private static void putAreaKinds(Map<String, Object> callValues, CommunicationConstants.AreaMode areaMode, boolean sendDeleted) {
        boolean geoFencing = CommunicationConstants.AreaMode.GEO_FENCING.equals(areaMode);
        callValues.put("sendDeleted", sendDeleted);
        // NONE gives neither kind, GEO_FENCING only geo fencing areas, any other mode (null
        // included) only airport map areas.
        callValues.put("sendAirportMapAreas", !CommunicationConstants.AreaMode.NONE.equals(areaMode) && !geoFencing);
        callValues.put("sendGeoFencingAreas", geoFencing);
    }

    /**
     * null when the server has no airports or nobody is logged in; a tree of airports is offered
     * to choose from, where "all" (id 0) gives null and cancel 0.
     */
    @Override
    public Long getAirportId(CommunicationConstants.AreaMode areaMode) throws Throwable {
        Map<String, Object> callValues = credentialValues();
        if (callValues == null) {
            return null;
        }
        PermissionHandler ph = PermissionHandlerFactory.getDefault();
        // sendDeleted is true only for super admins and holders of the airport map generator admin
        // role.
        putAreaKinds(callValues, areaMode, ph.isSuperadmin(server.getServerData())
                || ph.hasPermissionForRoles(server.getServerData(), new String[] {"section.airportmapgenerator_admin"}));
        Object result = server.executeCall("GetUnitGroupsTree", callValues);
        // A Long answer is returned directly, and so is null, which the cast lets through.
        if (result == null || result instanceof Long) {
            return (Long) result;
        } else if (result instanceof Throwable) {
            // A Throwable sent back by the server is rethrown unchanged.
            throw (Throwable) result;
        } else if (!(result instanceof HashMap)) {
            throw new UnsupportedOperationException("Server returned unexpected value: '" + result + "'");
        }
        // Only a HashMap gets here; it is turned into the tree the user picks an airport from.
        JTree tree = new JTree(buildUnitNode((Map) result));
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(new JScrollPane(tree), BorderLayout.NORTH);
        panel.add(new JLabel(NbBundle.getMessage(RemoteMapAdapterImpl.class, "RemoteMapAdapterImpl.txtChooseAirportWarning")), BorderLayout.CENTER);
        panel.add(new JLabel(NbBundle.getMessage(RemoteMapAdapterImpl.class, "RemoteMapAdapterImpl.txtChooseAirportWarning2")), BorderLayout.SOUTH);
        Object answer = DialogUtil.showOkCancelQuestionDialog(panel, NbBundle.getMessage(RemoteMapAdapterImpl.class, "RemoteMapAdapterImpl.txtChooseAirport"));
        // Any answer other than OK, closing the dialog included, gives 0.
        if (DialogUtil.OK_OPTION != answer) {
            return 0L;
        }
        TreePath selection = tree.getSelectionPath();
        // With OK but no selection the result is -1.
        Long airportId = -1L;
        if (selection != null) {
            airportId = ((UnitTreeNode) selection.getLastPathComponent()).getUnitID();
        }
        // The node with id 0 stands for all airports and maps to null.
        return airportId == 0 ? null : airportId;
    }

    /**
     * A node is a map of one entry, unit id to its values "name", "imageName", "allowsChildren"
     * and "children" (nodes).
     */
    private static UnitTreeNode buildUnitNode(Map treeNodes) {
        // The map is expected to hold one entry; with several Long keys each builds a node and the
        // last one iterated is returned, and with none the result is null.
        UnitTreeNode node = null;
        for (Object key : treeNodes.keySet()) {
            if (!(key instanceof Long)) {
                log.log(Level.WARNING, "Could not find unitId in unit tree, read this: {0}", key);
                continue;
            }
            Map values = (Map) treeNodes.get(key);
            String name = values.get("name") == null ? "" : (String) values.get("name");
            node = new UnitTreeNode(name, (Long) key, (String) values.get("imageName"), true, false);
            if (Boolean.TRUE.equals(values.get("allowsChildren")) && values.get("children") != null) {
                for (Object child : (ArrayList) values.get("children")) {
                    node.add(buildUnitNode((Map) child));
                }
            }
        }
        return node;
    }

    @Override
    public Map<Integer, Map<String, Object>> getAreas(Long airportId, CommunicationConstants.AreaMode areaMode, boolean selected)
            throws IOException, LoginException {
        Map<String, Object> callValues = credentialValues();
        if (callValues == null) {
            return null;
        }
        putAreaKinds(callValues, areaMode, selected);
        // A null id is sent as such, negative ids such as the chooser's -1 leave the key out, and
        // 0 or more are sent.
        if (airportId == null || airportId >= 0) {
            callValues.put("airportId", airportId);
        }
        try {
            return (Map<Integer, Map<String, Object>>) server.executeCall("GetAreas", callValues);
        } catch (LoginException ex) {
            // Login failures keep their type; any other failure is wrapped in IOException.
            throw ex;
        } catch (Exception ex) {
            throw new IOException(ex);
        }
    }

    @Override
    public void setAreas(Map<String, Map<String, Object>> newAreas, Long airportId) throws IOException, LoginException {
        Map<String, Object> callValues = credentialValues();
        if (callValues == null) {
            return;
        }
        callValues.put("areas", newAreas);
        if (airportId == null || airportId >= 0) {
            callValues.put("airportId", airportId);
        }
        try {
            server.executeCall("SetAreas", callValues);
        } catch (LoginException ex) {
            throw ex;
        } catch (Throwable ex) {
            // Throwable is caught here, so errors as well as exceptions reach the caller as
            // IOException.
            throw new IOException(ex);
        }
    }

    @Override
    public DateUtil getClientDateUtil() {
        return clientDateUtil;
    }

    /**
     * The push stream of a 4.6 server is not joined yet.
     */
    @Override
    public PushConnection getPushConnection(DataStorageProxy dataStorageProvider) {
        // Always throws, so no push stream can be opened against a 4.6 server.
        throw new UnsupportedOperationException("No push connection for EFM 4.6 servers yet.");
    }

    /**
     * Opens a replay connection for the time range and blocks until the reader has handed over
     * the replay data via {@link #setReplayData(Map)}; null if the waiting thread was interrupted.
     */
    @Override
    public Map getReplayData(long startTime, long endTime, ConnectionStatistics connectionStatistics) throws Exception {
        // The parameters must be set before initReplayConnection, which passes them to the stream
        // request, and before any reconnect, which reads the time range from them.
        servletParameters = replayParameters(Long.toString(startTime), Long.toString(endTime));
        // Cleared so the wait below does not return a previous replay's data.
        replayData = null;
        initReplayConnection(connectionStatistics);
        synchronized (replayDataLock) {
            try {
                // Looping on the null check covers spurious wakeups and a notify that came while
                // replayData was still null.
                while (replayData == null) {
                    replayDataLock.wait();
                }
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt(); // the caller gives up: no replay data
            }
        }
        // Forced cancel interrupts the watchdog thread, so it does not sleep out its current check
        // interval.
        if (replayWatchdog != null) {
            replayWatchdog.cancel(true);
            replayWatchdog = null;
        }
        // Closing the stream and then clearing the parameters makes later reconnectReplayPolling
        // calls do nothing.
        stopReplay();
        servletParameters = null;
        return replayData;
    }

    private Map<String, String> replayParameters(String beginTime, String endTime) {
        // Requires a logged-in user: the credentials and their user name are used without a null
        // check.
        Credentials credentials = server.getIDMCredentials();
        Configuration configuration = server.getConfigurationProvider().getActiveConfiguration();
        Map<String, String> parameters = getServletParameters(configuration, clientDateUtil, getTopicSelectors(configuration),
                credentials.getUsername(), credentials.getPassword());
        parameters.put("beginTime", beginTime);
        parameters.put("endTime", endTime);
        return parameters;
    }

    private void initReplayConnection(ConnectionStatistics connectionStatistics) throws Exception {
        // Any reader and connection from an earlier attempt are closed first, so at most one
        // reader runs at a time.
        stopReplay();
        URL serverURL = server.getConnectionURL();
        replayServletConnection = new ServletConnection(new URL(serverURL.getProtocol(), serverURL.getHost(), serverURL.getPort(), "/datain/replay"));
        replayServletConnection.connect();
        // A null stream means the server gave no replay and is reported as
        // ReplayDataNotLoadedException.
        ObjectInputStream objectInputStream = replayServletConnection.getObjectInputStream(servletParameters);
        if (objectInputStream == null) {
            throw new ReplayDataNotLoadedException();
        }
        // The watchdog survives reconnects: only the first open starts one, and getReplayData
        // cancels it at the end.
        if (replayWatchdog == null) {
            replayWatchdog = new ClientReplayWatchdog(this, connectionStatistics);
            replayWatchdog.start();
        }
        // The reader reports pings, events and errors to the watchdog and hands data to a listener
        // created with this adapter.
        replayConnectionReader = new ReplayConnectionReader(objectInputStream, replayWatchdog, new ReplayClientListener(this, connectionStatistics));
        replayConnectionReader.start();
    }

    private void stopReplay() {
        if (replayConnectionReader != null) {
            replayConnectionReader.disconnect();
            replayConnectionReader = null;
        }
        if (replayServletConnection != null) {
            replayServletConnection.close();
            replayServletConnection = null;
        }
    }

    /**
     * Opens the replay connection again after a second, with the same time range and the reconnect
     * time added.
     */
    protected void reconnectReplayPolling(ConnectionStatistics connectionStatistics) {
        // Returns at once while another reconnect runs or when no replay is active.
        if (reconnecting || servletParameters == null) {
            return;
        }
        reconnecting = true;
        try {
            // Waits one second before building the new request.
            Thread.sleep(1000);
            // Rebuilds the parameters from the current credentials and configuration but keeps the
            // time range, e.g. a replay from 1000 to 2000 reconnects with beginTime 1000 and
            // endTime 2000 plus the current reconnectTime.
            servletParameters = replayParameters(servletParameters.get("beginTime"), servletParameters.get("endTime"));
            long timestamp = System.currentTimeMillis();
            servletParameters.put("reconnectTime", Long.toString(timestamp));
            servletParameters.put("reconnectTimeHumanReadable", clientDateUtil.getDateTime(timestamp));
            initReplayConnection(connectionStatistics);
        } catch (Exception ex) {
            // Failures are logged and not rethrown, so the calling watchdog thread keeps running.
            log.log(Level.SEVERE, "Replay reconnect not successful", ex);
        } finally {
            // Cleared in finally so a failed attempt does not block later ones.
            reconnecting = false;
        }
    }

    protected void setReplayData(Map replayData) {
        // The field is set before the notify; a null argument leaves getReplayData waiting.
        this.replayData = replayData;
        synchronized (replayDataLock) {
            replayDataLock.notifyAll();
        }
    }

    /**
     * The parameters that identify the client to the servlets; the user name lower-cased, the
     * password plain.
     */
    @Override
    public Map<String, String> getServletParameters(Configuration configuration, DateUtil dateUtil, String topicSelectors,
            String username, char[] password) {
        Map<String, String> parameters = new HashMap<String, String>();
        // Lower-cased with the default locale.
        parameters.put("username", username.toLowerCase());
        // Sent as plain text, unlike the SHA-1 form used for executeCall.
        parameters.put("password", new String(password));
        parameters.put("clientId", configuration.getValue(ConfigurationParameters.PARAM_TEMP_WWT_CLIENT_ID));
        parameters.put("jaas", Boolean.toString(true));
        parameters.put("compress", Boolean.toString(true));
        parameters.put("TypeOfInterest", topicSelectors);
        // Comma-joined keys of getXMLSchemasMap, in HashMap iteration order.
        parameters.put("xmlSchemas", String.join(",", getXMLSchemasMap().keySet()));
        parameters.put("unitGroupId", Long.toString(configuration.getValue(ConfigurationParameters.PARAM_WWT_UNIT_GROUP_ENTRY_ID)));
        parameters.put("appVersion", configuration.getValue(ConfigurationParameters.PARAM_TEMP_APPLICATION_VERSION));
        long timestamp = configuration.getValue(ConfigurationParameters.PARAM_TEMP_APPLICATION_START_TIME);
        parameters.put("appStartTime", Long.toString(timestamp));
        parameters.put("appStartTimeHumanReadable", dateUtil.getDateTime(timestamp));
        timestamp = configuration.getValue(ConfigurationParameters.PARAM_TEMP_APPLICATION_LOGIN_TIME);
        parameters.put("appLoginTime", Long.toString(timestamp));
        parameters.put("appLoginTimeHumanReadable", dateUtil.getDateTime(timestamp));
        parameters.put("osName", configuration.getValue(ConfigurationParameters.PARAM_TEMP_OS_NAME));
        parameters.put("osHostName", configuration.getValue(ConfigurationParameters.PARAM_TEMP_OS_HOST_NAME));
        parameters.put("osUserName", configuration.getValue(ConfigurationParameters.PARAM_TEMP_OS_USER_NAME));
        parameters.put("javaRuntimeVersion", configuration.getValue(ConfigurationParameters.PARAM_TEMP_JAVA_RUNTIME_VERSION));
        parameters.put("javaHome", configuration.getValue(ConfigurationParameters.PARAM_TEMP_JAVA_HOME));
        // Both start at 0; reconnectReplayPolling replaces reconnectTime with the current time and
        // adds its readable form.
        parameters.put("reconnectTries", "0");
        parameters.put("reconnectTime", "0");
        return parameters;
    }

    /**
     * The configured topics, comma-separated; administrators always get the infoman messages and
     * server errors too.
     */
    private String getTopicSelectors(Configuration config) {
        ArrayList<String> topics = new ArrayList<String>();
        // Each enabled flag adds one topic in this fixed order, e.g. units and stands for a
        // non-admin give "units,stands"; nothing enabled gives an empty string.
        if (config.getValue(ConfigurationParameters.PARAM_OBSERVABLE_TOPIC_SELECTOR_UNITS)) {
            topics.add("units");
        }
        if (config.getValue(ConfigurationParameters.PARAM_OBSERVABLE_TOPIC_SELECTOR_STANDS)) {
            topics.add("stands");
        }
        if (config.getValue(ConfigurationParameters.PARAM_OBSERVABLE_TOPIC_SELECTOR_NOTIFIES)) {
            topics.add("notify_messages");
        }
        if (config.getValue(ConfigurationParameters.PARAM_OBSERVABLE_TOPIC_SELECTOR_USE_EVENTS)) {
            topics.add("use_messages");
        }
        PermissionHandler ph = PermissionHandlerFactory.getDefault();
        // This check uses the airport map admin role, not the map generator admin role used in
        // getAirportId.
        if (ph.isSuperadmin(server.getServerData()) || ph.hasPermissionForRoles(server.getServerData(), new String[] {"section.airportmap_admin"})) {
            topics.add("infoman_messages");
            topics.add("server_errors");
        }
        return String.join(",", topics);
    }

    @Override
    public Map<String, Map<String, String>> getXMLSchemasMap() {
        // Only the keys are used by getServletParameters; every value is null.
        Map<String, Map<String, String>> ret = new HashMap<String, Map<String, String>>();
        ret.put("http://seldelia.de/xml/fleet-management/statemodel-1.0", null);
        ret.put("http://seldelia.de/xml/fleet-management/statemodel-layer-mapping-1.0", null);
        ret.put("http://seldelia.de/xml/fleet-management/measurement-1.0", null);
        return ret;
    }
}

package de.seldelia.idm.remote.server.efm4.impl;

import de.seldelia.client.configuration.api.Configuration;
import de.seldelia.client.configuration.api.ConfigurationChangedListener;
import de.seldelia.client.configuration.api.ConfigurationParameters;
import de.seldelia.client.configuration.api.ConfigurationProvider;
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
import de.seldelia.idm.remote.server.efm4.impl.push.PushConnectionImpl;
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
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.PreferenceChangeEvent;
import java.util.prefs.PreferenceChangeListener;
import java.util.prefs.Preferences;

import javax.security.auth.login.LoginException;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import org.openide.util.NbBundle;
import org.openide.util.NbPreferences;

/**
 * Is used by any dependent module to interact with the IDM server.
 *
 */
public class RemoteMapAdapterImpl implements RemoteMapAdapter, PreferenceChangeListener,
        ConfigurationChangedListener {
    /**
     * Logger.
     */
    private static final Logger log = Logger.getLogger(RemoteMapAdapterImpl.class.getName());
    // reconnect after disconnect:
    
    /**
     * @see #reconnectWaitTime
     * Wait time used once {@link #RECONNECT_MAXIMUM} reconnects in a row have failed.
     */
    private static final long RECONNECT_ERROR_WAITTIME = 120000; // 120 sec.
    
    /**
     * @see #reconnectWaitTime
     * If the last successful connect is longer ago than this, the reconnect counters are reset
     * and the default reconnect logic with short waiting times is used.
     */
    private static final long RECONNECT_MINIMUM_LAST_CONNECT = 10000; // 10 sec
    
    /**
     * @see #reconnectTries
     * Number of reconnect tries till the long wait time {@link #RECONNECT_ERROR_WAITTIME} is used
     * for the next reconnect.
     */
    private static final int RECONNECT_MAXIMUM = 5;
    // reconnect after disconnect END.
    
    // call parameter names
    private static final String PARAM_USERNAME = "username";
    private static final String PARAM_PASSWORD = "password";
    private static final String PARAM_AIRPORT_ID = "airportId";
    private static final String PARAM_AREAS = "areas";
    private static final String PARAM_SEND_DELETED = "sendDeleted";
    private static final String PARAM_SEND_AIRPORTMAP_AREAS = "sendAirportMapAreas";
    private static final String PARAM_SEND_GEOFENCING_AREAS = "sendGeoFencingAreas";
    
    private final Object replayDataLock = new Object();
    private ServletConnection replayServletConnection = null;
    private ServletConnection servletConnection = null;
    private ObjectInputStream objectInputStream = null; // stream of the replay connection
    private ReplayConnectionReader replayConnectionReader = null;
    private ClientWatchdog replayWatchdog = null;
    
    /**
     * Date formatting utility based on current time zone and local preferences of the client.
     */
    private DateUtil clientDateUtil;
    private Map<String, String> servletParameters = null;
    private Map replayData = null;
    /**
     * Set while a reconnect is running.
     */
    private volatile boolean reconnecting = false;
    /**
     * Time of last connected.
     */
    private long lastSuccessfulConnect = 0;
    /**
     * Number of reconnect tries, reset when the last successful connect is long enough ago.
     */
    private int reconnectTries = 0;
    /**
     * How long we wait for the next reconnect.
     */
    private long reconnectWaitTime = 1000;
    /**
     * Number of reconnects after a long waiting period.
     */
    private int reconnectLongTimePeriodeTries = 0;
    private Configuration configuration = null;
    /**
     * Parent server.
     */
    private EFMServer4 server;
    
    /**
     * <p>Constructor for RemoteMapAdapterImpl.</p>
     *
     * @param server a {@link de.seldelia.idm.remote.server.efm4.impl.EFMServer4} object.
     */
    public RemoteMapAdapterImpl(EFMServer4 server) {
        this.server = server;
        initClientDateUtil();
        
        Preferences prefs = NbPreferences.forModule(AppearancePreferencesProvider.class);
        prefs.addPreferenceChangeListener(this);
        
        ConfigurationProvider cp = this.server.getConfigurationProvider();
        cp.addConfigurationChangedListener(this);
        configuration = cp.getActiveConfiguration();
    }
    
    /**
     * Kills the all connections instances.
     */
    private void _stopPolling() {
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
     * <p>configurationChanged.</p>
     *
     * @param oldConfig a {@link de.seldelia.client.configuration.api.Configuration} object.
     * @param newConfig a {@link de.seldelia.client.configuration.api.Configuration} object.
     */
    public void configurationChanged(Configuration oldConfig, Configuration newConfig) {
        configuration = newConfig;
    }
    
    /**
     * <p>builUnitNode.</p>
     *
     * @param treeNodes a {@link java.util.Map} object.
     * @return a {@link de.seldelia.idm.remote.server.communication.api.UnitTreeNode} object.
     */
    protected UnitTreeNode builUnitNode(Map treeNodes) {
        UnitTreeNode node = null;
        long unitId = -1;
        Iterator ite = treeNodes.keySet().iterator();
        while (ite.hasNext()) {
            Object tmp = ite.next();
            if (tmp != null && tmp.toString().trim().length() > 0) {
                try {
                    unitId = (Long)tmp;
                } catch (ClassCastException ex) {
                    log.log(Level.WARNING, "Could not find unitId in unit tree, read this: {0}", tmp);
                    continue;
                }
                
                Map valuesMap = (Map)treeNodes.get(unitId);
                
                // name
                tmp = valuesMap.get("name");
                String unitName = "";
                if (tmp != null) {
                    unitName = (String)tmp;
                }
                
                // image name
                tmp = valuesMap.get("imageName");
                String imageName = null;
                if (tmp != null) {
                    imageName = (String)tmp;
                }
                
                tmp = valuesMap.get("allowsChildren");
                boolean allowsChildren = false;
                if (tmp != null) {
                    allowsChildren = (Boolean)tmp;
                }
                
                if (allowsChildren) {
                    ArrayList<Map> children  = (ArrayList)valuesMap.get("children");
                    node = new UnitTreeNode(unitName, unitId, imageName, true, false);
                    if (children != null) {
                        for (Map child : children) {
                            UnitTreeNode childTreeNode = builUnitNode(child);
                            node.add(childTreeNode);
                        }
                    }
                } else {
                    node = new UnitTreeNode(unitName, unitId, imageName, true, false);
                }
            } else {
                log.log(Level.WARNING, "Could not find unitId in unit tree, read this: {0}", tmp);
            }
        }
        return node;
    }
    
    /**
     * Factory method for create the reading thread on the replay connection.
     *
     * @param objectInputStream - stream for replay (called values sent from server)
     */
    private void createReplayConnectionReader(ObjectInputStream objectInputStream, ConnectionStatistics connectionStatistics) {
        if (replayConnectionReader != null) {
            replayConnectionReader.disconnect();
            replayConnectionReader = null;
        }
        
        if (replayWatchdog == null) {
            replayWatchdog = new ClientReplayWatchdog(this, connectionStatistics);
            replayWatchdog.start();
        }
        
        replayConnectionReader = new ReplayConnectionReader(objectInputStream, replayWatchdog, new ReplayClientListener(this, connectionStatistics));
        replayConnectionReader.start();
        
        lastSuccessfulConnect = System.currentTimeMillis();
    }
    
    /**
     * <p>executeServletCall.</p>
     *
     * @param path a {@link java.lang.String} object.
     * @param parameters a {@link java.util.Map} object.
     * @return a {@link java.lang.String} object.
     * @throws java.lang.Exception if any.
     */
    public String executeServletCall(String path, Map<String, String> parameters) throws Exception {
        String urlString = prepareServletCall(path, parameters);
        
        return servletConnection.readString(urlString);
    }
    
    /**
     * <p>executeServletCallObject.</p>
     *
     * @param path a {@link java.lang.String} object.
     * @param parameters a {@link java.util.Map} object.
     * @return a {@link java.lang.Object} object.
     * @throws java.lang.Exception if any.
     */
    @Override
    public Object executeServletCallObject(String path, Map<String, String> parameters) throws Exception {
        String urlString = prepareServletCall(path, parameters);
        
        return servletConnection.readObject(urlString);
    }
    
    /**
     * <p>getAirportId.</p>
     *
     * @param areaMode a {@link de.seldelia.idm.remote.server.communication.api.CommunicationConstants.AreaMode} object.
     * @return a {@link java.lang.Long} object.
     * @throws java.lang.Throwable if any.
     */
    public Long getAirportId(CommunicationConstants.AreaMode areaMode) throws Throwable {
        String username = null;
        char[] password = null;
        
        Credentials credentials = server.getIDMCredentials();
        if (credentials != null) {
            username = credentials.getUsername();
            password = credentials.getPassword();
        }
        if (username == null || password == null) {
            return null;
        }
        
        char[] passwordHash = ShaSumGenerator.plainStringToSHA1(new String(password)).toCharArray();
        
        //Call
        PermissionHandler ph = PermissionHandlerFactory.getDefault();
        Map<String, Object> callValues =  new HashMap<String, Object>();
        callValues.put(PARAM_USERNAME, username);
        callValues.put(PARAM_PASSWORD, passwordHash);
        callValues.put(PARAM_SEND_DELETED, (ph.isSuperadmin(server.getServerData()) || ph.hasPermissionForRoles(server.getServerData(), new String[] {"section.airportmapgenerator_admin"})));
        if (CommunicationConstants.AreaMode.NONE.equals(areaMode)) {
            callValues.put(PARAM_SEND_AIRPORTMAP_AREAS, false);
            callValues.put(PARAM_SEND_GEOFENCING_AREAS, false);
        } else {
            log.log(Level.INFO, "WORKING MODE: {0}", areaMode.toString());
            boolean geoFencingAreas = CommunicationConstants.AreaMode.GEO_FENCING.equals(areaMode);
            callValues.put(PARAM_SEND_AIRPORTMAP_AREAS, (!geoFencingAreas)); // send airport map areas, except in geo fencing working mode
            callValues.put(PARAM_SEND_GEOFENCING_AREAS, geoFencingAreas); // send geofencing places only in geo fencing working mode
        }
        
        Long airportId = -1L;
        Object result = null;
        try {
            result = server.executeCall("GetUnitGroupsTree", callValues);
        } catch (Throwable ex) {
            throw ex;
        }
        
        if (result != null) {
            if (result instanceof Throwable) {
                throw (Throwable)result;
            }
            if (!(result instanceof HashMap)) {
                if (result instanceof Long) {
                    airportId = (Long)result;
                } else {
                    throw new UnsupportedOperationException("Server returned unexpected value: '" + result + "'");
                }
            } else {
                HashMap unitTreeNode = (HashMap)result;
                
                UnitTreeNode treeNode = builUnitNode(unitTreeNode);
                TreeModel treeModel = new DefaultTreeModel(treeNode);
                // real panel
                JPanel panel = new JPanel(new BorderLayout());
                JTree tree = new JTree(treeModel);
                JScrollPane scrollPane = new JScrollPane(tree);
                JLabel warningLbl = new JLabel(NbBundle.getMessage(RemoteMapAdapterImpl.class, "RemoteMapAdapterImpl.txtChooseAirportWarning"));
                JLabel warning2Lbl = new JLabel(NbBundle.getMessage(RemoteMapAdapterImpl.class, "RemoteMapAdapterImpl.txtChooseAirportWarning2"));
                panel.add(scrollPane, BorderLayout.NORTH);
                panel.add(warningLbl, BorderLayout.CENTER);
                panel.add(warning2Lbl, BorderLayout.SOUTH);
                Object dialogResult = DialogUtil.showOkCancelQuestionDialog(panel, NbBundle.getMessage(RemoteMapAdapterImpl.class, "RemoteMapAdapterImpl.txtChooseAirport"));
                if (DialogUtil.OK_OPTION == dialogResult) {
                    UnitTreeNode selectedGroup;
                    Object selection;
                    TreePath treePath = tree.getSelectionPath();
                    if (treePath != null) {
                        selection = treePath.getLastPathComponent();
                        if (selection != null) {     // something selected
                            selectedGroup = (UnitTreeNode)selection;
                            airportId = selectedGroup.getUnitID();
                            if (airportId == 0) {   // all groups selected
                                airportId = null;
                            }
                        }
                    }
                } else {
                    // cancelled
                    airportId = 0L;
                }
            }
        } else {
            airportId = null;
        } 
        
        return airportId;
    }

    /**
     * <p>getAreas.</p>
     *
     * @param airportId a {@link java.lang.Long} object.
     * @param areaMode a {@link de.seldelia.idm.remote.server.communication.api.CommunicationConstants.AreaMode} object.
     * @param fetchDeletedAreas a boolean.
     * @return a {@link java.util.Map} object.
     * @throws java.io.IOException if any.
     * @throws javax.security.auth.login.LoginException if any.
     */
    public Map<Integer, Map<String, Object>> getAreas(Long airportId, CommunicationConstants.AreaMode areaMode, boolean fetchDeletedAreas) throws IOException, LoginException {
        String username = null;
        char[] password = null;
        
        Credentials credentials = server.getIDMCredentials();
        if (credentials != null) {
            username = credentials.getUsername();
            password = credentials.getPassword();
        }
        if (username == null || password == null) {
            return null;
        }
        
        char[] passwordHash = ShaSumGenerator.plainStringToSHA1(new String(password)).toCharArray();
        
        Map<Integer, Map<String, Object>> ht = null;
        
        //Call
        Map<String, Object> callValues =  new HashMap<String, Object>();
        callValues.put(PARAM_USERNAME, username);
        callValues.put(PARAM_PASSWORD, passwordHash);
        callValues.put(PARAM_SEND_DELETED, fetchDeletedAreas);
        if (CommunicationConstants.AreaMode.NONE.equals(areaMode)) {
            callValues.put(PARAM_SEND_AIRPORTMAP_AREAS, false);
            callValues.put(PARAM_SEND_GEOFENCING_AREAS, false);
        } else {
            boolean geoFencingAreas = CommunicationConstants.AreaMode.GEO_FENCING.equals(areaMode);
            callValues.put(PARAM_SEND_AIRPORTMAP_AREAS, (!geoFencingAreas)); // send airport map areas, except in geo fencing working mode
            callValues.put(PARAM_SEND_GEOFENCING_AREAS, geoFencingAreas); // send geofencing places only in geo fencing working mode
        }
        if (airportId == null || airportId >= 0) {
            callValues.put(PARAM_AIRPORT_ID, airportId);
        }
        
        // get data from server
        try {
            Object ret = server.executeCall("GetAreas", callValues);
            if (ret != null) {
                ht = (Map<Integer, Map<String, Object>>)ret;
            }
        } catch (LoginException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new IOException(ex);
        }
        
        return ht;
    }
    
    /**
     * <p>getClientDateUtil.</p>
     *
     * @return a {@link de.seldelia.util.date.DateUtil} object.
     */
    @Override
    public DateUtil getClientDateUtil() {
        return clientDateUtil;
    }
    
    /**
     * {@inheritDoc}
     */
    public PushConnection getPushConnection(DataStorageProxy dataStorageProxy) {
        return new PushConnectionImpl(this, dataStorageProxy);
    }
    
    /**
     * Opens a replay connection for the given time range and blocks until the reader has delivered the
     * replay data via {@link #setReplayData(Map)}.
     *
     * @param from begin of the replay time range.
     * @param to end of the replay time range.
     * @param connectionStatistics a {@link de.seldelia.idm.remote.server.communication.api.ConnectionStatistics} object.
     * @return the replay data delivered by the reader, null if the waiting thread was interrupted.
     * @throws java.lang.Exception if any.
     */
    public Map getReplayData(long from, long to, ConnectionStatistics connectionStatistics) throws Exception {
        Credentials credentials = server.getIDMCredentials();
        servletParameters = getServletParameters(configuration, clientDateUtil, getTopicSelectors(configuration),
                credentials.getUsername(), credentials.getPassword());
        servletParameters.put("beginTime", Long.toString(from));
        servletParameters.put("endTime", Long.toString(to));
        replayData = null;
        initReplayConnection(servletParameters, connectionStatistics);
        // wait until the reader hands over the replay data
        synchronized(replayDataLock) {
            try {
                while (replayData == null) {
                    replayDataLock.wait();
                }
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt(); // the caller gives up: no replay data
            }
        }
        
        // the replay is done, stop the watchdog and the connection
        if (replayWatchdog != null) {
            replayWatchdog.cancel(true);
            replayWatchdog = null;
        }
        _stopPolling();
        servletParameters = null;
        return replayData;
    }
    
    /**
     * <p>Getter for the field <code>server</code>.</p>
     *
     * @return a {@link de.seldelia.idm.remote.server.efm4.impl.EFMServer4} object.
     */
    protected EFMServer4 getServer() {
        return server;
    }
    
    /**
     * Prepares default parameters for method call on server side, needed to identify client and compute actual data for it.
     *
     * @param configuration a {@link de.seldelia.client.configuration.api.Configuration} object.
     * @param clientDateUtil a {@link de.seldelia.util.date.DateUtil} object.
     * @param topicSelectors a {@link java.lang.String} object.
     * @param username a {@link java.lang.String} object.
     * @param password an array of {@link char} objects.
     * @return a {@link java.util.Map} object.
     */
    public Map<String, String> getServletParameters(Configuration configuration, DateUtil clientDateUtil, String topicSelectors,
            String username, char[] password) {
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("username", username.toLowerCase());
        parameters.put("password", new String(password));
        parameters.put("clientId", configuration.getValue(
                ConfigurationParameters.PARAM_TEMP_WWT_CLIENT_ID));
        parameters.put("jaas", Boolean.toString(true));
        parameters.put("compress", Boolean.toString(true));
        parameters.put("TypeOfInterest", topicSelectors);
        parameters.put("xmlSchemas", getXMLSchemas());
        parameters.put("unitGroupId", Long.toString(
                configuration.getValue(ConfigurationParameters.PARAM_WWT_UNIT_GROUP_ENTRY_ID).longValue()));
        
        // client environment info
        parameters.put("appVersion", configuration.getValue(
                ConfigurationParameters.PARAM_TEMP_APPLICATION_VERSION));
        
        long timestamp = configuration.getValue(ConfigurationParameters.PARAM_TEMP_APPLICATION_START_TIME);
        parameters.put("appStartTime", Long.toString(timestamp));
        parameters.put("appStartTimeHumanReadable", clientDateUtil.getDateTime(timestamp));
        
        timestamp = configuration.getValue(ConfigurationParameters.PARAM_TEMP_APPLICATION_LOGIN_TIME);
        parameters.put("appLoginTime", Long.toString(timestamp));
        parameters.put("appLoginTimeHumanReadable", clientDateUtil.getDateTime(timestamp));
        
        parameters.put("osName", configuration.getValue(
                ConfigurationParameters.PARAM_TEMP_OS_NAME));
        
        parameters.put("osHostName", configuration.getValue(
                ConfigurationParameters.PARAM_TEMP_OS_HOST_NAME));
        
        parameters.put("osUserName", configuration.getValue(
                ConfigurationParameters.PARAM_TEMP_OS_USER_NAME));
        
        parameters.put("javaRuntimeVersion", configuration.getValue(
                ConfigurationParameters.PARAM_TEMP_JAVA_RUNTIME_VERSION));
        
        parameters.put("javaHome", configuration.getValue(
                ConfigurationParameters.PARAM_TEMP_JAVA_HOME));
        
        //added for reconnecting support:
        parameters.put("reconnectTries", "0");
        parameters.put("reconnectTime", "0");
        return parameters;
    }
    
    /**
     * @param config
     * @return Topic selectors from the configuration, separated by ','.
     */
    private String getTopicSelectors(Configuration config) {
        String method = "getTopicSelectors(): ";
        String topicSelectors = "";
        boolean topicSelectorUnits = config.getValue(ConfigurationParameters.PARAM_OBSERVABLE_TOPIC_SELECTOR_UNITS);
        if (topicSelectorUnits) {
            log.log(Level.FINE, "{0}Adding observable topic selector: units", method);
            topicSelectors = "units";
        }
        boolean topicSelectorStands = config.getValue(ConfigurationParameters.PARAM_OBSERVABLE_TOPIC_SELECTOR_STANDS);
        if (topicSelectorStands) {
            log.log(Level.FINE, "{0}Adding observable topic selector: stands", method);
            if (topicSelectors.length() == 0) {
                topicSelectors = "stands";
            } else {
                topicSelectors += ",stands";
            }
        }
        boolean topicSelectorNotifies = config.getValue(ConfigurationParameters.PARAM_OBSERVABLE_TOPIC_SELECTOR_NOTIFIES);
        if (topicSelectorNotifies) {
            log.log(Level.FINE, "{0}Adding observable topic selector: notify_messages", method);
            if (topicSelectors.length() == 0) {
                topicSelectors = "notify_messages";
            } else {
                topicSelectors += ",notify_messages";
            }
        }
        boolean topicSelectorUseEvents = config.getValue(ConfigurationParameters.PARAM_OBSERVABLE_TOPIC_SELECTOR_USE_EVENTS);
        if (topicSelectorUseEvents) {
            log.log(Level.FINE, "{0}Adding observable topic selector: use_messages", method);
            if (topicSelectors.length() == 0) {
                topicSelectors = "use_messages";
            } else {
                topicSelectors += ",use_messages";
            }
        }
        
        // For administrators we always add the infoman messages and server errors topics,
        // also when no other topic selectors are configured.
        PermissionHandler ph = PermissionHandlerFactory.getDefault();
        if (ph.isSuperadmin(server.getServerData()) || ph.hasPermissionForRoles(server.getServerData(), new String[] {"section.airportmap_admin"})) {
            log.log(Level.FINE, "{0}Adding selector(s) for admin", method);
            log.log(Level.FINE, "{0}Adding observable topic selector: infoman_messages", method);
            log.log(Level.FINE, "{0}Adding observable topic selector: server_errors", method);
            if (topicSelectors.length() == 0) {
                log.log(Level.INFO, "{0}You will only receive infoman messages and server errors!!! No other"
                        + " observable topic selectors are configured!", method);
                topicSelectors = "infoman_messages";
            } else {
                topicSelectors += ",infoman_messages";
            }
            if (topicSelectors.length() == 0) {
                topicSelectors = "server_errors";
            } else {
                topicSelectors += ",server_errors";
            }
        } else if (topicSelectors.equals("")) {
            log.log(Level.SEVERE, "{0}No observable topic selectors configured! You won''t receive any information!", method);
        }
        log.log(Level.INFO, "{0}Built topic selector: {1}", new Object[] {method, topicSelectors});
        return topicSelectors;
    }
    
    /**
     * @return String of needed (generated) XSD-Schemas by version.
     */
    private String getXMLSchemas() {
        StringBuilder schemaNamespaces = new StringBuilder();
        Map<String, Map<String, String>> schemas = getXMLSchemasMap();
        Iterator<String> ite = schemas.keySet().iterator();
        while (ite.hasNext()) {
            String schemaNamespace = ite.next();
            schemaNamespaces.append(schemaNamespace);
            Map<String, String> params = schemas.get(schemaNamespace);
            if (params != null && !params.isEmpty()) {
                schemaNamespaces.append("(");
                StringBuilder parameters = new StringBuilder();
                Iterator<String> pIte = params.keySet().iterator();
                while (pIte.hasNext()) {
                    String paramName = pIte.next();
                    parameters.append(paramName);
                    parameters.append("=");
                    parameters.append(params.get(paramName));
                    parameters.append(" ");
                }
                schemaNamespaces.append(parameters.toString().trim());
                schemaNamespaces.append(")");
            }
            if (ite.hasNext()) {
                schemaNamespaces.append(",");
            }
        }
        return schemaNamespaces.toString();
    }

    public Map<String, Map<String, String>> getXMLSchemasMap() {
        Map<String, Map<String, String>> ret = new HashMap<String, Map<String, String>>();
        ret.put("http://seldelia.de/xml/fleet-management/statemodel-1.0", null);
        ret.put("http://seldelia.de/xml/fleet-management/statemodel-layer-mapping-1.0", null);
        ret.put("http://seldelia.de/xml/fleet-management/measurement-1.0", null);
        return ret;
    }
    
    /**
     * Initializes the client date utilities to be able to convert timestamps to local date times etc.
     */
    private void initClientDateUtil() {
        Locale locale = Locale.getDefault(); // Client-Locale is always default locale.
        // server-default timezone as default:
        TimeZone timezone = TimeZone.getTimeZone(server.getTimeZoneID());
        Preferences prefs = NbPreferences.forModule(AppearancePreferencesProvider.class);
        
        String timezoneID = prefs.get("AppearancePreferencesProvider.timezone", "");
        if (timezoneID.length() > 0) {
            timezone = TimeZone.getTimeZone(timezoneID);
            if (!timezoneID.equals(timezone.getID())) {
                log.log(Level.SEVERE, "Unknown time zone in properties: ''{0}'' ! time zone now set to ''{1}''",
                        new Object[] {timezoneID, timezone.getID()});
            }
        } else {
            log.fine("No time zone in properties, use default from server");
        }
        clientDateUtil = new DateUtil(locale, timezone);
        
        clientDateUtil.setDatetimePattern(prefs.get("AppearancePreferencesProvider.dateTimePattern", "dd MMM yy HH:mm:ss"));
        clientDateUtil.setDurationPattern(prefs.get("AppearancePreferencesProvider.durationPattern", "D 0H:0m:0s"));
    }
    
    /**
     * Opens the replay connection to the server.
     *
     * @param servletParameters a {@link java.util.Map} object.
     * @param connectionStatistics a {@link de.seldelia.idm.remote.server.communication.api.ConnectionStatistics} object.
     * @throws java.lang.Exception if any.
     */
    private void initReplayConnection(Map<String, String> servletParameters, ConnectionStatistics connectionStatistics) throws Exception {
        String method = "initReplayConnection(): ";
        if (replayConnectionReader != null) {
            replayConnectionReader.disconnect();
        }
        if (replayServletConnection != null) {
            replayServletConnection.close();
        }
        URL serverURL = server.getConnectionURL();
        
        String protocol = serverURL.getProtocol();
        int port = serverURL.getPort();
        if ("https".equals(protocol) && (port == CommunicationConstants.DEFAULT_HTTP_CONNECTION_PORT || port == CommunicationConstants.ALTERNATIVE_HTTP_CONNECTION_PORT)) {
            log.log(Level.WARNING, "{0}https (SSL) and port {1} are uncommon ! Mistake in properties ?",
                    new Object[] {method, port});
        }
        String servletPath = "datain/replay";
        URL url = new URL(serverURL.getProtocol(), serverURL.getHost(), serverURL.getPort(), "/" + servletPath);
        replayServletConnection = new ServletConnection(url);
        replayServletConnection.connect();
        log.log(Level.INFO, "{0}setup ObjectInputStream with parameters for client side filter", method);
        objectInputStream = replayServletConnection.getObjectInputStream(servletParameters);
        if (objectInputStream == null) {
            log.log(Level.SEVERE, "{0}ObjectInputStream is null", method);
            throw new ReplayDataNotLoadedException();
        }
        createReplayConnectionReader(objectInputStream, connectionStatistics);
    }
    
    /**
     * Listens to preference changes of the client.
     */
    @Override
    public void preferenceChange(PreferenceChangeEvent evt) {
        if ("AppearancePreferencesProvider.timezone".equals(evt.getKey())
                || "AppearancePreferencesProvider.dateTimePattern".equals(evt.getKey())
                || "AppearancePreferencesProvider.durationPattern".equals(evt.getKey())) {
            initClientDateUtil();
        }
    }
    
    /**
     * Prepares full URL for execution.
     *
     * @param path path on the server, a leading forward slash is added if missing.
     * @param parameters request parameters.
     * @return the URL string including the parameters.
     */
    private String prepareServletCall(String path, Map<String, String> parameters) throws Exception {
        if (server.getIDMCredentials() == null) {
            throw new IllegalStateException("Cannot execute call, no user is currently logged in."); // NOI18N.
        }
        if (!path.startsWith("/")) {
            path = "/" + path;
        }
        URL serverURL = server.getConnectionURL();
        URL url = new URL(serverURL.getProtocol(), serverURL.getHost(), serverURL.getPort(), path);
        
        if (servletConnection == null) {
            servletConnection = new ServletConnection(url);
            servletConnection.connect();
        }
        return servletConnection.addParametersToUrl(url, parameters);
    }
        
    /**
     * Simple default reconnect, if connection is not available now.
     *
     * @param connectionStatistics a {@link de.seldelia.idm.remote.server.communication.api.ConnectionStatistics} object.
     */
    protected void reconnectReplayPolling(ConnectionStatistics connectionStatistics) {
        String method = "reconnectReplayPolling(): ";
        if (reconnecting) {
            log.log(Level.INFO, "{0}reconnect is already running, break.", method);
            return;
        }
        reconnecting = true;
        
        _stopPolling();
        long now = System.currentTimeMillis();
        // normal reconnect logik:
        if (now - lastSuccessfulConnect > RECONNECT_MINIMUM_LAST_CONNECT) {
            log.log(Level.INFO, "{0}Normal reconnect: Last successful reconnect was {1}s ago.",
                    new Object[] {method, (now - lastSuccessfulConnect) / 1000});
            // Reset for normal waiting logik and reconnect.
            if (reconnectTries > 1) {
                // Reset wait time from critical reconnect to default/normal reconnect.
                reconnectWaitTime = 1000l;
            }
            reconnectTries = 0;
        } else {
            if (lastSuccessfulConnect == 0) {
                log.log(Level.WARNING, "{0}Critical reconnect: Never ever had a successful connection!!!"
                        + " {1} reconnect(s) till a long time period for the next reconnect!",
                        new Object[] {method, (RECONNECT_MAXIMUM - reconnectTries)});
            } else if ((RECONNECT_MAXIMUM - reconnectTries) > 0) {
                log.log(Level.WARNING, "{0}Critical reconnect: Last successful connect was {1}s ago!"
                        + " {2} reconnect(s) till a long time period for the next reconnect!",
                        new Object[] {method, (now - lastSuccessfulConnect) / 1000, (RECONNECT_MAXIMUM - reconnectTries)});
            }
            // prepare next "critical" reconnect
            reconnectWaitTime = (reconnectTries + 1) * 1000L;
        }
        reconnectTries++;
        if ((RECONNECT_MAXIMUM - reconnectTries) <= 0) {
            log.log(Level.WARNING, "{0}Could not get a connection after {1} reconnects."
                    + " Set reconnect wait time to {2}!",
                    new Object[] {method, (RECONNECT_MAXIMUM + reconnectLongTimePeriodeTries),
                            (RECONNECT_ERROR_WAITTIME / 1000)});
            reconnectLongTimePeriodeTries++;
            reconnectWaitTime = RECONNECT_ERROR_WAITTIME;
        } else {
            reconnectLongTimePeriodeTries = 0;
        }

        log.log(Level.INFO, "{0}trying to reconnect in {1}s ...",
                new Object[] {method, (reconnectWaitTime / 1000)});
        try {
            try {
                Thread.sleep(reconnectWaitTime);
                if (reconnectWaitTime < 60000) { // less then 1 min
                    reconnectWaitTime += 1000;
                }
            } catch (InterruptedException ie) {
                // nothing.
            }
            String beginTime = servletParameters.get("beginTime");
            String endTime = servletParameters.get("endTime");
            Credentials credentials = server.getIDMCredentials();
            servletParameters = getServletParameters(configuration, clientDateUtil, getTopicSelectors(configuration),
                    credentials.getUsername(), credentials.getPassword());
            servletParameters.put("beginTime", beginTime);
            servletParameters.put("endTime", endTime);
            servletParameters.put("reconnectTries",
                    Long.toString(reconnectTries));
            long timestamp = System.currentTimeMillis();
            servletParameters.put("reconnectTime",
                    Long.toString(timestamp));
            servletParameters.put("reconnectTimeHumanReadable",
                    clientDateUtil.getDateTime(timestamp));
            initReplayConnection(servletParameters, connectionStatistics);


            log.log(Level.INFO, "{0}reconnect successful.", method);
            reconnectWaitTime = 1000L;
        } catch (Exception e) {
            log.log(Level.SEVERE, method + "reconnect NOT successful! Runs into:", e);
        } finally {
            reconnecting = false;
            if (replayConnectionReader == null || !replayConnectionReader.isAlive()) {
                createReplayConnectionReader(objectInputStream, connectionStatistics);
            }
        }
        log.log(Level.INFO, "{0}ServletConnection created.", method);
    }
    
    /**
     * <p>setAreas.</p>
     *
     * @param areas a {@link java.util.Map} object.
     * @param airportId a {@link java.lang.Long} object.
     * @throws java.io.IOException if any.
     * @throws javax.security.auth.login.LoginException if any.
     */
    public void setAreas(Map<String, Map<String, Object>> areas, Long airportId) throws IOException, LoginException {
        String username = null;
        char[] password = null;
        Credentials credentials = server.getIDMCredentials();
        if (credentials != null) {
            username = credentials.getUsername();
            password = credentials.getPassword();
        }
        if (username == null || password == null) {
            return;
        }
        
        char[] passwordHash = ShaSumGenerator.plainStringToSHA1(new String(password)).toCharArray();
        
        //Call
        Map<String, Object> callValues =  new HashMap<String, Object>();
        callValues.put(PARAM_USERNAME, username);
        callValues.put(PARAM_PASSWORD, passwordHash);
        callValues.put(PARAM_AREAS, areas);
        if (airportId == null || airportId >= 0) {
            callValues.put(PARAM_AIRPORT_ID, airportId);
        }
        
        // send data to server
        try {
            server.executeCall("SetAreas", callValues);
        } catch (LoginException ex) {
            throw ex;
        } catch (Throwable ex) {
            throw new IOException(ex);
        }
    }
    
    /**
     * Hands the replay data read from the server over to the thread waiting in {@link #getReplayData}.
     *
     * @param replayData a {@link java.util.Map} object.
     */
    protected void setReplayData(Map replayData) {
        this.replayData = replayData;
        synchronized(replayDataLock) {
            replayDataLock.notifyAll();
        }
    }
    
}

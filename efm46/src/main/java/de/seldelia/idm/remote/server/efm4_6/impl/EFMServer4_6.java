/*
 * Connects the client to a remote server over REST, XML-RPC and, when configured, an SSH tunnel,
 * and offers unit, zero-conf, map, routing, update, operator and path operations on top of those
 * connections. login must run first. It builds the REST proxies for the admin and datasync paths,
 * checks the credentials against both XML-RPC and REST, and probes optional services and the
 * server version to extend the capability set. It also fills temporary client settings in the
 * active configuration. The unit calls then go through the stored proxies; when one fails with an
 * IOException, logoff clears them and a connection-lost dialog is shown. getConnectionURL is the
 * shared source of the base URL and swaps in a local tunnel endpoint when a tunnel is configured.
 */
package de.seldelia.idm.remote.server.efm4_6.impl;

import com.jcraft.jsch.Session;

import de.seldelia.client.configuration.api.Configuration;
import de.seldelia.client.configuration.api.ConfigurationParameters;
import de.seldelia.domain.values.admin.ObjectNodeBean;
import de.seldelia.domain.values.infoman.InfomanSetupValue;
import de.seldelia.idm.core.gui.navigation.api.Capability;
import de.seldelia.idm.core.gui.navigation.api.Credentials;
import de.seldelia.idm.core.gui.navigation.api.Device;
import de.seldelia.idm.core.gui.navigation.api.EFMServerData;
import de.seldelia.idm.core.gui.util.DialogUtil;
import de.seldelia.idm.core.util.VersionsCompareUtil;
import de.seldelia.idm.remote.server.api.EFMServer;
import de.seldelia.idm.remote.server.api.EFMServerUnitAdministration;
import de.seldelia.idm.remote.server.api.IDMLoginResponse;
import de.seldelia.idm.remote.server.api.RemoteDeviceId;
import de.seldelia.idm.remote.server.api.RemoteMapAdapter;
import de.seldelia.idm.remote.server.api.RemoteOperatorAdapter;
import de.seldelia.idm.remote.server.api.RemotePathAdapter;
import de.seldelia.idm.remote.server.api.RemoteRoutingAdapter;
import de.seldelia.idm.remote.server.api.RemoteUpdateAdapter;
import de.seldelia.idm.remote.server.api.UnitTreeElement;
import de.seldelia.idm.remote.server.api.ZeroConfUnit;
import de.seldelia.idm.remote.server.api.impl.AbstractEFMServer;
import de.seldelia.idm.remote.server.api.impl.HttpClient4Factory;
import de.seldelia.idm.remote.server.api.impl.HttpClientFactory;
import de.seldelia.idm.remote.server.api.impl.LoginResponseAdapter;
import de.seldelia.idm.remote.server.api.impl.RemoteDeviceIdImpl;
import de.seldelia.idm.remote.server.api.impl.ZeroConfUnitImpl;
import de.seldelia.idm.remote.server.communication.api.ServerTime;
import de.seldelia.idm.remote.server.services.ShaSumGenerator;
import de.seldelia.idm.ssh.service.SSHConnection;
import de.seldelia.util.connection.LoginResponse;
import de.seldelia.util.geo.GPSPosition;
import de.seldelia.util.rest.interfaces.ApplicationWebServiceClient;
import de.seldelia.util.rest.interfaces.DatasyncWebServiceClient;
import de.seldelia.util.rest.interfaces.PathWebServiceClient;
import de.seldelia.util.rest.interfaces.RoutingWebServiceClient;
import de.seldelia.util.rest.interfaces.UnitWebServiceClient;
import de.seldelia.util.rest.interfaces.UseUserWebServiceClient;
import de.seldelia.util.unit.tree.UnitTreeNodeBean;
import de.seldelia.wwt.logic.servlet.dataOut.rpc.SimpleXMLRPCCall;
import de.seldelia.wwt.logic.servlet.dataOut.rpc.SimpleXMLRPCCallFactory;
import de.seldelia.wwt.logic.servlet.dataOut.rpc.SimpleXMLRPCClient;

import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

import org.apache.commons.httpclient.ConnectTimeoutException;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.http.client.HttpClient;
import org.jboss.resteasy.client.ClientResponseFailure;
import org.jboss.resteasy.client.jaxrs.ResteasyClient;
import org.jboss.resteasy.client.jaxrs.ResteasyClientBuilder;
import org.jboss.resteasy.client.jaxrs.ResteasyWebTarget;
import org.jboss.resteasy.client.jaxrs.engines.ApacheHttpClient4Engine;
import org.openide.util.NbBundle;

/**
 * Server implementation for EFMServer 4.6
 *
 */
public class EFMServer4_6 extends AbstractEFMServer {

    private static final Logger log = Logger.getLogger(EFMServer4_6.class.getName());
    /**
     * Path suffixes appended to the connection URL in login to build the two REST targets; every
     * service proxy except the datasync one is created from the admin target.
     */
    private static final String ADMIN_INTERFACE = "/admin";
    private static final String DATASYNC_INTERFACE = "/datasync";
    /**
     * Tracks server time locally; it is assigned only here and in the constructor, so its state
     * survives logoff and is cleared only through resetServerTime.
     */
    private ServerTime serverTime=null;

    /** should be initialized by login() */
    private PathWebServiceClient pathWebService;
    /**
     * The proxy fields below stay null until login creates them and are nulled again by logoff;
     * checkLogin tests unitWebService to tell whether a session exists.
     */
    private UnitWebServiceClient unitWebService = null;
    private UseUserWebServiceClient useUserWebService = null;
    private ApplicationWebServiceClient appWebService = null;
    private DatasyncWebServiceClient datasyncWebService = null;
    /**
     * The adapters below are created on first request by their getters and then reused; logoff
     * discards only the update and map adapters.
     */
    private RemoteOperatorAdapterImpl operatorAdapter;
    private RemotePathAdapterImpl pathAdapter;
    private RoutingWebServiceClient routingWebService = null;
    private RemoteUpdateAdapterImpl updateAdapter = null;
    private RemoteMapAdapterImpl mapAdapter = null;
    private RemoteRoutingAdapterImpl routingAdapter = null;
    /**
     * Set near the end of the login checks; until then getUnitAdministration returns null.
     */
    private UnitAdminWrapper unitAdminWrapper = null;

    /**
     * Offers unit administration actions by forwarding each call unchanged to the unit REST proxy
     * captured when it was built, so it keeps that proxy even after logoff nulls the server's own
     * field.
     */
    class UnitAdminWrapper implements EFMServerUnitAdministration {
        private final UnitWebServiceClient unitWebServiceClient;

        public UnitAdminWrapper(UnitWebServiceClient unitWebServiceClient) {
            this.unitWebServiceClient = unitWebServiceClient;
        }

        public void setIMEI(long unitId, String imei) {
            unitWebServiceClient.setIMEI(unitId, imei);
        }

        public void setSerialNumber(long unitId, String serialNumber) {
            unitWebServiceClient.setSerialNumber(unitId, serialNumber);
        }

        /**
         * The device type is sent as its toString form, together with the serial number and the
         * target unit id.
         */
        public void assignToUnit(Device.DeviceType unitType, String serialNumber, long unitId) {
            unitWebServiceClient.assignToUnit(unitType.toString(), serialNumber, unitId);
        }

        public void setCallbackFlag(long unitId){
            unitWebServiceClient.setCallbackFlag(unitId);
        }
    }

    /**
     * Starts with the capabilities enabled without any probing; login adds further ones after
     * testing the services and comparing the server version.
     */
    public EFMServer4_6(EFMServerData serverData) {
        super(serverData);
        serverTime = new ServerTime();

        // Define which capabilities are supported by default
        this.capabilities.add(Capability.UNIT_OVERVIEW);
        this.capabilities.add(Capability.TASK_OVERVIEW);
        this.capabilities.add(Capability.RESOURCE_OVERVIEW);
        this.capabilities.add(Capability.SOFTWARE_OVERVIEW);
        this.capabilities.add(Capability.ZERO_CONF);
        this.capabilities.add(Capability.EDIT_CONFIGURATION);
        this.capabilities.add(Capability.UPDATE_SOFTWARE_FOR_DEVICE);
        this.capabilities.add(Capability.MANAGE_INFOMAN_CALLBACK);
        this.capabilities.add(Capability.INFOMAN_STATUS_PAGE);
        this.capabilities.add(Capability.MAPPING);
        this.capabilities.add(Capability.MAP_AREAS);
        this.capabilities.add(Capability.MAP_DATA);
        this.capabilities.add(Capability.MAP_REPLAY);
    }

    public SortedMap<String, String> getEnv() throws Exception {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Builds the unit tree from the server's installed units. Throws IllegalStateException before
     * login. On an IOException it logs off, shows the connection-lost dialog and returns null
     * instead of throwing, as it also does when the server returns no tree.
     */
    public UnitTreeElement getUnits() throws Exception{
        checkLogin(this.getUnitWebServiceClient());
        UnitTreeNodeBean tree = null;
        try {
            tree = this.getUnitWebServiceClient().getInstalledUnits();
        } catch (IOException ex) {
            log.log(Level.INFO, "Lost connection to server", ex);
            logoff();
            DialogUtil.showErrorDialog(NbBundle.getMessage(EFMServer.class,"EFMServer.connectionLost.msg"), NbBundle.getMessage(EFMServer.class,"EFMServer.connectionLost.title"));
        }
        if (tree!=null) {
            return createUnitTree(tree);
        }

        return null;
    }

    /**
     * Served from the local ServerTime tracker, not from a remote call.
     */
    public long getServerTime() {
        return serverTime.getServerTime();
    }

    /**
     * Falls back to the JVM's default zone when not logged in; any failure of the remote call,
     * errors included, is taken as a broken connection, so the session is dropped and the default
     * zone returned.
     */
    public String getTimeZoneID() {
        if (appWebService == null)
            return TimeZone.getDefault().getID();
        String timeZoneId;
        try {
            timeZoneId = appWebService.getTimeZoneID();
        }
        catch (Throwable ex) {
            log.log(Level.INFO, "Failed to get timezone ID from server, connection seems to be broken, logging off", ex);
            logoff();
            timeZoneId = TimeZone.getDefault().getID();
        }
        return timeZoneId;
    }

    /**
     * Lists devices the server knows but has not installed. The result is never null: it is empty
     * when the server returns nothing or the connection drops, and in the second case the session
     * is also logged off.
     */
    public List<ZeroConfUnit> getNotInstalledUnits() throws Exception {
        checkLogin(this.getUnitWebServiceClient());
        List<ZeroConfUnit> zeroconfUnits = new ArrayList<ZeroConfUnit>();
        List<ObjectNodeBean> list = null;
        try {
            list = getUnitWebServiceClient().getNotInstalledDevices();
        } catch (IOException ex) {
            log.log(Level.INFO, "Lost connection to server", ex);
            logoff();
            DialogUtil.showErrorDialog(NbBundle.getMessage(EFMServer.class,"EFMServer.connectionLost.msg"), NbBundle.getMessage(EFMServer.class,"EFMServer.connectionLost.title"));
        }
        if (list != null) {
            RemoteDeviceId id;
            for (ObjectNodeBean node : list) {
                // Attributes are copied into a sorted map, so ZeroConfUnitImpl receives them in
                // key order; the hardwareSerialNumber attribute, cast to String, becomes the
                // device id.
                SortedMap<String, Object> attributes = new TreeMap<String, Object>(node.getAttributes());
                id = new RemoteDeviceIdImpl((String) attributes.get("hardwareSerialNumber"));
                zeroconfUnits.add(new ZeroConfUnitImpl(this, id, attributes));
            }
        }
        return zeroconfUnits;
    }

    /**
     * Returns a position only when login granted NOT_INSTALLED_POSITIONS, which needs a server
     * version above 4.8.1. Otherwise the result is null, and it is also null when the record is
     * missing or its gga value is absent or lacks the $GPGGA prefix.
     */
    public GPSPosition getZeroConfPositionById(int id) throws Exception {
        checkLogin(this.getUnitWebServiceClient());
        if (this.capabilities!=null && this.capabilities.contains(Capability.NOT_INSTALLED_POSITIONS)) {
            ObjectNodeBean node = null;
            try {
                node = getUnitWebServiceClient().getNotInstalledUnitById(id);
            } catch (IOException ex) {
                log.log(Level.INFO, "Lost connection to server", ex);
                logoff();
                DialogUtil.showErrorDialog(NbBundle.getMessage(EFMServer.class,"EFMServer.connectionLost.msg"), NbBundle.getMessage(EFMServer.class,"EFMServer.connectionLost.title"));
            }
            if (node != null) {
                SortedMap<String, Object> attributes = new TreeMap<String, Object>(node.getAttributes());
                String gga = (String) attributes.get("ggaRec");
                String rmc = (String) attributes.get("rmcRec");
                // Only the gga record is checked; the rmc record is passed as found and may be
                // null.
                if (gga != null && gga.startsWith("$GPGGA")) {
                    return new GPSPosition(rmc, gga);
                }
            }
        }
        return null;
    }

    /**
     * Created on first use and cached until logoff, which discards it so the next call builds a
     * fresh one.
     */
    @Override
    public RemoteMapAdapter getRemoteMapAdapter() {
        if (this.mapAdapter==null) {
            this.mapAdapter = new RemoteMapAdapterImpl(this);
        }
        return this.mapAdapter;
    }

    public RemoteRoutingAdapter getRemoteRoutingAdapter() {
        if (this.routingAdapter==null) {
            this.routingAdapter = new RemoteRoutingAdapterImpl(this);
        }
        return this.routingAdapter;
    }

    /**
     * The adapter captures the credentials current when it is created; logoff discards it, so the
     * credentials of the next login reach a newly built one.
     */
    public RemoteUpdateAdapter getRemoteUpdateAdapter() {
        if (this.updateAdapter==null) {
            this.updateAdapter = new RemoteUpdateAdapterImpl(this, this.loginCredentials);
        }
        return this.updateAdapter;
    }

    public RemoteOperatorAdapter getRemoteOperatorAdapter() {
        if(this.operatorAdapter==null) {
            this.operatorAdapter = new RemoteOperatorAdapterImpl(this);
        }
        return this.operatorAdapter;
    }

    public RemotePathAdapter getRemotePathAdapter() {
        if(this.pathAdapter==null) {
            this.pathAdapter = new RemotePathAdapterImpl(this);
        }
        return this.pathAdapter;
    }

    /**
     * Returns the raw field without checking for a session, so callers get null before login; the
     * other protected accessors likewise return their fields as they stand.
     */
    protected UnitWebServiceClient getUnitWebServiceClient() throws Exception {
        return this.unitWebService;
    }

    protected UseUserWebServiceClient getUseUserWebService() {
        return this.useUserWebService;
    }

    protected DatasyncWebServiceClient getDatasyncWebServiceClient () {
        return this.datasyncWebService;
    }

    protected RoutingWebServiceClient getRoutingWebService() {
        return this.routingWebService;
    }

    protected PathWebServiceClient getPathWebServiceClient() {
        return this.pathWebService;
    }

    /**
     * Authenticates and sets up the session, synchronized with logoff so the two never interleave
     * on one instance. A null credential returns null without touching the network. Access is
     * granted only when the XML-RPC Login call and a REST probe agree; the returned response
     * carries that combined verdict, and the configuration and version-based capabilities are
     * handled only on success.
     */
    public synchronized IDMLoginResponse login(Credentials credentials) throws Exception {
        this.loginCredentials = credentials;

        if (this.loginCredentials == null) {
            return null;
        }
        // create client
        URL connectionURL = getConnectionURL();
        // A single HTTP client from HttpClient4Factory, built with the credentials, backs both
        // targets and every REST proxy; the XML-RPC login below uses its own client.
        HttpClient client = HttpClient4Factory.createHttpsClient(connectionURL,this.loginCredentials);
        ApacheHttpClient4Engine engine = new ApacheHttpClient4Engine(client);
        ResteasyClient restClient = new ResteasyClientBuilder().httpEngine(engine).build();
        ResteasyWebTarget targetAdmin = restClient.target(connectionURL.toString() + ADMIN_INTERFACE);
        ResteasyWebTarget targetDatasync = restClient.target(connectionURL.toString() + DATASYNC_INTERFACE);

        // Create service clients
        this.routingWebService = targetAdmin.proxy(RoutingWebServiceClient.class);
        this.unitWebService = targetAdmin.proxy(UnitWebServiceClient.class);
        this.appWebService = targetAdmin.proxy(ApplicationWebServiceClient.class);
        this.useUserWebService = targetAdmin.proxy(UseUserWebServiceClient.class);
        this.routingWebService = targetAdmin.proxy(RoutingWebServiceClient.class);
        this.pathWebService = targetAdmin.proxy(PathWebServiceClient.class);
        this.datasyncWebService = targetDatasync.proxy(DatasyncWebServiceClient.class);

        // Login test via the XML-RPC client
        if (this.unitWebService != null && this.datasyncWebService != null && this.appWebService != null) {
            // generate sha1 hash
            char[] passwordHash = ShaSumGenerator.plainStringToSHA1(new String(this.loginCredentials.getPassword())).toCharArray();

            // Prepare login parameters
            Map<String, Object> callValues = new HashMap<String, Object>();
            callValues.put("username", this.loginCredentials.getUsername());
            callValues.put("password", passwordHash);

            // Execute Login call
            LoginResponse response = (LoginResponse) executeCall("Login", callValues);
            if (log.isLoggable(Level.FINE)) {
                ToStringBuilder dump = new ToStringBuilder(response);
                dump.append("accessPermitted", response.isAccessPermitted());
                dump.append("firstName", response.getFirstName());
                dump.append("lastName", response.getLastName());
                dump.append("username", response.getUsername());
                dump.append("portalPermissions", response.getPortalPermissions());
                log.log(Level.FINE, "login() {0}", dump.toString());
            }
            // Wrapped so that the access flag can be overwritten below with the combined REST and
            // XML-RPC result.
            this.loginResponse = new LoginResponseAdapter(response);

            // Check if new style services are supported
            boolean supportsAdditionalFeatures = false;
            if (this.useUserWebService != null) {
                // This test needs a working connection, so call the service
                    try {
                        // Any exception marks the server as lacking the newer user services, so
                        // the five task, operator and resource capabilities below are withheld.
                        useUserWebService.getLicenseTypes();
                        supportsAdditionalFeatures = true;
                    } catch (Exception ex) {
                        supportsAdditionalFeatures = false;
                    }
            }
            if (supportsAdditionalFeatures) {
                capabilities.add(Capability.OPERATOR_OVERVIEW);
                capabilities.add(Capability.CANCEL_TASK);
                capabilities.add(Capability.EDIT_TASK);
                capabilities.add(Capability.CREATE_BATCH_TASK);
                capabilities.add(Capability.UPLOAD_RESOURCE);
            }

            if (routingWebService != null) {
                //This test needs a working connection, so call the service
                try {
                    this.routingWebService.isAlive();
                    capabilities.add(Capability.ROUTING);
                } catch (Exception e) {
                    // Capability not supported.
                }
            }

            // check validity using REST interface
            boolean accessPermitted=true;
            // A ClientResponseFailure denies access unless its status is 200, and any other
            // failure denies it too; only a call that returns normally or fails with status 200
            // keeps access granted.
            try {
                this.unitWebService.getAvailableSoftware();
            } catch (ClientResponseFailure ex) {
                Response resp = ex.getResponse();
                int status = resp.getStatus();
                if (status != HttpURLConnection.HTTP_OK) 
                    accessPermitted=false;
            } catch (Throwable ex){
                log.log(Level.INFO, "Login runs into",ex);
                accessPermitted=false;
            }
            // Both checks must say yes. If XML-RPC permits but REST gets, say, status 401,
            // accessPermitted becomes false with a warning. If both deny, it stays false and no
            // warning is logged.
            if (this.loginResponse.isAccessPermitted()!=accessPermitted) {
                log.log(Level.WARNING, "Login via REST and XML-RPC differ: REST={0} XML-RPC={1}", new Object[]{accessPermitted, this.loginResponse.isAccessPermitted()});
                accessPermitted=false;
            }
            this.loginResponse.setAccessPermitted(accessPermitted);
            
            // initialize adapter to control remote device states
            this.unitAdminWrapper = new UnitAdminWrapper(unitWebService);
        }

        // Login was successful, prepare the local configuration
        if (this.loginResponse.isAccessPermitted()) {
            // Save client info to Configuration
            Configuration configuration = this.getConfigurationProvider().getActiveConfiguration();
            long applicationStartTime = System.currentTimeMillis();

            // The application version is taken from the main window title string in the NetBeans
            // window system bundle.
            configuration.setValue(ConfigurationParameters.PARAM_TEMP_APPLICATION_VERSION, NbBundle.getBundle("org.netbeans.core.windows.view.ui.Bundle").getString("CTL_MainWindow_Title"));
            configuration.setValue(ConfigurationParameters.PARAM_TEMP_APPLICATION_START_TIME, applicationStartTime);
            // The parameter's key doubles as the system property name; the OS version is appended
            // after a comma and a space.
            configuration.setValue(ConfigurationParameters.PARAM_TEMP_OS_NAME, System.getProperty(ConfigurationParameters.PARAM_TEMP_OS_NAME.getKey()) + ", " + System.getProperty("os.version"));
            configuration.setValue(ConfigurationParameters.PARAM_TEMP_OS_USER_NAME, System.getProperty("user.name"));

            InetAddress localHost = null;
            try {
                // If the lookup fails, the host name value is left unset and the log line below
                // prints null.
                localHost = InetAddress.getLocalHost();
                configuration.setValue(ConfigurationParameters.PARAM_TEMP_OS_HOST_NAME, localHost.getHostName());
            } catch (UnknownHostException ex) {
                log.log(Level.WARNING, "Couldn't get local host network information!", ex);
            }
            log.log(Level.INFO, "hostname/IP={0}", localHost);
            configuration.setValue(ConfigurationParameters.PARAM_TEMP_JAVA_RUNTIME_VERSION, System.getProperty(ConfigurationParameters.PARAM_TEMP_JAVA_RUNTIME_VERSION.getKey()));
            configuration.setValue(ConfigurationParameters.PARAM_TEMP_JAVA_HOME, System.getProperty(ConfigurationParameters.PARAM_TEMP_JAVA_HOME.getKey()));
            // create unique wwt client id
            String starttimeString = "[START_TIME]";
            // Read back from the configuration rather than taken from the local variable; a
            // non-positive value keeps the placeholder. Example: host ws1, user ops and start time
            // 12345 give the id ws1_ops_12345, while a start time of 0 would give
            // ws1_ops_[START_TIME].
            long starttime = configuration.getValue(ConfigurationParameters.PARAM_TEMP_APPLICATION_START_TIME);
            if (starttime > 0) {
                starttimeString = Long.toString(starttime);
            }
            String wwtClientId = configuration.getValue(ConfigurationParameters.PARAM_TEMP_OS_HOST_NAME) + "_";
            wwtClientId += configuration.getValue(ConfigurationParameters.PARAM_TEMP_OS_USER_NAME) + "_";
            wwtClientId += starttimeString;

            configuration.setValue(ConfigurationParameters.PARAM_TEMP_WWT_CLIENT_ID, wwtClientId);

            // Check for waypath capability using the new services
            if (this.pathWebService != null) {
                try {
                    // Any exception from the graph listing withholds WAY_PATH; the version check
                    // that follows still runs.
                    pathWebService.getGraphs();
                    capabilities.add(Capability.WAY_PATH);
                } catch (Exception ex) {
                    // Capability not supported.
                }

                // Nested under the path service check, so INFOMANEFM_CONFIG_UPDATE also needs a
                // path proxy; each threshold here and below is tested on its own against the
                // version the application service reports.
                if (VersionsCompareUtil.isVersionGreater(appWebService.getVersion(),"4.8.0-dev")) {
                    capabilities.add(Capability.INFOMANEFM_CONFIG_UPDATE);
                }

            }
            // Enables getZeroConfPositionById, which returns null without this capability.
            if (VersionsCompareUtil.isVersionGreater(appWebService.getVersion(),"4.8.1")) {
                capabilities.add(Capability.NOT_INSTALLED_POSITIONS);
            }
            if (VersionsCompareUtil.isVersionGreater(appWebService.getVersion(),"4.8.9")) {
                capabilities.add(Capability.USEUSER_VALIDATION);
            }
        }

        // Returns the stored response even when access was denied, so callers must check
        // isAccessPermitted.
        return this.loginResponse;
    }

    /**
     * Runs one XML-RPC method against the server's datain/simpleXML-RPC endpoint and returns the
     * raw result. The thread's context class loader is switched to this class's loader for the
     * call and restored in finally, so code that resolves classes through the context loader sees
     * this module's classes.
     */
    @Deprecated
    protected Object executeCall(String method, Map<String,Object> callValues) throws Exception {
        ClassLoader original = Thread.currentThread().getContextClassLoader();
        Object value = null;
        try {
            ClassLoader     thisLoader=this.getClass().getClassLoader();
            Thread.currentThread().setContextClassLoader(thisLoader);

            URL connectionURL = this.getConnectionURL();
            SimpleXMLRPCClient client = null;
            String uriPath="datain/simpleXML-RPC";
            // Inserts a slash only when one is missing, so a base path ending in /efm or in /efm/
            // both give /efm/datain/simpleXML-RPC.
            String uriString=(connectionURL.toString().endsWith("/")?connectionURL.toString():connectionURL.toString()+"/")+uriPath;
            client = new SimpleXMLRPCClient(uriString);
            org.apache.commons.httpclient.HttpClient httpClient = client.getHttpClient();

            // Configured with the host and port of connectionURL, which may point to the tunnel,
            // and separately with the port of the configured serverURL, plus CONNECT_TIMEOUT and
            // 60000.
            HttpClientFactory.configureHttpClient(httpClient, connectionURL.getProtocol(), connectionURL.getHost(), connectionURL.getPort(), this.serverURL.getPort(), uriPath, CONNECT_TIMEOUT, 60000);

            client.setRequestCompression(false);
            client.setAcceptCompression(false);


            SimpleXMLRPCCall call = SimpleXMLRPCCallFactory.createCall();
            call.setMethod(method);
            // Parameters are added in the map's iteration order, and a HashMap such as the one
            // login passes gives no fixed order.
            for (String key : callValues.keySet()) {
                call.addParameter(key, callValues.get(key));
            }
            value= client.execute(call);
        }
        catch (ConnectTimeoutException ex) {
            // Convert into the standard ConnectException, keeping the stack trace.
            Exception e = new ConnectException(ex.getMessage());
            e.setStackTrace(ex.getStackTrace());
            throw e;
        }
        finally
        {
            // When no loader was set before the call, the switched loader stays in place on this
            // thread.
            if (original != null) {
                Thread.currentThread().setContextClassLoader(original);
            }
        }
        return value;
    }

    /**
     * Clears the REST proxies and the update and map adapters after the base class logoff;
     * afterwards checkLogin fails and getTimeZoneID answers locally until login runs again.
     */
    @Override
    public synchronized void logoff() {
        super.logoff();

        this.updateAdapter = null;
        this.mapAdapter=null;
        this.datasyncWebService = null;
        this.unitWebService = null;
        this.useUserWebService = null;
        this.appWebService = null;
        this.routingWebService = null;
    }

    /**
     * Converts the server's unit bean tree recursively. Non-basic nodes become named groups whose
     * children are converted in order, and a null child list leaves the group without children.
     * Basic nodes become leaves wrapping a RemoteInfomanImpl, which is also added to the inherited
     * units collection.
     */
    protected UnitTreeElement createUnitTree(UnitTreeNodeBean unitNode) {
        UnitTreeElement parent;
        if (!unitNode.isBasic()) {
            String unitName = unitNode.getUnitName();
            parent = new UnitTreeElement(unitName);
            List<UnitTreeNodeBean> children = unitNode.getChildren();
            if (children != null) {
                List<UnitTreeElement> group = new ArrayList<UnitTreeElement>();
                for (UnitTreeNodeBean childUnitNode : children) {
                    UnitTreeElement childTreeNode = createUnitTree(childUnitNode);
                    group.add(childTreeNode);
                }
                parent.setChildren(group);
            }
        } else {
            //-- creating infoman
            String serialNo = unitNode.getSerial();
            // A null serial or device type becomes an empty string and other values are trimmed,
            // so a type with stray spaces still matches by name; any value for which nameOf
            // returns null falls back to INFOMAN.
            if (serialNo==null) {
                serialNo="";
            }else {
                serialNo=serialNo.trim();
            }
            String devType = unitNode.getDeviceType();
            if (devType==null) {
                devType="";
            }else {
                devType=devType.trim();
            }
            Device.DeviceType deviceType=Device.DeviceType.nameOf(devType);
            if (deviceType==null) {
                deviceType=Device.DeviceType.INFOMAN;
            }
            RemoteInfomanImpl impl = new RemoteInfomanImpl(this, unitNode.getUnitId(), unitNode.getUnitName(), serialNo, deviceType);
            // The icon is chosen from the image name the server sends, together with the resolved
            // device type.
            String icon=UnitTreeElement.lookupIconBase(EFMServer4_6.class, unitNode.getImageName(), deviceType);
            parent = new UnitTreeElement(impl, icon);
            this.units.add(impl);
        }
        return parent;
    }

    /**
     * Guards the calls that need a session: the unit proxy is null before login and after logoff.
     */
    private static void checkLogin(UnitWebServiceClient client) throws IllegalStateException {
        if (client == null) {
            throw new IllegalStateException("Client is null! Perform a login first");
        }
    }

    /**
     * Resolving the URL may open or reconnect the SSH tunnel; any failure there yields an empty
     * string instead of an exception.
     */
    @Override
    public String getURL() {
        URL url;
        try {
            url = getConnectionURL();
        } catch (Exception ex) {
            url = null;
        }
        return url != null ? url.toString() : "";
    }

    public EFMServerUnitAdministration getUnitAdministration() {
        return this.unitAdminWrapper;
    }

    /**
     * Unlike getUnits, this call and the unit calls after it rethrow the IOException after logging
     * off and showing the dialog, so callers must handle it.
     */
    public String getUnitPosition(long unitId) throws Exception {
        try {
            return this.getUnitWebServiceClient().getUnitPosition(unitId);
        } catch (IOException ex) {
            log.log(Level.INFO, "Lost connection to server", ex);
            logoff();
            DialogUtil.showErrorDialog(NbBundle.getMessage(EFMServer.class,"EFMServer.connectionLost.msg"), NbBundle.getMessage(EFMServer.class,"EFMServer.connectionLost.title"));
            throw ex;
        }
    }

    public boolean isUnitVisibleOnMap(long unitId) throws Exception {
        try {
            // The server answers with text; anything other than a case-insensitive true, null
            // included, reads as false.
            return Boolean.parseBoolean(this.getUnitWebServiceClient().isUnitVisibleOnMap(unitId));
        } catch (IOException ex) {
            log.log(Level.INFO, "Lost connection to server", ex);
            logoff();
            DialogUtil.showErrorDialog(NbBundle.getMessage(EFMServer.class,"EFMServer.connectionLost.msg"), NbBundle.getMessage(EFMServer.class,"EFMServer.connectionLost.title"));
            throw ex;
        }
    }

    public InfomanSetupValue getConfiguration(long unitId) throws Exception {
        try {
            return this.getUnitWebServiceClient().getConfiguration(unitId);
        } catch (IOException ex) {
            log.log(Level.INFO, "Lost connection to server", ex);
            logoff();
            DialogUtil.showErrorDialog(NbBundle.getMessage(EFMServer.class,"EFMServer.connectionLost.msg"), NbBundle.getMessage(EFMServer.class,"EFMServer.connectionLost.title"));
            throw ex;
        }
    }

    public String getIpAddress(long unitId) throws Exception {
        try {
            return this.getUnitWebServiceClient().getUnitIpAddress(unitId);
        } catch (IOException ex) {
            log.log(Level.INFO, "Lost connection to server", ex);
            logoff();
            DialogUtil.showErrorDialog(NbBundle.getMessage(EFMServer.class,"EFMServer.connectionLost.msg"), NbBundle.getMessage(EFMServer.class,"EFMServer.connectionLost.title"));
            throw ex;
        }
    }

    public void forceAclUpdate(long unitId) throws Exception {
        try {
            this.getUnitWebServiceClient().forceACLUpdate(unitId);
        } catch (IOException ex) {
            log.log(Level.INFO, "Lost connection to server", ex);
            logoff();
            DialogUtil.showErrorDialog(NbBundle.getMessage(EFMServer.class,"EFMServer.connectionLost.msg"), NbBundle.getMessage(EFMServer.class,"EFMServer.connectionLost.title"));
            throw ex;
        }
    }

    /**
     * With a non-empty tunnel setting, requests go through a local SSH tunnel. A lost connection
     * first tries to reconnect its existing JSch session and builds a new SSHConnection and tunnel
     * only when that fails or no session exists. The returned URL keeps the server's protocol and
     * path but targets localhost on the tunnel's local port; without a tunnel the configured
     * server URL is returned as it is.
     */
    protected URL getConnectionURL() throws Exception {
        if (this.tunnel != null && !this.tunnel.isEmpty()) {
            if (this.connection == null || !this.connection.isConnected()) {
                boolean sessionReconnected=false;
                //try to reconnect a known SSH session. It might be, that the connection was lost.
                if (this.connection!=null) {
                    Session session=this.connection.getSession();
                    if (session!=null) {
                        try {
                            // A failure is swallowed here so that the new-connection path below
                            // runs instead.
                            session.connect();
                            sessionReconnected=true;
                        } catch (Exception ex) {
                            sessionReconnected=false;
                        }
                    }
                }
                if (!sessionReconnected) {
                    this.connection = new SSHConnection();
                    this.connection.addTunnel(this.tunnel);
                    this.connection.establishTunnel(this.serverURL.toString());
                }
            }
            return new URL(this.serverURL.getProtocol(), "localhost", this.connection.getConnectionPort(), this.serverURL.getFile());
        } else {
            return this.serverURL;
        }
    }

    @Override
    public void updateServerTime(long time) {
        serverTime.updateServerTime(time, false);
    }

    @Override
    public void resetServerTime() {
        serverTime.reset();
    }
    
}

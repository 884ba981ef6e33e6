/*
 * Talks to a version 4 server over simple XML-RPC, with an optional SSH tunnel. login hashes the
 * password and sends it with the username in a Login call, and on permitted access it writes
 * temporary client-side configuration values, including a client id. Later calls such as
 * GetUnitTree and GetCurrentInfomanSetup reuse the stored credentials and hash, so login must come
 * first. logoff clears the hash and the cached adapters. getUnits turns the returned node tree
 * into UnitTreeElements and registers each basic unit as a RemoteInfomanImpl in the inherited
 * units collection.
 */
package de.seldelia.idm.remote.server.efm4.impl;

import com.jcraft.jsch.Session;

import de.seldelia.client.configuration.api.Configuration;
import de.seldelia.client.configuration.api.ConfigurationParameters;
import de.seldelia.idm.core.gui.navigation.api.Capability;
import de.seldelia.idm.core.gui.navigation.api.Credentials;
import de.seldelia.idm.core.gui.navigation.api.EFMServerData;
import de.seldelia.idm.core.gui.util.DialogUtil;
import de.seldelia.idm.remote.server.api.EFMServerUnitAdministration;
import de.seldelia.idm.remote.server.api.IDMLoginResponse;
import de.seldelia.idm.remote.server.api.RemoteInfoman;
import de.seldelia.idm.remote.server.api.RemoteMapAdapter;
import de.seldelia.idm.remote.server.api.RemoteOperatorAdapter;
import de.seldelia.idm.remote.server.api.RemotePathAdapter;
import de.seldelia.idm.remote.server.api.RemoteRoutingAdapter;
import de.seldelia.idm.remote.server.api.RemoteUpdateAdapter;
import de.seldelia.idm.remote.server.api.UnitTreeElement;
import de.seldelia.idm.remote.server.api.ZeroConfUnit;
import de.seldelia.idm.remote.server.api.impl.AbstractEFMServer;
import de.seldelia.idm.remote.server.api.impl.HttpClientFactory;
import de.seldelia.idm.remote.server.api.impl.LoginResponseAdapter;
import de.seldelia.idm.remote.server.communication.api.ServerTime;
import de.seldelia.idm.remote.server.services.ShaSumGenerator;
import de.seldelia.idm.ssh.service.SSHConnection;
import de.seldelia.util.connection.LoginResponse;
import de.seldelia.util.unit.tree.UnitTreeNodeBean;
import de.seldelia.wwt.logic.ejb.general.infoman.setup.CurrentInfomanSetupValue;
import de.seldelia.wwt.logic.servlet.dataOut.rpc.SimpleXMLRPCCall;
import de.seldelia.wwt.logic.servlet.dataOut.rpc.SimpleXMLRPCCallFactory;
import de.seldelia.wwt.logic.servlet.dataOut.rpc.SimpleXMLRPCClient;

import java.net.ConnectException;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.SortedMap;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.httpclient.ConnectTimeoutException;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.openide.util.NbBundle;

/**
 * The version 4.x specific implementation of a EFMServer
 */
public class EFMServer4 extends AbstractEFMServer {

    private static final Logger log = Logger.getLogger(EFMServer4.class.getName());
    /**
     * Created lazily by its getter and dropped on logoff, so each session gets a fresh adapter.
     */
    private RemoteUpdateAdapterImpl remoteUpdateAdapter;
    private RemoteMapAdapterImpl remoteMapAdapter;
    /**
     * Tracks the server clock; updateServerTime feeds it from outside, for example from replay
     * listeners.
     */
    private ServerTime serverTime = null;
    /**
     * holds the hashed password string sent with each call
     */
    private char[] passwordHash;

    /**
     * Adds the features this server version offers to the capabilities collection inherited from
     * the base class.
     */
    public EFMServer4(final EFMServerData serverData) {
        super(serverData);
        serverTime = new ServerTime();
        capabilities.add(Capability.EDIT_CONFIGURATION);
        capabilities.add(Capability.UPDATE_SOFTWARE_FOR_DEVICE);

        capabilities.add(Capability.UNIT_OVERVIEW);
        capabilities.add(Capability.SOFTWARE_OVERVIEW);

        capabilities.add(Capability.MAP_DATA);
        capabilities.add(Capability.MAP_AREAS);
        capabilities.add(Capability.MAP_REPLAY);
    }

    @Override
    public SortedMap<String, String> getEnv() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public UnitTreeElement getUnits() throws Exception {
        // Precondition: login must have stored credentials, and login(null) clears them again.
        if (loginCredentials == null) {
            throw new IllegalStateException("There is no user logged in!");
        }

        Map<String, Object> callValues = new HashMap<String, Object>();
        callValues.put("username", loginCredentials.getUsername());
        callValues.put("password", passwordHash);
        final UnitTreeNodeBean unitTreeNode;
        try {
            // The result is cast, so any response type other than UnitTreeNodeBean fails with
            // ClassCastException rather than being handled below.
            unitTreeNode = (UnitTreeNodeBean) executeCall("GetUnitTree", callValues);
            Objects.requireNonNull(unitTreeNode, "no unit tree"); // the server has no unit tree for the user
        } catch (NullPointerException ex) {
            log.log(Level.SEVERE, "runs into", ex);
            final String msg = NbBundle.getMessage(EFMServer4.class, "EFMServer4.warn.noUnitTree", loginCredentials.getUsername());
            DialogUtil.showWarnDialog(msg);
            return null;
        }

        return createUnitTree(unitTreeNode);
    }

    public long getServerTime() {
        return serverTime.getServerTime();
    }

    public String getTimeZoneID() {
        // Uses the time zone of the client JVM, not one reported by the server.
        return TimeZone.getDefault().getID();
    }

    /**
     * Builds the tree recursively. A non-basic node becomes a group element, and its children are
     * converted in list order; if the child list is null, no children are set. A basic node
     * becomes a leaf backed by a RemoteInfomanImpl, which is also appended to units.
     */
    private UnitTreeElement createUnitTree(final UnitTreeNodeBean unitNode) {
        final String unitName = unitNode.getUnitName();

        final List<UnitTreeNodeBean> children = unitNode.getChildren();

        final UnitTreeElement parent;
        if (!unitNode.isBasic()) {
            parent = new UnitTreeElement(unitName);

            if (children != null) {
                final List<UnitTreeElement> group = new ArrayList<UnitTreeElement>();

                for (UnitTreeNodeBean childUnitNode : children) {
                    final UnitTreeElement childTreeNode = createUnitTree(childUnitNode);
                    group.add(childTreeNode);
                }

                parent.setChildren(group);
            }
        } else {
            final RemoteInfoman infoman = new RemoteInfomanImpl(this, unitNode.getUnitId(), unitNode.getUnitName());
            final String icon = UnitTreeElement.lookupIconBase(EFMServer4.class, unitNode.getImageName(), infoman.getDeviceType());
            parent = new UnitTreeElement(infoman, icon);
            units.add(infoman);
        }

        return parent;
    }

    @Override
    public List<ZeroConfUnit> getNotInstalledUnits() throws SocketTimeoutException {
        throw new UnsupportedOperationException("Not supported by this server version");
    }

    @Override
    public RemoteMapAdapter getRemoteMapAdapter() {
        // Created on first request and reused until logoff clears it.
        if (remoteMapAdapter == null) {
            remoteMapAdapter = new RemoteMapAdapterImpl(this);
        }
        return remoteMapAdapter;
    }

    @Override
    public RemoteOperatorAdapter getRemoteOperatorAdapter() {
        throw new UnsupportedOperationException("Not supported yet."); //TODO: implementation
    }

    @Override
    public RemotePathAdapter getRemotePathAdapter() {
        throw new UnsupportedOperationException("Not supported yet."); //TODO: implementation
    }

    @Override
    public RemoteUpdateAdapter getRemoteUpdateAdapter() {
        if (remoteUpdateAdapter == null) {
            remoteUpdateAdapter = new RemoteUpdateAdapterImpl(this);
        }
        return remoteUpdateAdapter;
    }

    @Override
    public RemoteRoutingAdapter getRemoteRoutingAdapter() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Login to the server identified by the EFMServerData by using the specified
     * User-Credentials
     * @param credentials the user credentials
     * @return the login response, or null if no credentials were given
     * @throws Exception if the login call fails
     */
    @Override
    public synchronized IDMLoginResponse login(Credentials credentials) throws Exception {
        // Credentials are stored before the null check, so calling with null also discards the
        // previous user.
        loginCredentials = credentials;
        if (loginCredentials == null) {
            return null;
        }

        // hash the password, the server expects the hash instead of the plain password
        passwordHash = ShaSumGenerator.plainStringToSHA1(new String(credentials.getPassword())).toCharArray();

        Map<String, Object> callValues = new HashMap<String, Object>();
        callValues.put("username", credentials.getUsername());
        callValues.put("password", passwordHash);
        // Username and hash are sent as named parameters; the reply is cast to LoginResponse.
        final LoginResponse response = (LoginResponse) executeCall("Login", callValues);
        // The field dump is built only when FINE logging is on, so normal logins do not pay for
        // it.
        if (log.isLoggable(Level.FINE)) {
            final ToStringBuilder dump = new ToStringBuilder(response);
            dump.append("accessPermitted", response.isAccessPermitted());
            dump.append("firstName", response.getFirstName());
            dump.append("lastName", response.getLastName());
            dump.append("username", response.getUsername());
            dump.append("portalPermissions", response.getPortalPermissions());
            log.log(Level.FINE, "login() {0}", dump.toString());
        }
        loginResponse = new LoginResponseAdapter(response);

        // The configuration values below are written only when the server grants access.
        if (loginResponse.isAccessPermitted()) { // set client side temporary configuration values

            final Configuration configuration = getConfigurationProvider().getActiveConfiguration();

            final long applicationStartTime = System.currentTimeMillis();
            // The application version comes from the main window title in the NetBeans window
            // system bundle.
            configuration.setValue(ConfigurationParameters.PARAM_TEMP_APPLICATION_VERSION, NbBundle.getBundle("org.netbeans.core.windows.view.ui.Bundle").getString("CTL_MainWindow_Title"));
            configuration.setValue(ConfigurationParameters.PARAM_TEMP_APPLICATION_START_TIME, applicationStartTime);

            // OS, JAVA, HOSTNAME/IP ---------------------------------------------------------------
            configuration.setValue(ConfigurationParameters.PARAM_TEMP_OS_NAME, System.getProperty(ConfigurationParameters.PARAM_TEMP_OS_NAME.getKey()) + ", " + System.getProperty("os.version"));
            configuration.setValue(ConfigurationParameters.PARAM_TEMP_OS_USER_NAME, System.getProperty("user.name"));
            // If the local host lookup fails, localHost stays null: no host name is stored, and
            // null is what gets logged.
            InetAddress localHost = null;
            try {
                localHost = InetAddress.getLocalHost();
                configuration.setValue(ConfigurationParameters.PARAM_TEMP_OS_HOST_NAME, localHost.getHostName());
            } catch (UnknownHostException ex) {
                log.log(Level.WARNING, "Couldn't get local host network information!", ex);
            }
            log.log(Level.INFO, "hostname/IP={0}", localHost);
            configuration.setValue(ConfigurationParameters.PARAM_TEMP_JAVA_RUNTIME_VERSION, System.getProperty(ConfigurationParameters.PARAM_TEMP_JAVA_RUNTIME_VERSION.getKey()));
            configuration.setValue(ConfigurationParameters.PARAM_TEMP_JAVA_HOME, System.getProperty(ConfigurationParameters.PARAM_TEMP_JAVA_HOME.getKey()));

            // CLIENT-ID ----------------------------------------------------------------------------
            // FORMAT: hostname_username_START_TIME
            String starttimeString = "[START_TIME]";
            // Reads back the start time stored above. The "[START_TIME]" placeholder remains only
            // if the stored value is not positive.
            final long starttime = configuration.getValue(ConfigurationParameters.PARAM_TEMP_APPLICATION_START_TIME);
            if (starttime > 0) {
                starttimeString = Long.toString(starttime);
            }
            // The id joins host, OS user and start time with underscores; for example, host "pc1",
            // user "user1" and start 1700000000000 give "pc1_user1_1700000000000".
            String wwtClientId = configuration.getValue(ConfigurationParameters.PARAM_TEMP_OS_HOST_NAME) + "_";
            wwtClientId = wwtClientId + configuration.getValue(ConfigurationParameters.PARAM_TEMP_OS_USER_NAME) + "_";
            wwtClientId = wwtClientId + starttimeString;
            configuration.setValue(ConfigurationParameters.PARAM_TEMP_WWT_CLIENT_ID, wwtClientId);
        }

        return loginResponse;
    }

    /**
     * Needs a logged-in user, because the unit id is sent together with the stored username and
     * password hash.
     */
    protected CurrentInfomanSetupValue getSetupForInfoman(long unitId) throws Exception {
        if (loginCredentials == null) {
            throw new IllegalStateException("There is no user logged in!");
        }

        Map<String, Object> callValues = new HashMap<String, Object>();
        callValues.put("unitId", unitId);
        callValues.put("username", loginCredentials.getUsername());
        callValues.put("password", passwordHash);
        return (CurrentInfomanSetupValue) executeCall("GetCurrentInfomanSetup", callValues);
    }

    @Override
    public synchronized void logoff() {
        // Base class state is cleared first; then the hash and both adapters are dropped so the
        // next login rebuilds them.
        super.logoff();
        passwordHash = null;
        remoteUpdateAdapter = null;
        remoteMapAdapter = null;
    }

    /**
     * Sends one XML-RPC call to the server's datain/simpleXML-RPC endpoint and returns the decoded
     * result as a plain Object that callers cast. The thread's context class loader is switched to
     * this class's loader for the duration of the call, so lookups made during the call go through
     * this module, and it is restored in finally.
     */
    protected Object executeCall(final String method, Map<String, Object> callValues) throws Exception {
        final ClassLoader original = Thread.currentThread().getContextClassLoader(); // store the current ClassLoader
        Object value = null;

        try {
            final ClassLoader thisLoader = this.getClass().getClassLoader();
            Thread.currentThread().setContextClassLoader(thisLoader); // set the ClassLoader to the one used by this Server instance

            final URL connectionURL = getConnectionURL();
            final String uriPath = "datain/simpleXML-RPC";

            String uriString = connectionURL.toString().endsWith("/") ? connectionURL.toString() : connectionURL.toString() + "/";
            uriString += uriPath;

            final SimpleXMLRPCClient client = new SimpleXMLRPCClient(uriString);
            final HttpClient httpClient = client.getHttpClient();
            // Gets the host and port of the connection URL, which may be the local tunnel port,
            // plus the original server port. The socket timeout is 60000 ms.
            HttpClientFactory.configureHttpClient(httpClient, connectionURL.getProtocol(), connectionURL.getHost(), connectionURL.getPort(), serverURL.getPort(), uriPath, CONNECT_TIMEOUT, 60000/*sotimeout*/);
            client.setRequestCompression(false);
            client.setAcceptCompression(false);

            SimpleXMLRPCCall call = SimpleXMLRPCCallFactory.createCall();
            call.setMethod(method);
            // Each map entry becomes a named parameter; their order follows HashMap iteration and
            // is not fixed.
            for (String key : callValues.keySet()) {
                call.addParameter(key, callValues.get(key));
            }

            value = client.execute(call);
        } catch (ConnectTimeoutException ex) { // rethrow as ConnectException
            final Exception e = new ConnectException(ex.getMessage());
            e.setStackTrace(ex.getStackTrace());
            throw e;
        } finally {
            if (original != null) {
                Thread.currentThread().setContextClassLoader(original); // reset the ClassLoader
            }
        }
        return value;
    }

    /**
     * return the proper URL as String, possibly by using tunnels
     * @return the URL as String, or an empty String if it cannot be determined
     */
    @Override
    public String getURL() {
        // Any failure in resolving the URL, including tunnel setup, yields an empty string instead
        // of an exception.
        URL url;
        try {
            url = getConnectionURL();
        } catch (Exception ex) {
            url = null;
        }
        if (url != null) {
            return url.toString();
        }
        return "";
    }

    @Override
    public EFMServerUnitAdministration getUnitAdministration() {
        return null; // TODO: implement functionality
    }

    /**
     * this method detects the URL to connect to the server, either directly or via
     * a tunnel
     * @return the URL to connect to
     * @throws Exception if the tunnel cannot be established
     */
    protected URL getConnectionURL() throws Exception {
        // A non-empty tunnel definition routes all traffic through SSH; otherwise serverURL is
        // used as is.
        if ((tunnel != null) && (!tunnel.isEmpty())) {
            // Work is done only when there is no connection or it has dropped; a live connection
            // is reused.
            if ((connection == null) || (!connection.isConnected())) {
                boolean sessionReconnected = false;
                // First tries to reconnect the existing JSch session; any exception there counts
                // as failure.
                if (connection != null) {
                    final Session session = connection.getSession();
                    if (session != null) {
                        try {
                            session.connect();
                            sessionReconnected = true;
                        } catch (Exception ex) {
                            sessionReconnected = false;
                        }
                    }
                }
                // If reconnecting failed or there was nothing to reconnect, a new SSHConnection is
                // built with the tunnel and established against the server URL.
                if (!sessionReconnected) {
                    connection = new SSHConnection();
                    connection.addTunnel(tunnel);
                    connection.establishTunnel(serverURL.toString());
                }
            }
            return new URL(serverURL.getProtocol(), "localhost", connection.getConnectionPort(), serverURL.getFile());
        }
        return serverURL;
    }

    @Override
    public void resetServerTime() {
        serverTime.reset();
    }

    @Override
    public void updateServerTime(long st) {
        serverTime.updateServerTime(st, false);
    }
}

/*
 * Talks to a version 3.x server through Simple-XMLRPC calls posted to datain/simpleXML-RPC below
 * the server URL, optionally through an SSH tunnel reached on localhost. login stores the
 * credentials, and getUnits and getSetupForInfoman need it to have run first: they resend the
 * username and password with every call and otherwise throw IllegalStateException. getUnits turns
 * the returned unit tree into UnitTreeElement nodes and records each infoman leaf in the inherited
 * units collection. Every remote call goes through executeCall, which asks getConnectionURL for
 * the current address and reopens the tunnel when it is down.
 */
package de.seldelia.idm.remote.server.efm3.impl;

import com.jcraft.jsch.Session;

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
import de.seldelia.idm.ssh.service.SSHConnection;
import de.seldelia.wwt.logic.ejb.general.infoman.setup.CurrentInfomanSetupValue;
import de.seldelia.wwt.logic.servlet.dataOut.rpc.SimpleXMLRPCCall;
import de.seldelia.wwt.logic.servlet.dataOut.rpc.SimpleXMLRPCCallFactory;
import de.seldelia.wwt.logic.servlet.dataOut.rpc.SimpleXMLRPCClient;
import de.seldelia.wwt.logic.servlet.general.login.LoginResponse;
import de.seldelia.wwt.logic.web.hierarchicalData.unitTree.dto.UnitTreeDTO;
import de.seldelia.wwt.logic.web.hierarchicalData.unitTree.dto.UnitTreeNode;

import java.net.ConnectException;
import java.net.URL;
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
 * Implementation of an EFM server, version 3.x.
 * <p/>
 *
 * Simple-XMLRPC
 */
public class EFMServer3 extends AbstractEFMServer {

    // ------------------------------------------------------------- attributes

    private static final Logger log = Logger.getLogger(EFMServer3.class.getName());
    // ----- Adapter artefacts
    private RemoteUpdateAdapter remoteUpdateAdapter;

    // ------------------------------------------------------------ constructor

    public EFMServer3(EFMServerData serverData) {
        // The capabilities set comes from the superclass, so it must be built before these four
        // entries are added.
        super(serverData);
        // supported capabilities
        capabilities.add(Capability.EDIT_CONFIGURATION);
        capabilities.add(Capability.UPDATE_SOFTWARE_FOR_DEVICE);
        capabilities.add(Capability.UNIT_OVERVIEW);
        capabilities.add(Capability.SOFTWARE_OVERVIEW);
    }

    // --------------------------------------------------------- implementation

    /**
     * Gets the environment parameters
     *
     * @return the environment parameters as a map
     */
    @Override
    public SortedMap<String, String> getEnv() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    // ------------------------------------------ getUnits

    @Override
    public UnitTreeElement getUnits() throws Exception {

        // loginCredentials is only set by login, so this guards against fetching the tree before a
        // login or after a login with null credentials.
        if (loginCredentials == null) {
            throw new IllegalStateException("There is no user logged in!");
        }

        // get unit-tree
        UnitTreeDTO dto;
        try {
            Map<String, Object> callValues = new HashMap<String, Object>();
            callValues.put("username", loginCredentials.getUsername());
            // The password is turned into a String here, while login passes getPassword() to the
            // call unchanged.
            callValues.put("password", new String(loginCredentials.getPassword()));
            dto = (UnitTreeDTO) executeCall("GetUnitTree", callValues);
            // This catch handles a null result (dto.getRoot() fails), a null root (requireNonNull
            // fails), and any NullPointerException thrown inside executeCall. In each case it logs
            // the error, shows a warning dialog naming the user and returns null instead of a
            // tree, so callers must accept a null result.
            Objects.requireNonNull(dto.getRoot(), "no unit tree"); // the server has no unit tree for the user
        } catch (NullPointerException ex) {
            log.log(Level.SEVERE, "runs into", ex);
            String msg = NbBundle.getMessage(EFMServer3.class, "EFMServer3.warn.noUnitTree", loginCredentials.getUsername());
            DialogUtil.showWarnDialog(msg);
            return null;
        }
        return createUnitTree(dto.getRoot());
    }

    /**
     * Creates the unit tree elements from the DTO nodes.
     *
     * @param unitNode the current unit node
     * @return the tree element for the given node
     */
    private UnitTreeElement createUnitTree(UnitTreeNode unitNode) {


        // Recurses depth first, building the tree top down in the DTO's child order.
        String unitName = unitNode.getUnitName();


        List<UnitTreeNode> children = unitNode.getChildNodes();

        UnitTreeElement parent;

        // Non-basic nodes become named group elements; basic nodes become infoman leaves and never
        // have their children read.
        if (!unitNode.isBasic()) { // it's not an infoman
            parent = new UnitTreeElement(unitName);
            // A null child list leaves the element without children set, while an empty list sets
            // an empty group.
            if (children != null) {
                List<UnitTreeElement> group = new ArrayList<UnitTreeElement>();
                for (UnitTreeNode childUnitNode : children) {
                    UnitTreeElement childTreeNode = createUnitTree(childUnitNode);
                    group.add(childTreeNode);
                }

                parent.setChildren(group);
            }
        } else {
            RemoteInfoman infoman = new RemoteInfomanImpl(
                    this, unitNode.getUnitId(), unitNode.getUnitName());
            String icon = UnitTreeElement.lookupIconBase(EFMServer3.class, unitNode.getUnitIdentityValue().getImageName(), infoman.getDeviceType());
            parent = new UnitTreeElement(infoman, icon);

            // This is a side effect on the inherited units collection: each basic node visited is
            // appended, so the collection grows on every tree build.
            units.add(infoman);
        }

        return parent;
    }

    // ---------------------------------------------- getNotInstalledUnits

    @Override
    public List<ZeroConfUnit> getNotInstalledUnits() throws Exception {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    // ------------------------------------------------- getRemoteMapAdapter

    @Override
    public RemoteMapAdapter getRemoteMapAdapter() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    // ----------------------------------------------- getRemoteRoutingAdapter

    @Override
    public RemoteRoutingAdapter getRemoteRoutingAdapter() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    // ----------------------------------------------- getRemoteUpdateAdapter

    @Override
    public synchronized RemoteUpdateAdapter getRemoteUpdateAdapter() {
        // The lazy creation is synchronized, so concurrent callers share one adapter per server
        // instance.
        if (remoteUpdateAdapter == null) {
            remoteUpdateAdapter = new RemoteUpdateAdapterImpl(this);
        }
        return remoteUpdateAdapter;
    }

    // --------------------------------------------- getRemoteOperatorAdapter

    @Override
    public RemoteOperatorAdapter getRemoteOperatorAdapter() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    // ----------------------------------------------------- getRemotePathAdapter

    @Override
    public RemotePathAdapter getRemotePathAdapter() {
        throw new UnsupportedOperationException("Not supported yet.");
    }


    // -------------------------------------------------------------------- login

    @Override
    public synchronized IDMLoginResponse login(Credentials credentials) throws Exception {

        // The credentials are stored before the null check, so calling login(null) clears any
        // earlier login and returns null without contacting the server.
        loginCredentials = credentials;
        if (loginCredentials == null) {
            return null;
        }
        LoginResponse response;
        Map<String, Object> callValues = new HashMap<String, Object>();
        callValues.put("username", credentials.getUsername());
        callValues.put("password", credentials.getPassword());
        response = (LoginResponse) executeCall("Login", callValues);

        // The ToStringBuilder dump is built only when FINE logging is on, so normal logins skip
        // the extra calls.
        if (log.isLoggable(Level.FINE)) {
            ToStringBuilder dump = new ToStringBuilder(response);
            dump.append("accessPermitted", response.isAccessPermitted());
            dump.append("firstName", response.getFirstName());
            dump.append("lastName", response.getLastName());
            dump.append("username", response.getUsername());
            dump.append("portalPermissions", response.getPortalPermissions());
            log.log(Level.FINE, "login() {0}", dump.toString());
        }

        // convert to neutral DTO
        loginResponse = new LoginResponseAdapter(response);
        return loginResponse;
    }

    // ------------------------------------------------------- getSetupForInfoman

    protected CurrentInfomanSetupValue getSetupForInfoman(long unitId) throws Exception {
        if (loginCredentials == null) {
            throw new IllegalStateException("There is no user logged in!");
        }

        // GetCurrentInfomanSetup
        Map<String, Object> callValues = new HashMap<String, Object>();
        // unitId is autoboxed to a Long before it is sent as a parameter.
        callValues.put("unitId", unitId);
        callValues.put("username", loginCredentials.getUsername());
        callValues.put("password", new String(loginCredentials.getPassword()));

        return (CurrentInfomanSetupValue) executeCall("GetCurrentInfomanSetup", callValues);
    }

    // ------------------------------------------- executeCall
    /**
     * Executes a XMLRPC web-service call
     *
     * @param method the method to call
     * @param callValues the values as map
     * @return the result of the call
     * @throws Exception if something went wrong
     */
    protected Object executeCall(String method, Map<String, Object> callValues) throws Exception {

        // For the duration of the call the context class loader is switched to this class's
        // loader. Code resolving classes through the thread context loader then sees this module's
        // classes, and the finally block restores the caller's loader even on failure.
        ClassLoader original = Thread.currentThread().getContextClassLoader();
        SSHConnection tmpConnection = null;
        Object value = null;
        try {
            ClassLoader thisLoader = this.getClass().getClassLoader();
            Thread.currentThread().setContextClassLoader(thisLoader);
            URL connectionURL = getConnectionURL();

            String uriPath = "datain/simpleXML-RPC";
            // Appends a slash only when one is missing: a URL ending in /efm gives
            // /efm/datain/simpleXML-RPC, and one ending in / gives /datain/simpleXML-RPC, with no
            // doubled slash.
            String uriString = connectionURL.toString().endsWith("/")
                    ? connectionURL.toString()
                    : connectionURL.toString() + "/";
            uriString += uriPath;
            SimpleXMLRPCClient client = new SimpleXMLRPCClient(uriString);
            HttpClient httpClient = client.getHttpClient();
            // Both the connection port and the configured server port are passed; with a tunnel
            // the first is the local forwarded port and the second is the real server port, while
            // without one they are equal.
            HttpClientFactory.configureHttpClient(httpClient, connectionURL.getProtocol(), connectionURL.getHost(),
                    connectionURL.getPort(), serverURL.getPort(), uriPath, CONNECT_TIMEOUT, 60000);

            client.setRequestCompression(false);
            client.setAcceptCompression(false);
            SimpleXMLRPCCall call = SimpleXMLRPCCallFactory.createCall();
            call.setMethod(method);
            // Parameters are added in HashMap iteration order, which is not insertion order, so
            // they are identified by key rather than position.
            for (String key : callValues.keySet()) {
                call.addParameter(key, callValues.get(key));
            }

            value = client.execute(call);
        } catch (ConnectTimeoutException ex) {
            // The library's ConnectTimeoutException is rethrown as a java.net.ConnectException
            // with the same message and stack trace, so callers see a standard connect failure.
            Exception e = new ConnectException(ex.getMessage());
            e.setStackTrace(ex.getStackTrace());
            throw e;
        } finally {
            if (tmpConnection != null) {
                tmpConnection.disconnect();
            }
            if (original != null) {
                Thread.currentThread().setContextClassLoader(original);
            }
        }
        return value;
    }

    @Override
    public String getURL() {
        URL url;
        // Any failure while resolving the address, including a failed tunnel setup, makes this
        // method return an empty string instead of throwing. Calling it may open or reconnect the
        // SSH tunnel as a side effect.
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

    /**
     * Gets the desired URL for the connection
     *
     * @return the URL to to used in the connection
     * @throws Exception if something went wrong
     */
    protected URL getConnectionURL() throws Exception {

        // Without a tunnel the configured server URL is used as is, and no SSH state is touched.
        if (tunnel == null || tunnel.isEmpty()) {
            return serverURL;
        }

        // The tunnel is rebuilt only when there is no connection or it reports itself
        // disconnected; a live connection is reused for every call.
        if ((connection == null) || !connection.isConnected()) {

            boolean sessionReconnected = false;

            // if not connected (anymore), reconnect
            if (connection != null) {
                Session session = connection.getSession();
                if (session != null) {
                    // try to reconnect the existing session first...
                    try {
                        // First the existing JSch session is reconnected, keeping the current
                        // SSHConnection object. Any exception from that attempt, or a missing
                        // session, leads to a brand new connection with the configured tunnel.
                        session.connect();
                        sessionReconnected = true;
                    } catch (Exception ex) {
                        sessionReconnected = false;
                    }
                }
            }

            if (!sessionReconnected) {
                // if reconnect did not work, establish new connection
                connection = new SSHConnection();
                connection.addTunnel(tunnel);
                connection.establishTunnel(serverURL.toString());
            }
        }

        // Protocol and path of the server URL are kept, and the host and port are replaced by
        // localhost and the tunnel's local port, so requests enter the tunnel instead of going to
        // the server directly.
        return new URL(serverURL.getProtocol(), "localhost", connection.getConnectionPort(), serverURL.getFile());

    }

    @Override
    public EFMServerUnitAdministration getUnitAdministration() {
        return null;
    }

    @Override
    public long getServerTime() {
        throw new java.lang.UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String getTimeZoneID() {
        // Returns the local JVM's default zone ID; no server call is made.
        return TimeZone.getDefault().getID();
    }
}

package de.seldelia.idm.ssh.service;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import de.seldelia.idm.ssh.service.manager.TunnelManager;
import de.seldelia.idm.ssh.service.util.ParseUtil;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * A SSHConnection manages the connection to a SSH server, including what type
 * of devices are connected over the SSH channel.
 * 
 * Establishing connections to VMs/Servers through bastion servers is supported
 * through using Tunnel Segments.
 */
public class SSHConnection {
    
    public static final String PROP_CONNECTED = "ssh_connected";
    public static final String LOCALHOST = "localhost";
    /**
     * Resolved once at class load from user.home, for example /home/a/.ssh/known_hosts.
     */
    public static final File DEFAULT_KNOWN_HOSTS_FILE = new File(
            System.getProperty("user.home") + File.separatorChar +
            ".ssh" + File.separatorChar + "known_hosts");
    /**
     * Both images must be on the classpath, or class initialization fails; MySSHUserInfo picks
     * them by device type.
     */
    public static final Icon INFOMAN_LOGIN_IMAGE = new ImageIcon(
            SSHConnection.class.getResource("/de/seldelia/idm/ssh/service/resources/login_infoman_left.png"));
    public static final Icon SERVER_LOGIN_IMAGE = new ImageIcon(
            SSHConnection.class.getResource("/de/seldelia/idm/ssh/service/resources/login_server_left.png"));
    private static final Logger log = Logger.getLogger(SSHConnection.class.getName());
    /**
     * Matched with String.matches, so the whole JSch message must fit; ".*" stands for the port
     * number.
     */
    private static final String JSCH_PORT_IN_USE_MSG_1 = "PortForwardingL: local port .* is already registered.";
    private static final String JSCH_PORT_IN_USE_MSG_2 = "PortForwardingL: local port .* cannot be bound.";
    /**
     * Static, so it serializes tunnel setup across all instances, but only the String overload of
     * establishTunnel takes it.
     */
    private static final Object tunnelLock = new Object();
    /**
     * Upper bound of the local port search; createForwarding gives up on reaching it.
     */
    private static final int MAX_PORT_RANGE = 65535;
    private final MySSHUserInfo userInfo;
    private final JSch jsch;
    private int connectionPort;
    private int connectingTimeout;
    private String url;
    private ArrayList<TunnelSegment> tunnelSegments;
    private PropertyChangeSupport propChangeSupport;
    private Session session;
    private TunnelSegment lastSegment;

    /**
     * Construct a new instance.
     * 
     * @throws IOException
     */
    public SSHConnection() throws IOException {
        this.userInfo = new MySSHUserInfo();
        this.jsch = new JSch();
        this.tunnelSegments = new ArrayList<TunnelSegment>();
        // Connect timeout in milliseconds (60 s).
        this.connectingTimeout = SSHConnectionFactory.DEFAULT_SSH_TIMEOUT;
        // Stays -1 until a direct connection or a forwarding sets it.
        this.connectionPort = -1;
        this.propChangeSupport = new PropertyChangeSupport(this);
        // Known hosts must be set before any session is created, so host key checks use them.
        setKnownHosts(DEFAULT_KNOWN_HOSTS_FILE.getAbsolutePath());
        
        // add private keys
        List<InputStream> privKeys = getDefaultPrivateKeys();
        // Each stream is consumed and closed by addPrivateKey. A user's key that JSch cannot read
        // is logged and skipped, so the password can still be asked for.
        for (InputStream privKey : privKeys) {
            try {
                addPrivateKey(privKey);
            } catch (IOException ex) {
                log.log(Level.WARNING, "Couldn't add private key file", ex);
            }
        }
    }


    /**
     * Reads the contents of the given reader, and adds this contents as private
     * key. Throws an IOException, if either reading or adding of the key fail.
     *
     * @param privateKey private key file as {@link InputStream}
     * @throws IOException
     */
    private void addPrivateKey(InputStream privateKey) throws IOException {
        addPrivateKey(new InputStreamReader(privateKey));
    }

    /**
     * Reads the contents of the given reader, and adds this contents as private
     * key. Throws an IOException, if either reading or adding of the key fail.
     *
     * @param reader
     * @throws IOException
     */
    private void addPrivateKey(Reader reader) throws IOException {
        BufferedReader br = null;
        String privateKey = "";

        try {
            br = new BufferedReader(reader);
            while (br.ready()) {
                privateKey += br.readLine() + "\n";
            }

        } catch (IOException ex) {
            privateKey = null;
            throw new IOException(ex);
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException ignore) {
                }
            }
        }

        if (privateKey.trim().length() != 0) {
            try {
                // The identity is named after the reader instance and added with an empty
                // passphrase.
                this.jsch.addIdentity("" + reader, privateKey.getBytes(), null, "".getBytes());
            } catch (JSchException ex) {
                throw new IOException(ex);
            }
        }
    }

    /**
     * Sets the know hosts file to be used for login.
     *
     * @param filename path name of the known hosts file
     * @throws IOException
     */
    private void setKnownHosts(String filename) throws IOException {
        try {
            this.jsch.setKnownHosts(filename);
        } catch (JSchException ex) {
            throw new IOException(ex);
        }
    }

    /**
     * Creates a {@link TunnelSegment} from the given string and adds it to the
     * own list of tunnel segments.
     * 
     * @param tunnel the tunnel segment description
     */
    public void addTunnel(String tunnel) {
        // Segments are used in list order: the first is reached directly, and each later one
        // through the one before it.
        TunnelSegment segment = new TunnelSegment(tunnel);
        tunnelSegments.add(segment);
    }

    /**
     * Add tunnel segments which are added directly to the current list.
     * 
     * @param tunnel the tunnel segment descriptions
     */
    public void addTunnel(Collection<String> tunnel) {
        for (String part : tunnel) {
            TunnelSegment segment = new TunnelSegment(part);
            tunnelSegments.add(segment);
        }
    }

    /**
     * Sets the connection URL to the given string.
     * 
     * @param url 
     */
    public void setConnectionURL(String url) {
        this.url = url;
    }

    /**
     * Adds a new {@link TunnelSegment tunnel segment} to the list
     * 
     * @param sgm tunnel segment, which has to be added
     */
    public void addTunnelSegment(TunnelSegment sgm) {
        tunnelSegments.add(sgm);
    }

    /**
     * Removes a {@link TunnelSegment tunnel segment} from the list
     * 
     * @param sgm tunnel segment, which has to be removed
     */
    public void removeTunnelSegment(TunnelSegment sgm) {
        tunnelSegments.remove(sgm);
    }

    /**
     * Establishes a SSH connection to the server and port contained in the
     * current URL.
     * 
     * @throws IllegalArgumentException If URL is malformed
     * @throws JSchException If user is not allowed to connect to the server
     */
    public void connectToURL() throws IllegalArgumentException, JSchException {
        ParseUtil util = new ParseUtil();
        // Gets login name, hostname and port of the VM from the URL
        util.parseURLElements(url);
        String user = util.getUser();
        String host = util.getHost();
        int port = util.getPort();
        String hostKeyAlias = null;

        /* Establishing tunnel only if there is at least one segment available. */
        if (tunnelSegments.size() > 0) {
            if (log.isLoggable(Level.INFO)) {
                log.log(Level.INFO, "{0} tunnel segments available. Establishing tunnel", tunnelSegments.size());
            }

            establishTunnel(host, port);
            hostKeyAlias = host;
            host = LOCALHOST;
            // May be -1 if createForwarding found no free local port.
            port = this.connectionPort;
        } else {
            // No tunnel -> direct connection between client and device.
            this.connectionPort = port;
        }

        // Establishing connection ...
        if (log.isLoggable(Level.INFO)) {
            log.log(Level.INFO, "Connecting to {0}@{1}:{2}", new Object[] {user, host, port});
        }
        // Uses connectionPort, which equals the local port in both branches.
        this.session = this.jsch.getSession(user, host, this.connectionPort);
        // Order matters: reInit clears old secrets, then setConnetingToUrl loads the stored ones
        // for this URL before setPassword reads them.
        this.userInfo.reInit();
        this.userInfo.setConnetingToUrl(url);
        this.userInfo.setType(0);
        if (hostKeyAlias != null) {
            this.session.setHostKeyAlias(hostKeyAlias);
        }
        this.session.setConfig("StrictHostKeyChecking", "ask");
        this.session.setUserInfo(userInfo);
        this.session.setPassword(userInfo.getPassword());
        this.session.connect(this.connectingTimeout);

        if (log.isLoggable(Level.INFO)) {
            log.log(Level.INFO, "{0}@{1}:{2} connected", new Object[] {user, host, port});
        }
        // The old value is null, so the event is always delivered, even on repeated connects.
        this.propChangeSupport.firePropertyChange(PROP_CONNECTED, null, this.session.isConnected());
    }

    /**
     * Establishes the {@link TunnelSegment tunnel segments} to the server and
     * forward the connection to the current connection.
     *
     * @param url the URL of the device the server is connected to
     * @throws JSchException
     */
    public void establishTunnel(String url) throws JSchException {
        // Also replaces this.url, so a later connectToURL targets this URL.
        synchronized (tunnelLock) {
            this.url = url;
            ParseUtil util = new ParseUtil();
            util.parseURLElements(url);
            establishTunnel(util.getHost(), util.getPort());
        }
    }

    /**
     * Establish the tunnel connection go through it to the remote device.
     * </p>
     * According to the used bastion servers the connection to the client and to
     * the remote device is redirected
     * 
     * @param remoteHost with or without JSCH specific extensions
     * @param remotePort 
     * @throws JSchException
     */
    protected void establishTunnel(String remoteHost, int remotePort) throws JSchException {
        // Precondition: at least one segment, or next() throws NoSuchElementException;
        // connectToURL checks this. Hops are shared through TunnelManager by user, host and port,
        // so concurrent connections reuse an open hop.
        TunnelManager mgr = TunnelManager.getInstance();
        Iterator<TunnelSegment> segments = this.tunnelSegments.iterator();
        // using first available
        TunnelSegment sgm = segments.next();
        TunnelSegment foundSgm;
        int assignedPort = -1;
        foundSgm = mgr.findTunnelSegment(sgm.getUser(), sgm.getHost(), sgm.getPort());
        if (foundSgm == null) {
            if (log.isLoggable(Level.INFO)) {
                log.info("Current tunnel segment does not exist, creating it");
                log.info("Tunnel segment info:");
                log.log(Level.INFO, "User {0} Host {1} Port {2}", new Object[] {sgm.getUser(), sgm.getHost(),
                            sgm.getPort()});
            }
            createInitialTunnelSegment(mgr, sgm, remoteHost, remotePort);
        } else {
            /*
             * Tunnel segment exists, which means:
             * - Use found tunnel segment as parent
             * - Check connectivity to the tunnel, if broken, recreate found
             *   tunnel segment
             */
            this.session = mgr.getSession(foundSgm);
            if (!this.session.isConnected()) {
                try {
                    this.session.connect();
                    if (log.isLoggable(Level.INFO)) {
                        log.info("Current tunnel segment exists. Segment info:");
                        log.log(Level.INFO, "User {0} Host {1} Port {2}", new Object[] {foundSgm.getUser(), foundSgm.getHost(),
                                    foundSgm.getPort()});
                    }
                    // The reconnected hop is used and counted like an open one.
                    this.lastSegment = foundSgm;
                    foundSgm.increaseUserCount();
                } catch (Exception ex) {
                    // Tunnel reconnect not successful -> rebuild segment
                    if (log.isLoggable(Level.INFO)) {
                        log.info("Current tunnel segment exists, but is corrupt. Segment info:");
                        log.log(Level.INFO, "User {0} Host {1} Port {2}", new Object[] {foundSgm.getUser(), foundSgm.getHost(),
                                    foundSgm.getPort()});
                        log.info("Recreate tunnel segment ...");
                    }
                    // The broken hop is dropped from the manager before a new one is registered
                    // under the same key.
                    TunnelManager.getInstance().removeTunnelSegment(foundSgm);
                    createInitialTunnelSegment(mgr, sgm, remoteHost, remotePort);
                }
            } else {
                if (log.isLoggable(Level.INFO)) {
                    log.info("Current tunnel segment exists. Segment info:");
                    log.log(Level.INFO, "User {0} Host {1} Port {2}", new Object[] {foundSgm.getUser(), foundSgm.getHost(), foundSgm.getPort()});
                }
                // Reusing an open hop counts this connection as one more user, so disconnect
                // releases it rather than closing it.
                this.lastSegment = foundSgm;
                foundSgm.increaseUserCount();
            }
            
            // With a single hop, the forwarding to the target is opened on that hop's session;
            // otherwise it is opened after the loop on the last hop's session.
            if (!segments.hasNext()) {
                this.connectionPort = createForwarding(remoteHost, remotePort);
            }
        }

        // No need, if only one segment provided
        if (segments.hasNext()) {
            while (segments.hasNext()) {
                sgm = segments.next();
                foundSgm = mgr.findTunnelSegment(sgm.getUser(), sgm.getHost(), sgm.getPort());
                if (foundSgm == null) {
                    createTunnelSegment(mgr, sgm, assignedPort);
                } else {
                     /* Tunnel segment exists, which means:
                    * - Use found tunnel segment as parent
                    * - Check connectivity to the tunnel, if broken, recreate found
                    *   tunnel segment
                    */
                    this.session = TunnelManager.getInstance().getSession(foundSgm);
                    if (!this.session.isConnected()) {
                        try {
                            this.session.connect();
                            // The reconnected hop is used and counted like an open one.
                            foundSgm.increaseUserCount();
                            this.lastSegment = foundSgm;
                        } catch (Exception ex) {
                            // Tunnel reconnect not successful -> rebuild segment
                            if (log.isLoggable(Level.INFO)) {
                                log.info("Current tunnel segment exists, but is corrupt. Segment info:");
                                log.log(Level.INFO, "User {0} Host {1} Port {2}", new Object[] {foundSgm.getUser(), foundSgm.getHost(),
                                            foundSgm.getPort()});
                                log.info("Recreate tunnel segment ...");
                            }
                            TunnelManager.getInstance().removeTunnelSegment(foundSgm);
                            createTunnelSegment(mgr, sgm, assignedPort);
                        }
                    } else {
                        foundSgm.increaseUserCount();
                        this.lastSegment = foundSgm;
                    }
                }
            }
            this.connectionPort = createForwarding(remoteHost, remotePort);
        }
    }

    /**
     * Creates the first (directly connected to the client) Tunnel segment.
     * 
     * @param mgr
     * @param sgm
     * @param remoteHost
     * @param remotePort
     * @throws JSchException 
     */
    private void createInitialTunnelSegment(TunnelManager mgr, TunnelSegment sgm, String remoteHost, int remotePort)
            throws JSchException {
        /* Establishing a new connection on the local host, 
        forward connection stream to remote host on remote port */
        this.session = this.jsch.getSession(sgm.getUser(), sgm.getHost(), sgm.getPort());
        this.session.setConfig("StrictHostKeyChecking", "ask");
        this.userInfo.reInit();
        // URL for tunnel is ssh segment with route to real server
        this.userInfo.setConnetingToUrl(String.format("%s@%s:%s", sgm.getUser(), sgm.getHost(), sgm.getPort()));
        this.userInfo.setType(2);
        this.session.setUserInfo(this.userInfo);
        this.session.setPassword(this.userInfo.getPassword());
        this.session.connect(this.connectingTimeout);
        this.lastSegment = sgm;
        sgm.increaseUserCount();
        sgm.setConnected(true);
        this.connectionPort = createForwarding(remoteHost, remotePort);
        sgm.setLocalPort(this.connectionPort);
        // Adding this tunnel segment to known ssh routes
        mgr.addTunnelSegment(sgm, this.session);
    }
    
    /**
     * Creates a new Tunnel Segment according to the provided segment.
     * 
     * @param mgr
     * @param sgm
     * @param assignedPort 
     */
    private void createTunnelSegment(TunnelManager mgr, TunnelSegment sgm, int assignedPort) throws JSchException {
        // Switches to the previous hop's session so the forwarding to this hop is opened through
        // it.
        if (this.lastSegment != null) {
            this.session = mgr.getSession(this.lastSegment);
            if (log.isLoggable(Level.INFO)) {
                log.info("Connecting current tunnel segment to previous tunnel segment");
            }
        }
        assignedPort = createForwarding(sgm.getHost(), sgm.getPort());
        sgm.setLocalPort(assignedPort);
        // Establish new connection
        this.session = this.jsch.getSession(sgm.getUser(), LOCALHOST, assignedPort);
        this.userInfo.reInit();
        // URL for tunnel is ssh segment with route to real server
        this.userInfo.setConnetingToUrl(String.format("%s@%s:%s", sgm.getUser(), sgm.getHost(), sgm.getPort()));
        this.userInfo.setType(2);
        this.session.setUserInfo(this.userInfo);
        this.session.setPassword(this.userInfo.getPassword());
        this.session.setHostKeyAlias(sgm.getHost());
        this.session.setConfig("StrictHostKeyChecking", "ask");
        if (log.isLoggable(Level.INFO)) {
            log.log(Level.INFO, "Connecting to {0}@localhost:{1}", new Object[] {sgm.getUser(), assignedPort});
        }
        this.session.connect(this.connectingTimeout);
        // The parent's count rises because the new hop routes through it.
        sgm.setParent(this.lastSegment);
        this.lastSegment.increaseUserCount();
        this.lastSegment = sgm;
        sgm.increaseUserCount();
        sgm.setConnected(true);
        // Registering this tunnel segments in manager
        mgr.addTunnelSegment(sgm, this.session);
    }

    /**
     * Creates a forwarding from the next free local port to the given host and
     * port.
     * 
     * @param host
     * @param port
     * @return the assigned port number, or '-1' if none was found in the valid
     * port range
     * @throws JSchException
     */
    private int createForwarding(String host, int port) throws JSchException {
        // The search starts at the manager's shared next port. If 10000 is busy and 10001 is free,
        // 10001 is returned and the next search starts at 10002. JSch reports the bound port,
        // which is returned.
        TunnelManager tMgr = TunnelManager.getInstance();
        int assignedPort = tMgr.getNextPort();

        while (true) {
            try {
                assignedPort = this.session.setPortForwardingL(assignedPort, host, port);
                tMgr.setNextPort(assignedPort + 1);
                if (log.isLoggable(Level.INFO)) {
                    log.log(Level.INFO, "Forwarded host {0}:{1} through local port {2}", new Object[] {host, port, assignedPort});
                }
                return assignedPort;
            } catch (JSchException ex) {
                String errorMessage = ex.getMessage();
                // Port conflicts are recognized only by message text; any other JSchException
                // propagates.
                if (errorMessage.matches(JSCH_PORT_IN_USE_MSG_1) || errorMessage.matches(JSCH_PORT_IN_USE_MSG_2)) {
                    assignedPort += 1;
                    tMgr.setNextPort(assignedPort);
                    if (log.isLoggable(Level.INFO)) {
                        log.log(Level.INFO, "Local port {0} is already in use, try next port {1}", new Object[] {assignedPort - 1,
                                    assignedPort});
                    }
                    // max port range reached, stop searching for free port
                    if (assignedPort >= MAX_PORT_RANGE) {
                        return -1;
                    }
                } else {
                    throw ex;
                }
            }

        }
    }

    /**
     * Closes the session, unless it belongs to a tunnel, and releases the last
     * tunnel segment in use.
     */
    public synchronized void disconnect() {
        // Releases the last hop through the manager. The session itself is closed only if the
        // manager does not hold it as a shared tunnel session, so hops used by others stay open.
        if (this.session != null && this.session.isConnected()) {
            try {
                TunnelManager manager = TunnelManager.getInstance();
                Session parentSession = manager.getSession(this.lastSegment);
                if (parentSession != null) {
                    manager.disconnect(this.lastSegment);
                }
                if (!manager.isTunnelSession(this.session)) {
                    this.session.disconnect();
                    if (log.isLoggable(Level.INFO)) {
                        log.log(Level.INFO, "Disconnected from {0}", String.format("%s@%s", this.session.getUserName(), this.session.getHost()));
                    }
                }
                // Fires the current state, which stays true when the session is a kept tunnel
                // session.
                this.propChangeSupport.firePropertyChange(PROP_CONNECTED, null, this.session.isConnected());
                
            } catch (Exception ex) {
                // Failures are logged and not rethrown.
                log.log(Level.SEVERE, "Runs into", ex);
            }
        } else {
            if (log.isLoggable(Level.INFO)) {
                log.info("Cannot disconnect, because session is not connected or null!");
            }
        }
    }

    /**
     * Get the ssh session for working with the connection.
     * 
     * @return the ssh session for working with the connection
     */
    public Session getSession() {
        return this.session;
    }

    /**
     * Get the local port, which points to the remote machine.
     * 
     * @return the local port, which points to the remote machine
     */
    public int getConnectionPort() {
        return this.connectionPort;
    }

    /**
     * Test if the connection is still alive.
     * 
     * @return <b>true</b> if the connection is still alive
     */
    public boolean isConnected() {
        // False before the first connect.
        return this.session != null ? this.session.isConnected() : false;
    }

    /**
     * Add a PropertyChangeListener to the listener list. The listener is
     * registered for all properties. The same listener object may be added more
     * than once, and will be called as many times as it is added. If
     * <code>listener</code> is null, no exception is thrown and no action is
     * taken.
     * 
     * @param listener The PropertyChangeListener to be added
     */
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        this.propChangeSupport.addPropertyChangeListener(listener);
    }

    /**
     * Remove a PropertyChangeListener from the listener list. This removes a
     * PropertyChangeListener that was registered for all properties. If
     * <code>listener</code> was added more than once to the same event source,
     * it will be notified one less time after being removed. If
     * <code>listener</code> is null, or was never added, no exception is thrown
     * and no action is taken.
     * 
     * @param listener The PropertyChangeListener to be removed
     */
    public void removePropertyChangeListener(PropertyChangeListener listener) {
        this.propChangeSupport.removePropertyChangeListener(listener);
    }

    /**
     * Get the default private keys for this application: the user's own key files id_rsa and
     * infomanAdmin_rsa in the folder of the known hosts file (~/.ssh), as far as they exist.
     * @return the default private keys for this application
     */
    public static List<InputStream> getDefaultPrivateKeys() {
        // Opens new streams on each call; a key file that the user does not have is left out.
        List<InputStream> ret = new ArrayList<InputStream>();
        for (String name : new String[] {"id_rsa", "infomanAdmin_rsa"}) {
            try {
                ret.add(new FileInputStream(new File(DEFAULT_KNOWN_HOSTS_FILE.getParentFile(), name)));
            } catch (FileNotFoundException ex) {
                // no such key, JSch asks for the password
            }
        }
        return ret;
    }
}

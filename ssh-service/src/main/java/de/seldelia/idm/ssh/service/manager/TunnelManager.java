package de.seldelia.idm.ssh.service.manager;

import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import de.seldelia.idm.ssh.service.TunnelSegment;

import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Keeps track of the currently open connections.
 * 
 */
public class TunnelManager {

    private final static Logger log = Logger.getLogger(TunnelManager.class.getName());
    /**
     * Maps each open tunnel segment to the JSch session that serves it.
     */
    private HashMap<TunnelSegment, Session> tunnels = new HashMap<TunnelSegment, Session>();
    private static volatile TunnelManager instance;
    /**
     * Static and shared by all callers. getNextPort never advances it, so callers move it with
     * setNextPort.
     */
    private static int nextPort = 2000;

    private TunnelManager() {
    }

    /**
     * Creates the single shared instance on first use.
     */
    public static TunnelManager getInstance() {
        if (instance == null) {
            synchronized (TunnelManager.class) {
                if (instance == null) {
                    instance = new TunnelManager();
                }
            }
        }

        return instance;
    }

    /** Search the HashMap for an entry containing the user, host and port.
     * 
     * @param user String of the user name.
     * @param host String of the host name.
     * @param port integer with the port for SSH connections defined.
     * @return Returns the found TunnelSegment or {@code null} if not found.
     */
    public TunnelSegment findTunnelSegment(String user, String host, int port) {

        // A linear scan that compares only user, host and port. If several segments match, HashMap
        // order decides which one is returned.
        Iterator<TunnelSegment> segments = tunnels.keySet().iterator();
        while (segments.hasNext()) {
            TunnelSegment s = segments.next();
            if (s.getUser().equals(user)
                    && s.getHost().equals(host)
                    && s.getPort() == port) {
                return s;
            }
        }

        return null;
    }

    /**
     * Returns null for a segment that is not registered.
     */
    public Session getSession(TunnelSegment segment) {
        return tunnels.get(segment);
    }

    /**
     * An equal segment that is already registered has its session replaced.
     */
    public void addTunnelSegment(TunnelSegment segment, Session session) {
        tunnels.put(segment, session);
    }

    public void removeTunnelSegment(TunnelSegment segment) {
        tunnels.remove(segment);
    }

    /** Disconnect the given segment. The method
     * also traverses the tunnel up to the origin and disconnects them too.
     * 
     * <strong>Important:</strong> This method assumes that only segments are
     * submitted, which are currently unused. Because of this the user count of
     * every segment that is encountered while traversing the tunnel is
     * decreased without any checks, except for the current tunnel is present
     * at all. This might result in a NullPointerException, if this condition
     * is violated.
     *
     * @param segment The tunnel segment to disconnect.
     */
    public void disconnect(TunnelSegment segment) {
        TunnelSegment parent;

        if (tunnels.containsKey(segment)) {
            try {
                do {
                    // The parent is read before this segment is released, because the loop
                    // continues upward through it.
                    parent = segment.getParent();
                    segment.decreaseUserCount();
                    if (log.isLoggable(Level.INFO)) {
                        log.log(Level.INFO, "Decreased user count for segment {0}", segment);
                    }
                    if (segment.getUserCount() <= 0) {
                        if (log.isLoggable(Level.INFO)) {
                            log.log(Level.INFO, "User count for segment reached 0 and will be disconnected, segment: {0}", segment);
                        }
                        Session currentSession = tunnels.get(segment);
                        currentSession.disconnect();
                        tunnels.remove(segment);
                        if (parent != null) {
                            log.info("Segment had parent. Forwarding to disconnected segment will be removed");
                            Session session = tunnels.get(parent);
                            // The parent must still be registered, or this throws
                            // NullPointerException.
                            session.delPortForwardingL(segment.getLocalPort());
                            // The parent loses one use here for the removed forwarding, and one
                            // more when the loop reaches it. Example: with parent 2 and child 1,
                            // the child hits 0 and the parent drops to 1 here, then to 0 and is
                            // disconnected.
                            parent.decreaseUserCount();
                        }
                    }
                    segment = parent;
                } while (segment != null);

                // reset the local port counter once no tunnel is open anymore
                if (tunnels.isEmpty()) {
                    // Local ports are handed out again from 2000 only after every tunnel is
                    // closed.
                    nextPort = 2000;
                }
            } catch (JSchException ex) {
                // A JSchException stops the walk, so ancestors further up keep their counts.
                log.log(Level.SEVERE, "runs into", ex);
            }
        } else if (log.isLoggable(Level.WARNING)) {
            // An unknown segment changes no state; it is only logged, and only when WARNING is
            // enabled.
            log.log(Level.WARNING, "Requested disconnect for tunnel segment, but segment was not found in {0}", this.getClass().getName());
            log.log(Level.WARNING, "User {0}", segment.getUser());
            log.log(Level.WARNING, "Host {0}", segment.getHost());
            log.log(Level.WARNING, "Port {0}", segment.getPort());
            log.log(Level.WARNING, "Assigned local port {0}", segment.getLocalPort());
        }
    }

    public int getNextPort() {
        return nextPort;
    }

    public void setNextPort(int port) {
        nextPort = port;
    }

    public boolean isTunnelSession(Session session) {
        // Compares by identity, not equals.
        for(Session tunnelSession : tunnels.values()) {
            if(session == tunnelSession)
                return true;
        }
        
        return false;
    }
}

/*
 * Watches a push connection on its own thread and asks the given PushConnectionImpl to reconnect
 * when nothing has arrived within the connection timeout. Pings, events and a CONNECTED status
 * change refresh one shared volatile timestamp, and run compares it with the clock once per check
 * interval. The error and missing-event callbacks reconnect on the caller's thread. While they do,
 * they raise an idling flag under a lock, so the loop waits instead of checking until they clear
 * the flag and notify. Callbacks do nothing before the thread is started or once it is stopped or
 * interrupted.
 */
package de.seldelia.idm.remote.server.efm4.impl.push;

import de.seldelia.idm.remote.server.communication.api.ClientWatchdog;
import de.seldelia.idm.remote.server.communication.api.CommunicationConstants;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class overwatches the connection between client and server. It will run into an own thread and periodically check,
 * if an event from server to client was received lately. If not - the connection between client and server is maybe shut
 * off and the client should try to reconnect.
 *
 */
public class ClientConnectionWatchdog extends Thread implements ClientWatchdog, PropertyChangeListener {

    private static final Logger log = Logger.getLogger(ClientConnectionWatchdog.class.getName());

    private static final long EXPECTED_PING_RECEIVE_TIME = 30l * 1000l; // 30s
    private static final long DEFAULT_CHECK_INTERVAL = 60l * 1000l; // 60s
    /**
     * Three expected ping periods, 30 s times 3 equals 90 s, so two consecutive missed pings are
     * tolerated.
     */
    private static final long DEFAULT_CONNECTION_TIMEOUT = EXPECTED_PING_RECEIVE_TIME * 3l; // 90s

    private final Object lock = new Object();

    private long checkInterval = DEFAULT_CHECK_INTERVAL;
    private long connectionTimeout = DEFAULT_CONNECTION_TIMEOUT;
    private volatile boolean shouldStop = false;
    private volatile boolean idling = false;
    /**
     * A value of -1 means nothing has been received yet, and checkConnection skips the timeout
     * test until the first event or CONNECTED status arrives.
     */
    private volatile long lastEventReceived = -1;
    private PushConnectionImpl pushConnection;

    /**
     * Instanciates a {@link ClientConnectionWatchdog} for the given {@link PushConnectionImpl}.
     *
     * @param pushConnection The given {@link PushConnectionImpl}.
     */
    public ClientConnectionWatchdog(PushConnectionImpl pushConnection) {
        super("ClientConnectionWatchdog");
        this.pushConnection = pushConnection;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {

        String propName = evt.getPropertyName();

        if ("DataStorageImpl.connectionStatus".equals(propName)) {

            // A null value or a name that is not a constant of the enum falls back to
            // NOT_CONNECTED. Only CONNECTED restarts the timing, measured from the moment of
            // connection.
            CommunicationConstants.ConnectionStatus connectionStatus = CommunicationConstants.ConnectionStatus.NOT_CONNECTED;
            Object newVal = evt.getNewValue();
            if (newVal != null) {
                try {
                    connectionStatus = CommunicationConstants.ConnectionStatus.valueOf(newVal.toString());
                } catch (Exception ex) {
                    connectionStatus = CommunicationConstants.ConnectionStatus.NOT_CONNECTED;
                }
            }
            if (CommunicationConstants.ConnectionStatus.CONNECTED.equals(connectionStatus)) {
                lastEventReceived = System.currentTimeMillis();
            }
        }
    }

    @Override
    public void onPingReceived(long timestamp) {

        // The same guard in each callback ignores calls made while the watchdog thread is not
        // running.
        if (shouldStop || !isAlive() || isInterrupted()) {
            return;
        }

        lastEventReceived = timestamp;
        pushConnection.getConnectionStatistics().addPingEvent();
    }

    @Override
    public void onEventReceived(long timestamp) {

        if (shouldStop || !isAlive() || isInterrupted()) {
            return;
        }

        lastEventReceived = timestamp;
    }

    @Override
    public void onConnectionError(Throwable ex) {

        if (shouldStop || !isAlive() || isInterrupted()) {
            return;
        }

        log.log(Level.WARNING, "Will reconnect, because connection runs into", ex);

        // The flag is raised before the blocking reconnect, so a loop that wakes meanwhile waits
        // rather than running checkConnection against the old timestamp and starting a second
        // reconnect.
        synchronized (lock) {
            idling = true;
        }

        log.info("Reconnect polling ...");

        pushConnection.reconnectPushConnection();

        log.info("Polling reconnected.");

        // Clearing the flag and calling notifyAll under the lock releases a run loop that is
        // blocked in wait.
        synchronized (lock) {
            idling = false;
            lock.notifyAll();
        }
    }

    @Override
    public void onMissingEvent() {

        if (shouldStop || !isAlive() || isInterrupted()) {
            return;
        }

        log.warning("Will reconnect, because of an missing event!");

        synchronized (lock) {
            idling = true;
        }

        log.info("Reconnect polling ...");

        pushConnection.reconnectPushConnection();

        log.info("Polling reconnected.");

        synchronized (lock) {
            idling = false;
            lock.notifyAll();
        }
    }

    @Override
    public void cancel(boolean force) {

        shouldStop = true;

        // When idling, the loop is already waiting for the reconnect to finish and will see
        // shouldStop afterwards. A forced cancel interrupts sleep or wait so the loop exits at
        // once.
        if (!idling) {
            synchronized (lock) {
                lock.notifyAll();
            }
        }

        if (force) {
            interrupt();
        }
    }

    /**
     * Sets the interval time for the checks the given watchdog for inactive connections.
     *
     * @param checkInterval Interval time for the watchdog.
     */
    public void setCheckInterval(long checkInterval) {
        this.checkInterval = checkInterval;
    }

    /**
     * Sets the time, until a connection should be declared as inactive, when no data was received since this time.
     *
     * @param connectionTimeout Time to declare a connection as inactive.
     */
    public void setConnectionTimeout(long connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    /**
     * Thread run method.
     */
    @Override
    public void run() {

        String method = getName() + ".run(): ";

        log.log(Level.INFO, "{0} started.", method);

        // The stop flag is cleared on entry, so only a cancel after the thread starts ends the
        // loop.
        shouldStop = false;

        while (!shouldStop) {

            try {

                // The loop sleeps first, so the first check runs one full interval after start.
                Thread.sleep(checkInterval);

                boolean idle;
                synchronized (lock) {
                    idle = idling;
                }

                if (!idle) {
                    checkConnection();

                } else {
                    synchronized (lock) {
                        // Waiting in a loop guards against spurious wakeups. After the reconnect,
                        // the loop returns to sleeping instead of checking immediately.
                        while (idling) {
                            lock.wait();
                        }
                    }
                }

            } catch (InterruptedException ie) {

                // The interrupt is logged and swallowed, and the loop then ends only if shouldStop
                // is set.
                log.log(Level.INFO, method + "Watchdog runs while sleeping or waiting into", ie);
            }
        }

        log.log(Level.INFO, "{0}was stopped.", method);
    }

    private void checkConnection() {

        String method = "checkConnection(): ";

        if (shouldStop || !isAlive() || isInterrupted()) {
            return;
        }

        long now = System.currentTimeMillis();
        // Example with the defaults: the last event was at 0 s. The check at 60 s passes because
        // 60 is not above 90, and the check at 120 s reconnects. Detection can therefore take up
        // to 150 s.
        if (lastEventReceived != -1 && (now - lastEventReceived) > connectionTimeout) {
            log.log(Level.WARNING, "{0}Connection inactive! Last Ping was {1}s ago! Perform reconnect ...", new Object[]{method, (now - lastEventReceived) / 1000l});

            pushConnection.reconnectPushConnection();

            log.info("Reconnect performed.");
        }
    }
}

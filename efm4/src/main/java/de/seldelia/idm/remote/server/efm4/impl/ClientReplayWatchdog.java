/*
 * Background thread that wakes every checkInterval and, unless a reconnect is running, compares
 * the time of the last ping or event with connectionTimeout. When that limit is exceeded it asks
 * RemoteMapAdapterImpl to reconnect replay polling. The reader side reports pings, events and
 * errors through the callbacks. The error and missing-event callbacks run the reconnect on the
 * caller's thread, while the idling flag, guarded by lock, makes the loop wait instead of
 * checking. cancel ends the loop after its current sleep or wait.
 */
package de.seldelia.idm.remote.server.efm4.impl;

import de.seldelia.idm.remote.server.communication.api.ClientWatchdog;
import de.seldelia.idm.remote.server.communication.api.ConnectionStatistics;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * @see ClientWatchdog, observes the server-connection, i.e. if there is a connection
 * error or a delay on the server-polling
 */
public class ClientReplayWatchdog extends Thread implements ClientWatchdog {

    private static final Logger log = Logger.getLogger(ClientReplayWatchdog.class.getName());
    private static final long EXPECTED_PING_RECEIVE_TIME = 30000L;
    private static final long DEFAULT_CHECK_INTERVAL = 1000L * 60; // 60sec
    /**
     * 3 × 30000 = 90000 ms. With a 60 s check interval, a silent connection is noticed between 90
     * and 150 s after the last ping or event.
     */
    private static final long DEFAULT_CONNECTION_TIMEOUT = EXPECTED_PING_RECEIVE_TIME * 3; // if nothing was received for this long time, it is considered as disconnect
    /**
     * Guards idling for the hand-over between the reconnecting callbacks and the waiting run loop.
     */
    private final Object lock = new Object();
    private long checkInterval = DEFAULT_CHECK_INTERVAL;
    private long connectionTimeout = DEFAULT_CONNECTION_TIMEOUT; // if nothing was received for this long time, it is considered as disconnect
    private volatile boolean shouldStop = false;
    private volatile boolean idling = false;
    /**
     * A value of -1 would turn the timeout check off, but the constructor sets the current time,
     * so the timeout first counts from construction.
     */
    private volatile long lastEventReceived = -1;
    private RemoteMapAdapterImpl remoteMapAdapter;
    private ConnectionStatistics connectionStatistics;

    public ClientReplayWatchdog(RemoteMapAdapterImpl remoteMapAdapter, ConnectionStatistics connectionStatistics) {
        super("ClientReplayWatchdog");

        this.remoteMapAdapter = remoteMapAdapter;
        this.connectionStatistics = connectionStatistics;
        this.lastEventReceived = System.currentTimeMillis();
    }

    /**
     * @see ClientWatchdog#onPingReceived(long)
     */
    public void onPingReceived(final long timestamp) {
        // The timestamp is compared with System.currentTimeMillis in checkConnection, so callers
        // must pass times from the same clock.
        lastEventReceived = timestamp;

        // update connection statistics
        if (connectionStatistics != null) {
            connectionStatistics.addPingEvent();
        }
    }

    /**
     * @see ClientWatchdog#onEventReceived(long)
     */
    public void onEventReceived(final long timestamp) {
        lastEventReceived = timestamp;
    }

    /**
     * @see ClientWatchdog#onConnectionError(Throwable)
     */
    public void onConnectionError(final Throwable ex) { // restart reader
        log.log(Level.WARNING, "Will reconnect, because connection runs into", ex);

        synchronized (lock) {
            // Set before reconnecting, so that run() waits instead of starting a second reconnect
            // of its own.
            idling = true;
        }

        log.info("Reconnect polling ...");
        remoteMapAdapter.reconnectReplayPolling(connectionStatistics);

        log.info("Polling reconnected.");
        synchronized (lock) {
            idling = false;
            // Wakes run() if it is waiting for idling to clear.
            lock.notifyAll();
        }
    }

    public void onMissingEvent() { // restart reader
        log.warning("Will reconnect, because of an missing event!");

        synchronized (lock) {
            idling = true;
        }

        log.info("Reconnect polling ...");
        remoteMapAdapter.reconnectReplayPolling(connectionStatistics);

        log.info("Polling reconnected.");
        synchronized (lock) {
            idling = false;
            lock.notifyAll();
        }
    }

    public void cancel(final boolean force) {
        shouldStop = true;

        // idling is read without the lock here. While a reconnect is running, the reconnect's own
        // notifyAll wakes run(), which then leaves at the loop test.
        if (!idling) {
            synchronized (lock) {
                lock.notifyAll();
            }
        }

        if (force) {
            // The interrupt breaks a sleep or wait. The catch only logs it, and the loop test then
            // ends the thread because shouldStop is set.
            interrupt();
        }
    }

    public void setCheckInterval(final long checkInterval) {
        // Takes effect from the next sleep onwards.
        this.checkInterval = checkInterval;
    }

    public void setConnectionTimeout(long connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    @Override
    public void run() {
        final String method = getName() + ".run(): ";
        log.log(Level.INFO, "{0} started.", method);

        shouldStop = false;
        while (!shouldStop) {
            try { // sleep
                Thread.sleep(checkInterval);

                final boolean isIdling;
                synchronized (lock) {
                    isIdling = idling; // if Reader is reconnecting, no missing polls or errors should be checked
                }

                if (!isIdling) {
                    this.checkConnection();
                } else {
                    synchronized (lock) {
                        // The while loop keeps waiting after spurious wakeups until a callback has
                        // cleared idling.
                        while (idling) {
                            lock.wait();
                        }
                    }
                }
            } catch (InterruptedException ie) {
                log.log(Level.INFO, method + "Watchdog runs while sleeping or waiting into", ie);
            }
        }

        log.log(Level.INFO, "{0}was stopped.", method);
    }

    private void checkConnection() {
        final String method = "checkConnection(): ";
        final long now = System.currentTimeMillis();

        // Example: last event at t, a check at t+95000 with the 90000 ms default gives a
        // reconnect. The reconnect runs on this thread, so no further checks happen until it
        // returns.
        if ((lastEventReceived != -1L) && (now - lastEventReceived > connectionTimeout)) { // connection considered lost
            log.log(Level.WARNING, "{0}Connection inactive! Last Ping was {1}s ago! Perform reconnect ...", new Object[]{method, (now - lastEventReceived) / 1000L});
            remoteMapAdapter.reconnectReplayPolling(connectionStatistics);
            log.info("Reconnect performed.");
        }
    }
}

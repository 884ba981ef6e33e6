/*
 * Watches a replay stream on its own thread: the reader's ping and event callbacks record when the
 * stream last showed life, and its error and missing-event callbacks make the map adapter
 * reconnect at once. Every check interval the thread wakes up and, unless such a reconnect is
 * running, reconnects when the last sign of life is older than the connection timeout. The idling
 * flag, guarded by lock, pauses these checks during a callback-driven reconnect, and notifyAll on
 * lock lets the thread go on afterwards. cancel ends the loop, and with force it also cuts a sleep
 * or wait short.
 */
package de.seldelia.idm.remote.server.efm4_6.impl;

import de.seldelia.idm.remote.server.communication.api.ClientWatchdog;
import de.seldelia.idm.remote.server.communication.api.ConnectionStatistics;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This watchdog reconnects the replay polling when no event was received
 * within the connection timeout or when the connection reports an error.
 */
public class ClientReplayWatchdog extends Thread implements ClientWatchdog {

    private static final Logger log = Logger.getLogger(ClientReplayWatchdog.class.getName());

    /**
     * The time in which an event is expected to arrive.
     */
    private static final long EXPECTED_PING_RECEIVE_TIME = 30000L; // ms
    /**
     * The check interval in which the watchdog checks the event connection.
     */
    private static final long DEFAULT_CHECK_INTERVAL = 2 * EXPECTED_PING_RECEIVE_TIME; // ms
    /**
     * After this time the connection is tried to reconnect.
     */
    private static final long DEFAULT_CONNECTION_TIMEOUT = 3 * EXPECTED_PING_RECEIVE_TIME; // ms

    /**
     * Guards idling and is the monitor the run thread waits on while a reconnect started by a
     * reader callback is in progress.
     */
    private final Object lock = new Object();
    
    
    /**
     * Defaults to 60000 ms and is read before each sleep, so a setter call takes effect from the
     * next pass of the loop.
     */
    private long checkInterval = DEFAULT_CHECK_INTERVAL;

    /**
     * Defaults to 90000 ms; with the 60000 ms interval a silent stream is noticed between 90 and
     * 150 s after its last ping, e.g. last ping at 10 s after start, checks at 60 s (gap 50) and
     * 120 s (gap 110 > 90) reconnect on the second check.
     */
    private long connectionTimeout = DEFAULT_CONNECTION_TIMEOUT;

    private volatile boolean shouldStop = false;

    private volatile boolean idling = false;

    /**
     * A value of -1 turns the timeout check off; the constructor replaces it with the creation
     * time, so the first timeout counts from construction.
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

    @Override
    public void onPingReceived(long timestamp) {
        // The timestamp is later compared with System.currentTimeMillis(), so callers must pass a
        // value on that clock.
        lastEventReceived = timestamp;
        if (connectionStatistics != null) {
            connectionStatistics.addPingEvent();
        }
    }

    @Override
    public void onEventReceived(long timestamp) {
        // Plain events also count as a sign of life but, unlike pings, are not added to the
        // statistics.
        lastEventReceived = timestamp;
    }

    @Override
    public void onConnectionError(Throwable ex) {
        log.log(Level.WARNING, "Will reconnect, because connection runs into", ex);
        // Idling is set before the blocking reconnect, so a run loop waking meanwhile waits on
        // lock instead of checking the stale timestamp and reconnecting a second time.
        synchronized (lock) {
            idling = true;
        }
        log.info("Reconnect polling ...");
        remoteMapAdapter.reconnectReplayPolling(connectionStatistics);
        log.info("Polling reconnected.");
        synchronized (lock) {
            idling = false;
            // Wakes the run thread if it is waiting in its idle branch; idling is cleared first so
            // its wait loop ends.
            lock.notifyAll();
        }
    }

    @Override
    public void onMissingEvent() {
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


    @Override
    public void cancel(boolean force) {
        // The flag is only read at the top of the loop, so without force the thread may sleep up
        // to one more check interval; interrupt() makes sleep or wait throw, the catch logs it and
        // the loop then sees the flag.
        shouldStop = true;
        if (!idling) {
            synchronized (lock) {
                lock.notifyAll();
            }
        }
        if (force) {
            interrupt();
        }
    }

    public void setCheckInterval(long checkInterval) {
        this.checkInterval = checkInterval;
    }

    public void setConnectionTimeout(long connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    @Override
    public void run() {
        String method = this.getName() + ".run(): ";
        log.log(Level.INFO, "{0} started.", method);
        // Resetting the flag here means a cancel issued before start() does not keep the loop from
        // running.
        shouldStop = false;
        while (!shouldStop) {
            try {
                // Sleeping comes first, so the first check happens one full interval after start.
                Thread.sleep(checkInterval);
                // if idling the remote connection/listener runs into an error or is reconnecting.
                boolean idle;
                synchronized (lock) {
                    idle = idling;
                }
                if (!idle) {
                    checkConnection();
                } else {
                    synchronized (lock) {
                        // Looping on the flag covers spurious wakeups; the reconnecting callback
                        // clears idling before it calls notifyAll.
                        while (idling) {
                            lock.wait();
                        }
                    }
                }
            } catch (InterruptedException ie) {
                // The interrupt is logged and swallowed; the loop goes on unless shouldStop is
                // set.
                log.log(Level.INFO, method + "Watchdog runs while sleeping or waiting into", ie);
            }
        }
        log.log(Level.INFO, "{0}was stopped.", method);
    }

    private void checkConnection() {
        String method = "checkConnection(): ";
        // A gap exactly equal to the timeout does not yet count; e.g. with 90000 ms a gap of 90001
        // ms triggers the reconnect.
        long now = System.currentTimeMillis();
        // Check for disconnected connnection
        if (lastEventReceived != -1 && (now - lastEventReceived) > connectionTimeout) {
            log.log(Level.WARNING, "{0}Connection inactive! Last Ping was {1}s ago! Perform reconnect ...",
                    new Object[]{method, (now - lastEventReceived) / 1000});
            // Runs on the watchdog thread itself; the adapter returns at once if another reconnect
            // is already running or no replay is active.
            remoteMapAdapter.reconnectReplayPolling(connectionStatistics);
            log.info("Reconnect performed.");
        }

    }

}

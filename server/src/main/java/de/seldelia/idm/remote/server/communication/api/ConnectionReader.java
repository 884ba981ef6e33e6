/*
 * Runs a dedicated thread that reads objects one by one from an ObjectInputStream and routes them.
 * Each delivered object first counts as a sign of life for the optional watchdog. Ping strings
 * then go to the watchdog, while positive Long server times and Map events go to the registered
 * ClientListeners. Events may arrive gzip-compressed inside byte arrays; the first one that cannot
 * be unpacked switches decompression off for this reader. The volatile running flag, cleared by
 * disconnect or when run ends, stops the loop and silences delivery and error reports.
 */
package de.seldelia.idm.remote.server.communication.api;

import de.seldelia.idm.remote.server.api.EFMServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;

public class ConnectionReader extends Thread {

    private static final Logger log = Logger.getLogger(ConnectionReader.class.getName());

    private final List<ClientListener> clientListeners = new ArrayList<>();

    /**
     * Only used for synchronizing access to {@link #clientListeners}.
     */
    private final Object clientListenersLock = new Object();

    private volatile boolean compression = true;

    /**
     * Read by the reader thread and written by disconnect, which may run on another thread.
     */
    private volatile boolean running = true;

    private EFMServer server;

    private ObjectInputStream objectInputStream;

    private ClientWatchdog clientWatchdog;

    public ConnectionReader(EFMServer server, ObjectInputStream ois,
            ClientWatchdog clientWatchdog) {

        super("ConnectionReader");

        this.server = server;
        this.objectInputStream = ois;
        this.clientWatchdog = clientWatchdog;

    }

    public void addClientListener(ClientListener clientListener) {

        synchronized (clientListenersLock) {

            clientListeners.add(clientListener);

        }

    }

    public void removeClientListener(ClientListener clientListener) {

        synchronized (clientListenersLock) {

            clientListeners.remove(clientListener);

        }

    }

    public boolean isRunning() {

        return running;

    }

    /**
     * Does not close the stream. A readObject that is already blocked keeps waiting, and whatever
     * it returns is then dropped by the running check in run.
     */
    public void disconnect() {

        running = false;
        synchronized (clientListenersLock) {
            clientListeners.clear();
        }

        log.info("ConnectionReader disconnected, will be deleted by garbage collector!");

    }

    @Override
    public void run() {

        String method = "run(): ";

        try {

            while (running) {

                try {

                    Object event;

                    event = objectInputStream.readObject();

                    if (compression) {

                        event = uncompressEvent(event);

                    }

                    if ((event != null) && running) {

                        forwardEvent(event);

                    }

                } catch (IOException ioe) {

                    // After disconnect, a read error is the expected end of the stream and is only
                    // logged. While running, it is reported to the watchdog and the loop goes on
                    // reading.
                    if (!running) {

                        log.log(Level.INFO, "{0}Connection closed", method);

                    } else {

                        log.log(Level.INFO, "{0}Error while reading from ObjectInputStream", method);

                        if (clientWatchdog != null) {

                            clientWatchdog.onConnectionError(ioe);

                        }

                    }

                } catch (ClassNotFoundException cnfe) {

                    // A class that cannot be resolved loses only that object; the loop continues.
                    log.log(Level.SEVERE, method + "runs into ClassNotFoundException:", cnfe);

                }

            }

        } catch (Throwable ex) {

            // Any other throwable ends the loop and the thread. The watchdog hears of it only if
            // no disconnect came first.
            log.log(Level.SEVERE, "Unexpected exception while reading from HTTP stream", ex);

            if (running && (clientWatchdog != null)) {

                clientWatchdog.onConnectionError(ex);

            }

        }

        running = false;

    }

    @Override
    protected void finalize() throws Throwable {

        log.log(Level.INFO, "{0} deleted by garbage collector!", this.toString());

        super.finalize();

    }

    private Object uncompressEvent(Object event) {

        try {

            // Treats the event as a byte array holding a gzip stream of one serialized object.
            // Anything else, a failed cast included, lands in the catch.
            ByteArrayInputStream arrayInputStream = new ByteArrayInputStream((byte[]) event);
            GZIPInputStream gZIPinputStream = new GZIPInputStream(arrayInputStream);
            ObjectInputStream ois = new ObjectInputStream(gZIPinputStream);
            // The inner stream gets ServletConnection.RESPONSE_FILTER as its object input filter,
            // which decides which classes may be deserialized from it.
            ois.setObjectInputFilter(ServletConnection.RESPONSE_FILTER);

            Object uncompressedEvent = ois.readObject();

            gZIPinputStream.close();
            ois.close();

            return uncompressedEvent;

        } catch (Throwable e) {

            log.log(Level.INFO,
                    "The received event seems to be uncompressed, deactivating compression and returning the original Object",
                    e);

            // This is permanent for this reader: later events are passed on without any attempt to
            // unpack them.
            compression = false;

            return event;

        }

    }

    private void forwardEvent(Object event) {

        String method = "forwardEvent(): ";

        try {

            long currentTime = System.currentTimeMillis();

            if (clientWatchdog != null) {

                clientWatchdog.onEventReceived(currentTime);

            }

            if (event instanceof String) {

                if (((String) event).equals("p")) {

                    log.log(Level.FINE, "{0}client received ping signal", method);

                    if (clientWatchdog != null) {

                        clientWatchdog.onPingReceived(currentTime);

                    }

                } else {

                    log.log(Level.SEVERE, "{0}client received unknown string object ''{1}''", new Object[] {method, event});

                }

            } else if (event instanceof Long) {

                long serverTime = (Long) event;

                if (serverTime > 0) {

                    log.log(Level.FINE, "{0}client received server timestamp for time sync", method);

                    synchronized (clientListenersLock) {

                        // The lock is held while the listeners run, so adding, removing or
                        // disconnecting from another thread waits until all of them have returned.
                        for (ClientListener cl : clientListeners) {

                            cl.onServerTime(serverTime);

                        }

                    }

                } else {

                    log.log(Level.SEVERE, "{0}client received Ping with server time ''{1}''", new Object[] {method, serverTime});

                }

            } else if (event instanceof Map) {

                synchronized (clientListenersLock) {

                    for (ClientListener cl : clientListeners) {

                        // Map events go to each listener as the same object. Events that are not a
                        // String, Long or Map are dropped without a log entry.
                        cl.onEvent((Map) event);

                    }

                }

            }

        } catch (Throwable e) {

            // A failing listener stops delivery of this event to the listeners after it. While
            // running, the error also goes to the watchdog as a connection error.
            log.log(Level.SEVERE, method + "Error while trying to handle and forward event!", e);

            if (running && (clientWatchdog != null)) {

                clientWatchdog.onConnectionError(e);

            }

        }

    }
    
}

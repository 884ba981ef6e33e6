/*
 * Reads objects from one ObjectInputStream on its own thread and passes them to a single
 * ClientListener, while a ClientWatchdog is told of activity, pings and read errors. run calls
 * readObject in a loop until disconnect clears running. While compression is on, each object is
 * first unpacked from GZIP; forwardEvent then sorts it: the string "p" is a ping, a positive Long
 * is a server time and a Map is an event. The first object that cannot be cast to byte[] switches
 * compression off for the rest of the stream. The watchdog may be null; the listener is used
 * without a check.
 */
package de.seldelia.idm.remote.server.efm4.impl;

import de.seldelia.idm.remote.server.communication.api.ClientListener;
import de.seldelia.idm.remote.server.communication.api.ClientWatchdog;
import de.seldelia.idm.remote.server.communication.api.ServletConnection;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;

public class ReplayConnectionReader extends Thread {

    private static final Logger log = Logger.getLogger(ReplayConnectionReader.class.getName());
    /**
     * Cleared by uncompressEvent on the first object that is not a byte[]; nothing in this class
     * sets it back to true.
     */
    private volatile boolean compression = true;
    /**
     * Read on the reader thread and written by disconnect from any thread, hence volatile; it ends
     * the loop and stops forwarding and watchdog error reports.
     */
    private volatile boolean running = true;
    private final ClientListener clientListener;
    private final ObjectInputStream objectInputStream;
    private final ClientWatchdog clientWatchdog;

    public ReplayConnectionReader(ObjectInputStream ois, ClientWatchdog clientWatchdog, ClientListener clientListener) {
        super("ReplayConnectionReader");

        this.objectInputStream = ois;
        this.clientWatchdog = clientWatchdog;
        this.clientListener = clientListener;
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Only clears the flag and does not close the stream. A thread blocked in readObject leaves
     * the loop once the stream yields an object or fails, and an IOException after this point is
     * logged as a closed connection, not reported.
     */
    public void disconnect() {
        this.running = false;
        log.info("ReplayConnectionReader disconnected, will be deleted by garbage collector!");
    }

    @Override
    public void run() {
        final String method = "run(): ";

        try {
            while (running) {
                try {
                    Object event = objectInputStream.readObject();
                    if (compression) {
                        event = uncompressEvent(event);
                    }
                    // A null comes from a compressed event that could not be read. Checking
                    // running again keeps an object read after disconnect from reaching the
                    // listener.
                    if ((event != null) && (running)) { // make sure, there's really something
                        forwardEvent(event);
                    }
                } catch (IOException ioe) {
                    // An IOException does not end the loop: while running it goes to the watchdog
                    // and the next readObject is tried, so the thread stops only once disconnect
                    // is called.
                    if (!running) {
                        log.log(Level.INFO, "{0}Connection closed", method); // connection was disconnected
                    } else {
                        log.log(Level.INFO, "{0}Error while reading from ObjectInputStream", method);
                        if (clientWatchdog != null) {
                            clientWatchdog.onConnectionError(ioe);
                        }
                    }
                } catch (ClassNotFoundException cnfe) {
                    log.log(Level.SEVERE, method + "runs into ClassNotFoundException:", cnfe);
                }
            }
        } catch (Throwable ex) {
            // Any other throwable, such as a RuntimeException from readObject, ends the loop; the
            // watchdog hears of it only if disconnect has not been called.
            log.log(Level.SEVERE, "Unexpected exception while reading from HTTP stream", ex);
            if (running && (clientWatchdog != null)) {
                clientWatchdog.onConnectionError(ex);
            }
        }

        // Set on every way out of run, so isRunning reports false once the thread has finished.
        running = false;
    }

    @Override
    protected void finalize() throws Throwable {
        log.log(Level.INFO, "{0} deleted by garbage collector!", this.toString());
        super.finalize();
    }

    /**
     * Expects a compressed event to be a byte[] holding a GZIP stream of one serialized object.
     * Example: a plain "p" fails the cast to byte[], switches compression off and is returned
     * unchanged. A byte[] with a broken GZIP header returns null and leaves compression on. Once
     * compression is off, later byte[] objects reach forwardEvent as they are and match none of
     * its branches.
     */
    private Object uncompressEvent(Object event) {
        try {
            final ByteArrayInputStream arrayInputStream = new ByteArrayInputStream((byte[]) event);
            final GZIPInputStream gZIPinputStream = new GZIPInputStream(arrayInputStream);
            final ObjectInputStream ois = new ObjectInputStream(gZIPinputStream);
            // The unpacked object must pass ServletConnection.RESPONSE_FILTER; a rejection throws,
            // and because the event is a byte[] it is dropped.
            ois.setObjectInputFilter(ServletConnection.RESPONSE_FILTER);
            final Object uncompressedEvent = ois.readObject();

            gZIPinputStream.close();
            ois.close();

            return uncompressedEvent;
        } catch (Throwable e) {
            if (event instanceof byte[]) { // a compressed event that cannot be read: dropped, compression stays on
                log.log(Level.WARNING, "Could not uncompress the received event, dropping it", e);
                return null;
            }
            log.log(Level.INFO, "The received event seems to be uncompressed, deactivating compression and returning the original Object", e);
            compression = false;
            return event;
        }
    }

    @SuppressWarnings("unchecked")
    private void forwardEvent(Object event) {
        final String method = "forwardEvent(): ";
        try {
            // One timestamp serves both watchdog calls, so a ping reports the same time to
            // onEventReceived and onPingReceived.
            final long currentTime = System.currentTimeMillis();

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
                    log.log(Level.SEVERE, "{0}client received unknown string object ''{1}''", new Object[]{method, event});
                }
            } else if (event instanceof Long) {
                final long serverTime = (Long) event;
                // A Long of zero or less is logged and not passed on.
                if (serverTime > 0L) {
                    log.log(Level.FINE, "{0}client received server timestamp for time sync", method);
                    clientListener.onServerTime(serverTime);
                } else {
                    log.log(Level.SEVERE, "{0}client received Ping with server time ''{1}''", new Object[]{method, serverTime});
                }
            } else if (event instanceof Map) {
                // Map events go to the listener as they are; event numbers are not checked here.
                final Map eventMap = (Map) event;
                clientListener.onEvent(eventMap);
            }
        } catch (Throwable e) {
            // A throwable from the listener or the watchdog is logged and, while running, reported
            // as a connection error; the loop in run goes on with the next object.
            log.log(Level.SEVERE, method + "Error while trying to handle and forward event!", e);
            if (running && (clientWatchdog != null)) {
                clientWatchdog.onConnectionError(e);
            }
        }
    }
}

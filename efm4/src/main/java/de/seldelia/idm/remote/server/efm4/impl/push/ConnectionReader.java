/*
 * Reads the objects the server pushes from one ObjectInputStream on its own thread and hands them
 * to every registered ClientListener, while a ClientWatchdog is told of activity, pings, read
 * errors and lost events. run calls readObject until disconnect clears running. While compression
 * is on, each object is unpacked from GZIP; forwardEvent then sorts it into a ping (the string
 * "p"), a server time (a positive Long) or a Map event. Map events with an EventNumber are checked
 * against lastEventNumber and missingEvents. A number missing for over 20 s leads to
 * onMissingEvent once the PushConnectionImpl's last successful connection is over 60 s old.
 */
package de.seldelia.idm.remote.server.efm4.impl.push;

import de.seldelia.idm.remote.server.communication.api.ClientListener;
import de.seldelia.idm.remote.server.communication.api.ClientWatchdog;
import de.seldelia.idm.remote.server.communication.api.ServletConnection;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;

/**
 * This class is responsible for the push connection from server to client. It will listen for events fired by the
 * server and forwards them to every registered {@link ClientListener} implementation.
 *
 */
public class ConnectionReader extends Thread {

    private static final Logger log = Logger.getLogger(ConnectionReader.class.getName());

    /**
     * The last successful connection of pushConnection must be older than this before a lost event
     * leads to onMissingEvent.
     */
    private static final long MISSING_EVENT_RECONNECT_WAIT_TIME = 60l * 1000l; // 60s
    /**
     * How long a skipped event number may stay in missingEvents before it counts as lost.
     */
    private static final long MISSING_EVENT_RECEIVE_WAIT_TIME = 20l * 1000l; // 20s

    /**
     * Every delivery loops over a copy taken under clientListenersLock. Listeners can therefore be
     * added or removed from other threads, or from inside a callback, while events are delivered.
     */
    private final List<ClientListener> clientListeners = new ArrayList<ClientListener>();
    private final Object clientListenersLock = new Object();
    private final Object missingEventsLock = new Object();
    /**
     * Maps a skipped event number to the System.currentTimeMillis() at which its absence was
     * noticed; guarded by missingEventsLock.
     */
    private final Map<Integer, Long> missingEvents = new HashMap<Integer, Long>();
    /**
     * Highest EventNumber seen so far, 0 before the first; only the reader thread reads or writes
     * it.
     */
    private int lastEventNumber = 0;
    private volatile boolean compression = true;
    private volatile boolean running = true;
    /**
     * Read only once a lost event has been found, to learn when the connection was last made. A
     * reader built with null works as long as no number stays missing for 20 s.
     */
    private PushConnectionImpl pushConnection;
    private ObjectInputStream objectInputStream;
    private ClientWatchdog clientWatchdog;

    /**
     * Instanciates the {@link ConnectionReader}.
     *
     * @param ois This {@link ObjectInputStream} will be used to communicate with the server.
     */
    public ConnectionReader(PushConnectionImpl pushConnection, ObjectInputStream ois, ClientWatchdog clientWatchdog) {
        super("ConnectionReader");
        this.pushConnection = pushConnection;
        objectInputStream = ois;
        this.clientWatchdog = clientWatchdog;
    }

    /**
     * Adds a listener implementation of type {@link ClientListener}.
     *
     * @param clientListener This {@link ClientListener} will get informed on events.
     */
    public void addClientListener(ClientListener clientListener) {
        synchronized (clientListenersLock) {
            clientListeners.add(clientListener);
        }
    }

    /**
     * Removes a listener implementation of type {@link ClientListener}.
     *
     * @param clientListener This {@link ClientListener} will no longer get informed on events.
     */
    public void removeClientListener(ClientListener clientListener) {
        synchronized (clientListenersLock) {
            clientListeners.remove(clientListener);
        }
    }

    /**
     * Returns the information, if the reader is running. A connection is present, but unused if reader is not running.
     *
     * @return Returns the running state.
     */
    public boolean isRunning() {
        return running;
    }

    /**
     * Stops the reader and disconnect from server.
     */
    public void disconnect() {

        // A delivery that has already copied the listener list may still reach the listeners
        // cleared here. The stream is not closed, so a blocked readObject returns only when the
        // stream yields an object or fails.
        running = false;

        synchronized (clientListenersLock) {
            clientListeners.clear();
        }

        log.info("ConnectionReader disconnected, will be deleted by garbage collector!");
    }

    /**
     * Run method of the thread. It will read endless from the ObjectInputStream to get events from server. Forwards
     * these events to all registered {@link ClientListener} implementations.
     */
    @Override
    public void run() {

        String method = "run(): ";

        try {

            while (running) {

                try {

                    Object event = objectInputStream.readObject();

                    // Unpack compressed events; once an event is no compressed one,
                    // compression is switched off for all further events.
                    if (compression) {
                        // A plain first object, such as "p", comes back unchanged and switches
                        // compression off. A compressed event that cannot be read comes back as
                        // null and is skipped below.
                        event = uncompressEvent(event);
                    }

                    // Rechecking running keeps an object read after disconnect from reaching
                    // listeners.
                    if (event == null || !running) {
                        continue;
                    }

                    forwardEvent(event);

                } catch (IOException ioe) {
                    // An IOException does not end the loop. While running it goes to the watchdog,
                    // and the thread stops only once disconnect is called. With no watchdog it is
                    // neither logged nor reported, and readObject is simply tried again.
                    if (!running) {
                        log.log(Level.INFO, "{0}Connection closed", method);
                        continue;
                    }
                    if (clientWatchdog != null) {
                        log.log(Level.INFO, "{0}Error while reading from ObjectInputStream", method);
                        clientWatchdog.onConnectionError(ioe);
                    }

                } catch (ClassNotFoundException cnfe) {
                    log.log(Level.SEVERE, method + "runs into ClassNotFoundException:", cnfe);
                }
            }

        } catch (Throwable ex) {

            // Any other throwable ends the loop; the watchdog hears of it only while still
            // running.
            log.log(Level.SEVERE, "Unexpected exception while reading from HTTP stream", ex);

            if (running && clientWatchdog != null) {
                clientWatchdog.onConnectionError(ex);
            }
        }

        // Set on every way out of run, so isRunning reports false once the thread has finished.
        running = false;
    }

    @Override
    protected void finalize() throws Throwable {

        log.log(Level.INFO, "{0} deleted by garbage collector!", toString());

        super.finalize();
    }

    /**
     * Expects a byte[] holding a GZIP stream of one serialized object. A non-byte[] fails the
     * cast, switches compression off and is returned as it is. A byte[] that cannot be unpacked
     * returns null with compression left on. After the switch, byte[] objects reach forwardEvent
     * as they are and no listener gets them.
     */
    private Object uncompressEvent(Object event) {
        try {
            ByteArrayInputStream arrayInputStream = new ByteArrayInputStream((byte[]) event);
            GZIPInputStream gZIPinputStream = new GZIPInputStream(arrayInputStream);
            ObjectInputStream ois = new ObjectInputStream(gZIPinputStream);
            // The unpacked object must pass ServletConnection.RESPONSE_FILTER; a rejection throws,
            // and the byte[] event is dropped.
            ois.setObjectInputFilter(ServletConnection.RESPONSE_FILTER);
            Object uncompressedEvent = ois.readObject();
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

    private void forwardEvent(Object event) {

        String method = "forwardEvent(): ";

        try {

            // One timestamp serves both watchdog calls, so a ping reports the same time to
            // onEventReceived and onPingReceived.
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
                    log.log(Level.SEVERE, "{0}client received unknown string object ''{1}''", new Object[]{method, event});
                }

                // Strings and Longs return here, so only Maps and other objects reach the
                // missing-event check at the end.
                return;
            }

            if (event instanceof Long) {

                long serverTime = (Long) event;
                // A Long of zero or less is logged and goes to no listener.
                if (serverTime > 0) {
                    log.log(Level.FINE, "{0}client received server timestamp for time sync", method);

                    // Callbacks run outside the lock, on the copy.
                    List<ClientListener> clientListenersCopy;
                    synchronized (clientListenersLock) {
                        clientListenersCopy = new ArrayList<ClientListener>(clientListeners);
                    }

                    for (ClientListener cl : clientListenersCopy) {
                        cl.onServerTime(serverTime);
                    }

                } else {
                    log.log(Level.SEVERE, "{0}client received Ping with server time ''{1}''", new Object[]{method, serverTime});
                }

                return;
            }

            if (event instanceof Map) {
                Map eventMap = (Map) event;

                // EventNumber must be an Integer; any other type throws a ClassCastException,
                // which is caught at the end and reported as a connection error.
                if (eventMap.containsKey("EventNumber")) {

                    // Event numbers reveal missed or out-of-order events. Skipped numbers are recorded as missing
                    // and removed again when they arrive late; if one stays missing for too long, a reconnect
                    // is triggered below.
                    Integer eventNumber = (Integer) eventMap.get("EventNumber");
                    log.log(Level.FINE, "Current event number: {0}", eventNumber);
                    // Example with lastEventNumber 1: number 2 passes this check. Number 4 gives a
                    // range of 3 and records 2 and 3 as missing (i = 1 and 2). A late 3 is then
                    // found in the map and removed. A repeated or lower number not in the map
                    // gives a range of zero or less and records nothing. Every numbered event is
                    // still forwarded.
                    if ((eventNumber - 1) != lastEventNumber) {
                        synchronized (missingEventsLock) {
                            if (missingEvents.containsKey(eventNumber)) {
                                log.log(Level.INFO, "{0}Received missing event number ''{1}''. Removing it from list of missing events.", new Object[]{method, eventNumber});
                                missingEvents.remove(eventNumber);

                            } else {
                                int missingEventNumberRange = eventNumber - lastEventNumber;
                                for (int i = 1; i < missingEventNumberRange; i++) {
                                    int missingEventNumber = lastEventNumber + i;
                                    log.log(Level.SEVERE, "{0}Missing event number: ''{1}''. Last event number was ''{2}'', but current event''s number is ''{3}''! Remember event number and wait {4}s for receiving it ...", new Object[]{method, missingEventNumber, lastEventNumber, eventNumber, MISSING_EVENT_RECEIVE_WAIT_TIME / 1000l});
                                    missingEvents.put(missingEventNumber, System.currentTimeMillis());
                                }
                            }
                        }
                    }

                    // Only raised, so a late event (3 after 4) leaves the mark at 4 and cannot
                    // make 4 look missing again.
                    if (eventNumber > lastEventNumber) {
                        lastEventNumber = eventNumber;
                    }

                } else if (lastEventNumber > 0) {
                    // Event numbers were received before, but this event has none.
                    log.log(Level.WARNING, "Received an event without any event number information: {0}", event);
                }

                List<ClientListener> clientListenersCopy;
                synchronized (clientListenersLock) {
                    clientListenersCopy = new ArrayList<ClientListener>(clientListeners);
                }

                for (ClientListener cl : clientListenersCopy) {
                    cl.onEvent(eventMap);
                }
            }

            // Runs after every object that is not a String or Long, so a lost number is noticed
            // only when some later such event arrives.
            synchronized (missingEventsLock) {
                if (!missingEvents.isEmpty()) {

                    boolean reconnect = false;
                    Iterator<Integer> ite = missingEvents.keySet().iterator();
                    while (ite.hasNext()) {
                        int eventNumber = ite.next();
                        long time = missingEvents.get(eventNumber);
                        // One overdue entry is enough: a number noted at time t and still absent
                        // at t + 20001 ms sets reconnect.
                        if ((System.currentTimeMillis() - time) > MISSING_EVENT_RECEIVE_WAIT_TIME) {
                            reconnect = true;
                            break;
                        }
                    }

                    if (reconnect) {

                        // If the connection was made 60 s ago or less, the entries stay and are
                        // checked again with the next event.
                        long timeSinceLastConnect = System.currentTimeMillis() - pushConnection.getLastSuccessfulConnectionTimestamp();

                        if (timeSinceLastConnect > MISSING_EVENT_RECONNECT_WAIT_TIME) {

                            // Cleared before calling the watchdog, so the same gaps do not trigger
                            // another call; numbers still outstanding are forgotten.
                            missingEvents.clear();

                            log.log(Level.INFO, "{0}Cutting connection because of missing event(s) some time ago ...", method);

                            if (running && clientWatchdog != null) {
                                clientWatchdog.onMissingEvent();
                            }

                            log.log(Level.INFO, "{0}Connection cutted. MapObserver will reconnect ...", method);
                        }
                    }
                }
            }

        } catch (Throwable e) {

            // A throwable from a listener, the watchdog or the number cast is logged and, while
            // running, reported as a connection error; run goes on reading.
            log.log(Level.SEVERE, method + "Error while trying to handle and forward event!", e);

            if (running && clientWatchdog != null) {
                clientWatchdog.onConnectionError(e);
            }
        }
    }
}

package de.seldelia.idm.remote.server.communication.api;

import java.util.Map;

public interface ClientListener {

    /**
     * Called whenever an event is received by the client.
     *
     * @param event
     *            name=value properties of the event
     */
    public void onEvent(Map event);

    /**
     * Called whenever a server timestamp is received by the client.
     *
     * @param serverMillis
     *            milliseconds returned by the server
     */
    public void onServerTime(long serverMillis);
}

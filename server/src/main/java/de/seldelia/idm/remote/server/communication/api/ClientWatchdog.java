/*
 * Callbacks a watchdog receives for events, pings, connection errors and missed events, plus start
 * and cancel control.
 */
package de.seldelia.idm.remote.server.communication.api;

public interface ClientWatchdog {

    public void onEventReceived(long clientMillis);

    public void onPingReceived(long clientMillis);

    public void onConnectionError(Throwable t);

    public void onMissingEvent();

    public void start();

    public void cancel(boolean mayInterruptIfRunning);

}

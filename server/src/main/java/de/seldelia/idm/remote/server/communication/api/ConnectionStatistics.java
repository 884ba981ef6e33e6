/*
 * Holds a set of event and reconnect counters plus the server's reported version strings, and
 * publishes every change as a property change event named by the PROP_ constants. Callers bump a
 * counter with its add method, read it with its getter, and replace the version strings with the
 * setters. resetUser zeroes only the counters, while reset also clears the versions, and both
 * announce each cleared value. Listeners are called synchronously on the thread that made the
 * change.
 */
package de.seldelia.idm.remote.server.communication.api;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.logging.Logger;

public class ConnectionStatistics {

    /**
     * Property names carried by the events; each equals the name of the field it reports on, so
     * listeners should compare against these constants.
     */
    public static final String PROP_SERVER_VERSION = "serverVersion";

    public static final String PROP_SERVER_JAVA_VERSION = "serverJavaVersion";

    public static final String PROP_PING_EVENTS = "statPingEvents";

    public static final String PROP_SERVER_MESSAGE_EVENTS = "statServerMessageEvents";

    public static final String PROP_ALL_UNITS_EVENTS = "statAllUnitsEvents";

    public static final String PROP_SINGLE_UNIT_EVENTS = "statSingleUnitEvents";

    public static final String PROP_ALL_STANDS_EVENTS = "statAllStandsEvents";

    public static final String PROP_SINGLE_STAND_EVENTS = "statSingleStandEvents";

    public static final String PROP_GENERAL_ERROR_EVENTS = "statGeneralErrorEvents";

    public static final String PROP_INFOMAN_MESSAGE_EVENTS = "statInfomanMessageEvents";

    public static final String PROP_INFOMAN_ALERT_EVENTS = "statInfomanAlertEvents";

    public static final String PROP_SERVER_RECONNECTS = "serverReconnects";

    public static final String PROP_SUCCESSFUL_SERVER_RECONNECTS = "successfulServerReconnects";

    public static final String PROP_WATCHDOG_EVENTS = "watchdogEvents";

    private static final Logger log = Logger.getLogger(ConnectionStatistics.class.getName());

    /**
     * Listener registry; every event it fires names this object as its source.
     */
    private final PropertyChangeSupport pcs = new java.beans.PropertyChangeSupport(this);

    /**
     * Null until setServerVersion runs and again after reset.
     */
    private volatile String serverVersion = null;

    private volatile String serverJavaVersion = null;

    /**
     * Counters change only through the add methods, resetUser and reset; volatile makes each
     * getter see the latest written value.
     */
    private volatile long statAllUnitsEvents = 0;

    private volatile long statSingleUnitEvents = 0;

    private volatile long statAllStandsEvents = 0;

    private volatile long statSingleStandEvents = 0;

    private volatile long statPingEvents = 0;

    private volatile long statServerMessageEvents = 0;

    private volatile long statGeneralErrorEvents = 0;

    private volatile long statInfomanMessageEvents = 0;

    private volatile long statInfomanAlertEvents = 0;

    private volatile long serverReconnects = 0;

    private volatile long successfulServerReconnects = 0;

    private volatile long watchdogEvents = 0L;

    public ConnectionStatistics() {

    }

    /**
     * The listener receives changes to every property; registering the same listener twice makes
     * it receive each event twice.
     */
    public void addPropertyChangeListener(PropertyChangeListener listener) {

        pcs.addPropertyChangeListener(listener);

    }

    /**
     * Removes one registration of the listener; null or unregistered listeners are ignored.
     */
    public void removePropertyChangeListener(PropertyChangeListener listener) {

        pcs.removePropertyChangeListener(listener);

    }

    /**
     * The old value is captured before the increment so the event carries both; old and new always
     * differ, so the event always fires. For example a count of 4 becomes 5 and listeners get old
     * 4, new 5.
     */
    public void addPingEvent() {

        long oldValue = statPingEvents;
        statPingEvents++;

        pcs.firePropertyChange(PROP_PING_EVENTS, oldValue, statPingEvents);

    }

    public void addServerMessageEvent() {

        long oldValue = statServerMessageEvents;
        statServerMessageEvents++;

        pcs.firePropertyChange(PROP_SERVER_MESSAGE_EVENTS, oldValue, statServerMessageEvents);

    }

    /**
     * Same capture, increment and fire pattern as addPingEvent, as are all the add methods below.
     */
    public void addAllUnitsEvent() {

        long oldValue = statAllUnitsEvents;
        statAllUnitsEvents++;

        pcs.firePropertyChange(PROP_ALL_UNITS_EVENTS, oldValue, statAllUnitsEvents);

    }

    public void addSingleUnitEvent() {

        long oldValue = statSingleUnitEvents;
        statSingleUnitEvents++;

        pcs.firePropertyChange(PROP_SINGLE_UNIT_EVENTS, oldValue, statSingleUnitEvents);

    }

    public void addAllStandsEvent() {

        long oldValue = statAllStandsEvents;
        statAllStandsEvents++;

        pcs.firePropertyChange(PROP_ALL_STANDS_EVENTS, oldValue, statAllStandsEvents);

    }

    public void addSingleStandEvent() {

        long oldValue = statSingleStandEvents;
        statSingleStandEvents++;

        pcs.firePropertyChange(PROP_SINGLE_STAND_EVENTS, oldValue, statSingleStandEvents);

    }

    public void addGeneralErrorEvent() {

        long oldValue = statGeneralErrorEvents;
        statGeneralErrorEvents++;

        pcs.firePropertyChange(PROP_GENERAL_ERROR_EVENTS, oldValue, statGeneralErrorEvents);

    }

    public void addInfomanMessageEvent() {

        long oldValue = statInfomanMessageEvents;
        statInfomanMessageEvents++;

        pcs.firePropertyChange(PROP_INFOMAN_MESSAGE_EVENTS, oldValue, statInfomanMessageEvents);

    }

    public void addInfomanAlertEvent() {

        long oldValue = statInfomanAlertEvents;
        statInfomanAlertEvents++;

        pcs.firePropertyChange(PROP_INFOMAN_ALERT_EVENTS, oldValue, statInfomanAlertEvents);

    }

    public void addServerReconnect() {

        long oldValue = serverReconnects;
        serverReconnects++;

        pcs.firePropertyChange(PROP_SERVER_RECONNECTS, oldValue, serverReconnects);

    }

    public void addSuccessfulServerReconnect() {

        long oldValue = successfulServerReconnects;
        successfulServerReconnects++;

        pcs.firePropertyChange(PROP_SUCCESSFUL_SERVER_RECONNECTS, oldValue, successfulServerReconnects);

    }

    public void addWatchdogEvent() {

        long oldValue = watchdogEvents;
        watchdogEvents++;

        pcs.firePropertyChange(PROP_WATCHDOG_EVENTS, oldValue, watchdogEvents);

    }

    /**
     * Each getter is a plain volatile read and fires no event, so polling has no effect on
     * listeners.
     */
    public long getPingEvents() {

        return statPingEvents;

    }

    public long getServerMessageEvents() {

        return statServerMessageEvents;

    }

    public long getAllUnitsEvents() {

        return statAllUnitsEvents;

    }

    public long getSingleUnitEvents() {

        return statSingleUnitEvents;

    }

    public long getAllStandsEvents() {

        return statAllStandsEvents;

    }

    /**
     * Null before any version is set and after reset.
     */
    public String getServerJavaVersion() {

        return serverJavaVersion;

    }

    public String getServerVersion() {

        return serverVersion;

    }

    public long getSingleStandEvents() {

        return statSingleStandEvents;

    }

    public long getGeneralErrorEvents() {

        return statGeneralErrorEvents;

    }

    public long getInfomanMessageEvents() {

        return statInfomanMessageEvents;

    }

    public long getInfomanAlertEvents() {

        return statInfomanAlertEvents;

    }

    public long getServerReconnects() {

        return serverReconnects;

    }

    public long getSuccessfulServerReconnects() {

        return successfulServerReconnects;

    }

    public long getWatchdogEvents() {

        return watchdogEvents;

    }

    /**
     * Clears the counters first through resetUser, so listeners get all counter events before the
     * two version events. An unset old version is passed as an empty string so listeners see a
     * String rather than null as the old value; with a version set, the event carries that string
     * as old and null as new.
     */
    public void reset() {

        resetUser();

        String oldServerJavaVersion = serverJavaVersion;
        String oldServerVersion = serverVersion;

        serverJavaVersion = null;
        serverVersion = null;

        pcs.firePropertyChange(PROP_SERVER_JAVA_VERSION, oldServerJavaVersion == null ? "" : oldServerJavaVersion, serverJavaVersion);
        pcs.firePropertyChange(PROP_SERVER_VERSION, oldServerVersion == null ? "" : oldServerVersion, serverVersion);

    }

    /**
     * Clears only the counters and keeps both server version strings.
     */
    public void resetUser() {

        // All old values are captured before any counter is zeroed, and every counter is zeroed
        // before any event fires, so a listener that reads other getters during the first event
        // already sees them all at zero.
        long oldStatAllUnitsEvents = statAllUnitsEvents;
        long oldStatSingleUnitEvents = statSingleUnitEvents;
        long oldStatAllStandsEvents = statAllStandsEvents;
        long oldStatSingleStandEvents = statSingleStandEvents;
        long oldStatPingEvents = statPingEvents;
        long oldStatServerMessageEvents = statServerMessageEvents;
        long oldStatGeneralErrorEvents = statGeneralErrorEvents;
        long oldStatInfomanMessageEvents = statInfomanMessageEvents;
        long oldStatInfomanAlertEvents = statInfomanAlertEvents;
        long oldServerReconnects = serverReconnects;
        long oldSuccessfulServerReconnects = successfulServerReconnects;
        long oldWatchdogEvents = watchdogEvents;

        statAllUnitsEvents = 0;
        statSingleUnitEvents = 0;
        statAllStandsEvents = 0;
        statSingleStandEvents = 0;
        statPingEvents = 0;
        statServerMessageEvents = 0;
        statGeneralErrorEvents = 0;
        statInfomanMessageEvents = 0;
        statInfomanAlertEvents = 0;
        serverReconnects = 0;
        successfulServerReconnects = 0;
        watchdogEvents = 0L;

        // A zero old value is sent as -1 because the long arguments are boxed and
        // PropertyChangeSupport skips events whose old and new values are equal and non-null;
        // without it a counter that was already 0 would report nothing. E.g. a ping count of 7
        // fires old 7, new 0, while a count of 0 fires old -1, new 0, so listeners must not read
        // the old value as a count.
        pcs.firePropertyChange(PROP_ALL_UNITS_EVENTS, oldStatAllUnitsEvents == 0 ? -1 : oldStatAllUnitsEvents, statAllUnitsEvents);
        pcs.firePropertyChange(PROP_SINGLE_UNIT_EVENTS, oldStatSingleUnitEvents == 0 ? -1 : oldStatSingleUnitEvents, statSingleUnitEvents);
        pcs.firePropertyChange(PROP_ALL_STANDS_EVENTS, oldStatAllStandsEvents == 0 ? -1 : oldStatAllStandsEvents, statAllStandsEvents);
        pcs.firePropertyChange(PROP_SINGLE_STAND_EVENTS, oldStatSingleStandEvents == 0 ? -1 : oldStatSingleStandEvents, statSingleStandEvents);
        pcs.firePropertyChange(PROP_PING_EVENTS, oldStatPingEvents == 0 ? -1 : oldStatPingEvents, statPingEvents);
        pcs.firePropertyChange(PROP_SERVER_MESSAGE_EVENTS, oldStatServerMessageEvents == 0 ? -1 : oldStatServerMessageEvents, statServerMessageEvents);
        pcs.firePropertyChange(PROP_GENERAL_ERROR_EVENTS, oldStatGeneralErrorEvents == 0 ? -1 : oldStatGeneralErrorEvents, statGeneralErrorEvents);
        pcs.firePropertyChange(PROP_INFOMAN_MESSAGE_EVENTS, oldStatInfomanMessageEvents == 0 ? -1 : oldStatInfomanMessageEvents, statInfomanMessageEvents);
        pcs.firePropertyChange(PROP_INFOMAN_ALERT_EVENTS, oldStatInfomanAlertEvents == 0 ? -1 : oldStatInfomanAlertEvents, statInfomanAlertEvents);
        pcs.firePropertyChange(PROP_SERVER_RECONNECTS, oldServerReconnects == 0 ? -1 : oldServerReconnects, serverReconnects);
        pcs.firePropertyChange(PROP_SUCCESSFUL_SERVER_RECONNECTS, oldSuccessfulServerReconnects == 0 ? -1 : oldSuccessfulServerReconnects, successfulServerReconnects);
        pcs.firePropertyChange(PROP_WATCHDOG_EVENTS, oldWatchdogEvents == 0 ? -1 : oldWatchdogEvents, watchdogEvents);

    }

    /**
     * Fires only on an actual change: setting the same non-null string again produces no event,
     * while null to null still fires.
     */
    public void setServerJavaVersion(String serverJavaVersion) {

        String oldValue = this.serverJavaVersion;
        this.serverJavaVersion = serverJavaVersion;

        pcs.firePropertyChange(PROP_SERVER_JAVA_VERSION, oldValue, this.serverJavaVersion);

    }

    /**
     * Same event rules as setServerJavaVersion, under PROP_SERVER_VERSION.
     */
    public void setServerVersion(String serverVersion) {

        String oldValue = this.serverVersion;
        this.serverVersion = serverVersion;

        pcs.firePropertyChange(PROP_SERVER_VERSION, oldValue, this.serverVersion);

    }
    
}

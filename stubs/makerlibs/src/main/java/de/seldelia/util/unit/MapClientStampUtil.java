/* Stand-in for the maker's util library (see README): only what the program calls. */
package de.seldelia.util.unit;

import de.seldelia.util.events.NotifyEvent;

import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Reads and writes the entries of a unit stamp: the data map of one unit as the server pushes it.
 * Keys: "UnitId" (Long), "NotifyEvents", and the position as "Latitude" and "Longitude".
 */
public final class MapClientStampUtil {

    public static final String UNIT_ID = "UnitId";
    public static final String NOTIFY_EVENTS = "NotifyEvents";
    public static final String LATITUDE = "Latitude";
    public static final String LONGITUDE = "Longitude";

    private MapClientStampUtil() {
    }

    /** The unit id of the stamp, -1 if it has none. */
    public static long getUnitId(Map<String, Object> stamp) {
        Object id = stamp == null ? null : stamp.get(UNIT_ID);
        if (id instanceof Number) {
            return ((Number) id).longValue();
        }
        return -1L;
    }

    /** Replaces the stamp's notify events (by timestamp); null removes them. */
    public static void setNotifys(Map<String, Object> stamp, TreeMap<Long, NotifyEvent> notifies) {
        if (notifies == null) {
            stamp.remove(NOTIFY_EVENTS);
        } else {
            stamp.put(NOTIFY_EVENTS, notifies);
        }
    }

    /** True if the stamp holds both a latitude and a longitude. */
    public static boolean containsGPSPosition(Map<String, Object> stamp) {
        return stamp != null && stamp.get(LATITUDE) != null && stamp.get(LONGITUDE) != null;
    }

    /** A readable dump for log messages: the entries sorted by key. */
    public static String toString(Map<String, Object> stamp) {
        if (stamp == null) {
            return "null";
        }
        StringBuilder text = new StringBuilder("{");
        Map<String, Object> sorted = new TreeMap<>(Comparator.nullsFirst(Comparator.<String>naturalOrder()));
        sorted.putAll(stamp);
        for (Map.Entry<String, Object> entry : sorted.entrySet()) {
            if (text.length() > 1) {
                text.append(", ");
            }
            text.append(entry.getKey()).append('=').append(entry.getValue());
        }
        return text.append('}').toString();
    }
}

package de.seldelia.util;

import static org.junit.Assert.*;

import de.seldelia.util.concurrent.ExtConcurrentHashMap;
import de.seldelia.util.date.DateUtil;
import de.seldelia.util.events.NotifyEvent;
import de.seldelia.util.unit.MapClientStampUtil;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import org.junit.Test;

public class UtilitiesTest {

    @Test
    public void byteUtilWritesTwoLowercaseDigitsPerByte() {
        assertEquals("00ff0a7f80", ByteUtil.toHexString(new byte[]{0, -1, 10, 127, -128}));
        assertEquals("", ByteUtil.toHexString(new byte[0]));
    }

    @Test
    public void dateUtilFormatsInItsZoneAndLocale() {
        DateUtil util = new DateUtil(Locale.ENGLISH, TimeZone.getTimeZone("Europe/Berlin"));
        util.setDatetimePattern("dd MMM yy HH:mm:ss");
        assertEquals("14 Nov 23 23:13:20", util.getDateTime(1700000000000L));
        util.setDatetimePattern("yyyy-MM-dd'T'HH:mm");
        assertEquals("1970-01-01T01:00", util.getDateTime(0L));
    }

    @Test
    public void stampUtilReadsAndWritesTheStampEntries() {
        Map<String, Object> stamp = new HashMap<>();
        assertEquals(-1L, MapClientStampUtil.getUnitId(stamp));
        stamp.put("UnitId", 42L);
        assertEquals(42L, MapClientStampUtil.getUnitId(stamp));
        assertFalse(MapClientStampUtil.containsGPSPosition(stamp));
        stamp.put("Latitude", 48123456);
        stamp.put("Longitude", 11234567);
        assertTrue(MapClientStampUtil.containsGPSPosition(stamp));

        TreeMap<Long, NotifyEvent> notifies = new TreeMap<>();
        notifies.put(5L, new NotifyEvent(42L, 1L, "door open", true, 5L, 6L));
        MapClientStampUtil.setNotifys(stamp, notifies);
        assertSame(notifies, stamp.get("NotifyEvents"));
        String dump = MapClientStampUtil.toString(stamp);
        assertTrue(dump, dump.startsWith("{Latitude=48123456, Longitude=11234567, NotifyEvents={5=NotifyEvent["));
        assertTrue(dump, dump.endsWith("UnitId=42}"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void extMapTakesNullsAndSurvivesSerialization() throws Exception {
        Map<String, Object> source = new HashMap<>();
        source.put("a", null);
        source.put(null, "b");
        source.put("c", new NotifyEvent(1L, 2L, null, null, 3L, 4L));
        ExtConcurrentHashMap<String, Object> map = new ExtConcurrentHashMap<>(source);
        assertEquals(3, map.size());
        assertTrue(map.containsKey("a"));
        assertNull(map.get("a"));
        assertEquals("b", map.get(null));

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(map);
        }
        Map<String, Object> copy = (Map<String, Object>) new ObjectInputStream(
                new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals(map.keySet(), copy.keySet());
        assertTrue(copy.containsKey("a"));
        assertNull(copy.get("a"));
        assertEquals("b", copy.get(null));
        copy.keySet().remove(null);
        copy.clear();
        assertTrue(copy.isEmpty());
        assertEquals(3, map.size());
    }
}

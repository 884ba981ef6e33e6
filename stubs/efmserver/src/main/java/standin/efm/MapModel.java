/* Stand-in for the map data an EFM server keeps and pushes: the units' positions and notify
 * messages with their history (for replay), the areas of the airports (the unit groups), the
 * server's clock, and the clients on the push stream. All values are java.* types: the program reads
 * them with plain ObjectInputStreams. */
package standin.efm;

import de.seldelia.util.unit.tree.UnitTreeNodeBean;

import java.beans.XMLEncoder;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The map part of the server's state, beside the {@link Model} whose units it positions. All
 * methods are synchronized.
 */
public class MapModel {

    /** A client on the push stream: what it asked for and the events waiting for it. */
    static class Session {
        static final Object END = new Object();
        final String clientId;
        final Set<String> interests;
        final BlockingQueue<Object> events = new LinkedBlockingQueue<>();

        Session(String clientId, Set<String> interests) {
            this.clientId = clientId;
            this.interests = interests;
        }
    }

    private final Model model;
    private long clockOffset;
    private long pingMillis = 20000;
    private final Map<Long, Map<String, HashMap<String, Object>>> notifies = new HashMap<>();
    private final Map<Long, List<HashMap<String, Object>>> history = new HashMap<>();
    private final Map<Integer, HashMap<String, Object>> areas = new LinkedHashMap<>();
    private int areaIds = 1;
    private long notifyIds = 1;
    private final List<Session> sessions = new ArrayList<>();

    MapModel(Model model) {
        this.model = model;
    }

    // ------------------------------------------------------------------ clock and sessions

    /** The server's clock, which may run apart from this machine's. */
    public synchronized long now() {
        return System.currentTimeMillis() + clockOffset;
    }

    public synchronized void setClockOffset(long millis) {
        clockOffset = millis;
    }

    /** How often the streams send a ping and the server time. */
    public synchronized long getPingMillis() {
        return pingMillis;
    }

    public synchronized void setPingMillis(long pingMillis) {
        this.pingMillis = pingMillis;
    }

    synchronized Session open(String clientId, Set<String> interests) {
        Session session = new Session(clientId, interests);
        sessions.add(session);
        return session;
    }

    synchronized void close(Session session) {
        sessions.remove(session);
    }

    /** Ends the push sessions of that client (its logout); false if it had none. */
    synchronized boolean logout(String clientId) {
        boolean found = false;
        for (Session session : new ArrayList<>(sessions)) {
            if (session.clientId.equals(clientId)) {
                sessions.remove(session);
                session.events.add(Session.END);
                found = true;
            }
        }
        return found;
    }

    /** The ids of the clients on the push stream. */
    public synchronized List<String> pushClients() {
        List<String> clients = new ArrayList<>();
        for (Session session : sessions) {
            clients.add(session.clientId);
        }
        return clients;
    }

    private void push(String interest, HashMap<String, Object> event) {
        for (Session session : sessions) {
            if (session.interests.contains(interest)) {
                session.events.add(new HashMap<>(event));
            }
        }
    }

    // ------------------------------------------------------------------ units

    /** A unit reports its position (as the server keeps it: "latitude/longitude" in millionths of a degree). */
    public synchronized void setPosition(long unitId, int latitude, int longitude) {
        synchronized (model) {
            model.unit(unitId).position = latitude + "/" + longitude;
        }
        HashMap<String, Object> event = event(unitId, "unit_position");
        event.put("Latitude", latitude);
        event.put("Longitude", longitude);
        record(unitId, event);
        push("units", event);
    }

    /** A unit raises (entry true) or clears a notify message. */
    public synchronized void notify(long unitId, String message, boolean entry) {
        model.unit(unitId);
        HashMap<String, Object> event = event(unitId, "data_type_notification_event");
        event.put("NotifyMessageID", notifyIds++);
        event.put("NotifyMessage", message);
        event.put("NotifyEntry", entry);
        event.put("NotifyTimestamp", event.get("Timestamp"));
        event.put("NotifyReceiveTime", event.get("Timestamp"));
        HashMap<String, Object> notify = new HashMap<>(event);
        notify.keySet().retainAll(List.of("NotifyMessageID", "NotifyMessage", "NotifyEntry", "NotifyTimestamp", "NotifyReceiveTime"));
        notifies.computeIfAbsent(unitId, id -> new LinkedHashMap<>()).put(event.get("Timestamp") + "_" + event.get("NotifyMessageID"), notify);
        record(unitId, event);
        push("notify_messages", event);
    }

    private HashMap<String, Object> event(long unitId, String type) {
        HashMap<String, Object> event = new HashMap<>();
        event.put("DataType", "SingleUnitEvent");
        event.put("EventType", type);
        event.put("UnitId", unitId);
        event.put("Timestamp", now());
        return event;
    }

    private void record(long unitId, HashMap<String, Object> event) {
        history.computeIfAbsent(unitId, id -> new ArrayList<>()).add(new HashMap<>(event));
    }

    /**
     * The bulk of all units with the server's settings, the unit tree and a document for each XML
     * schema asked for: the first event of a push stream.
     */
    synchronized HashMap<String, Object> bulk(List<String> schemas) {
        HashMap<String, Object> bulk = new HashMap<>();
        bulk.put("DataType", "units");
        bulk.put("RTS_Version", model.getVersion());
        bulk.put("Java_Version", System.getProperty("java.version"));
        bulk.put("ServerInfomanKeepaliveTimeout", 10800000L);
        bulk.put("ServerObservableNotifiesMaximumPerUnitPerDay", 100);
        for (String schema : schemas) {
            if (!schema.isBlank()) {
                bulk.put(schema, "<document xmlns=\"" + schema + "\"/>");
            }
        }
        HashMap<Long, HashMap<String, Object>> stamps = new HashMap<>();
        addStamps(model.unitTree(), stamps);
        bulk.put("Stamps", stamps);
        ByteArrayOutputStream xml = new ByteArrayOutputStream();
        try (XMLEncoder encoder = new XMLEncoder(xml)) {
            encoder.writeObject(groupNode(model.unitTree(), model.unitTree().getUnitId()));
        }
        bulk.put("unitTreeXML", xml.toString(StandardCharsets.UTF_8));
        return bulk;
    }

    private void addStamps(UnitTreeNodeBean node, Map<Long, HashMap<String, Object>> stamps) {
        if (!node.isBasic()) {
            node.getChildren().forEach(child -> addStamps(child, stamps));
            return;
        }
        HashMap<String, Object> stamp = new HashMap<>();
        stamp.put("UnitId", node.getUnitId());
        stamp.put("UnitName", node.getUnitName());
        String position;
        synchronized (model) {
            position = model.unit(node.getUnitId()).position;
        }
        if (position != null) {
            stamp.put("Latitude", Integer.valueOf(position.split("/")[0]));
            stamp.put("Longitude", Integer.valueOf(position.split("/")[1]));
        }
        stamp.put("NotifyEvents", new HashMap<>(notifies.getOrDefault(node.getUnitId(), Map.of())));
        stamps.put(node.getUnitId(), stamp);
    }

    /** What the units reported from begin to end, by unit id, in time order. */
    synchronized HashMap<String, Object> replay(long begin, long end) {
        HashMap<Long, ArrayList<HashMap<String, Object>>> stamps = new HashMap<>();
        history.forEach((unitId, events) -> {
            for (HashMap<String, Object> event : events) {
                long time = (Long) event.get("Timestamp");
                if (time >= begin && time <= end) {
                    stamps.computeIfAbsent(unitId, id -> new ArrayList<>()).add(new HashMap<>(event));
                }
            }
        });
        HashMap<String, Object> replay = new HashMap<>();
        replay.put("DataType", "replay");
        replay.put("beginTime", begin);
        replay.put("endTime", end);
        replay.put("Stamps", stamps);
        return replay;
    }

    // ------------------------------------------------------------------ airports and areas

    /** The XML-RPC calls of the map: GetUnitGroupsTree, GetAreas and SetAreas. */
    synchronized Object answer(String call, Model.User user, Map<?, ?> params) {
        boolean admin = user.permissions.contains("superadmin") || user.permissions.contains("section.airportmapgenerator_admin");
        if (Boolean.TRUE.equals(params.get("sendDeleted")) && !admin) {
            return new SecurityException("deleted areas are for administrators only");
        }
        switch (call) {
            case "GetUnitGroupsTree":
                return airports(Boolean.TRUE.equals(params.get("sendAirportMapAreas")) || Boolean.TRUE.equals(params.get("sendGeoFencingAreas")));
            case "GetAreas":
                return areas(params);
            default:
                setAreas(params);
                return null;
        }
    }

    /**
     * The airports are the unit groups: null if the client needs none, the id of the only one, or
     * the tree of them below a top entry 0 that stands for all.
     */
    private Object airports(boolean needed) {
        UnitTreeNodeBean root = model.unitTree();
        List<UnitTreeNodeBean> groups = new ArrayList<>(root.getChildren());
        groups.removeIf(UnitTreeNodeBean::isBasic);
        if (!needed || groups.isEmpty()) {
            return null;
        }
        return groups.size() == 1 ? (Object) groups.get(0).getUnitId() : groupNode(root, 0L);
    }

    /** A group as a single entry map {id: {name, imageName, allowsChildren, children}} of its groups. */
    private static HashMap<Long, HashMap<String, Object>> groupNode(UnitTreeNodeBean group, long id) {
        HashMap<String, Object> values = new HashMap<>();
        values.put("name", group.getUnitName());
        values.put("imageName", group.getImageName());
        values.put("allowsChildren", Boolean.TRUE);
        ArrayList<HashMap<Long, HashMap<String, Object>>> children = new ArrayList<>();
        for (UnitTreeNodeBean child : group.getChildren()) {
            if (!child.isBasic()) {
                children.add(groupNode(child, child.getUnitId()));
            }
        }
        values.put("children", children);
        HashMap<Long, HashMap<String, Object>> node = new HashMap<>();
        node.put(id, values);
        return node;
    }

    /** The areas of one airport (all when it is absent or null), of the kinds asked for, the deleted ones if asked. */
    private HashMap<Integer, HashMap<String, Object>> areas(Map<?, ?> params) {
        HashMap<Integer, HashMap<String, Object>> found = new HashMap<>();
        for (HashMap<String, Object> area : areas.values()) {
            boolean geoFencing = "geofencing".equals(area.get("type"));
            if ((params.get("airportId") == null || params.get("airportId").equals(area.get("airportId")))
                    && Boolean.TRUE.equals(params.get(geoFencing ? "sendGeoFencingAreas" : "sendAirportMapAreas"))
                    && (!Boolean.TRUE.equals(area.get("deleted")) || Boolean.TRUE.equals(params.get("sendDeleted")))) {
                found.put((Integer) area.get("id"), new HashMap<>(area));
            }
        }
        return found;
    }

    /**
     * Stores the areas given for an airport: a key that is the id of an area replaces it, any other
     * key adds a new area. An area of type "geofencing" is a geofencing place, any other an airport map
     * area; "deleted" true marks it deleted.
     */
    private void setAreas(Map<?, ?> params) {
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) params.get("areas")).entrySet()) {
            String key = (String) entry.getKey();
            int id = key.matches("\\d+") && areas.containsKey(Integer.valueOf(key)) ? Integer.parseInt(key) : areaIds++;
            HashMap<String, Object> area = new HashMap<>();
            ((Map<?, ?>) entry.getValue()).forEach((name, value) -> area.put((String) name, value));
            area.put("id", id);
            area.put("airportId", params.get("airportId"));
            areas.put(id, area);
        }
    }
}

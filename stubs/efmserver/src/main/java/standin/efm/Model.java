/* Stand-in for the data an EFM server keeps: its users, unit groups and units with their setup,
 * datasync tasks and resources, licence types, path graphs, routing and time zone; the zero-conf
 * devices and the operators are kept in ZeroConfDevices and Operators. Everything the
 * stand-in answers is read from here, and requests and the admin calls change it. */
package standin.efm;

import de.seldelia.domain.values.datasync.DatasyncMetainfoValue;
import de.seldelia.domain.values.datasync.DatasyncResourceValue;
import de.seldelia.domain.values.datasync.DatasyncTaskValue;
import de.seldelia.domain.values.infoman.InfomanSetupValue;
import de.seldelia.domain.values.path.PathGraphValue;
import de.seldelia.util.ByteUtil;
import de.seldelia.util.unit.tree.UnitTreeNodeBean;
import de.seldelia.util.useuser.LicenseTypeBean;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The server's state. All methods are synchronized: the HTTP threads and the admin calls share it.
 */
public class Model {

    /** A user who may log in. */
    public static class User {
        final String name;
        final String password;
        String firstName;
        String lastName;
        final List<String> permissions = new ArrayList<>();
        boolean blocked;

        User(String name, String password) {
            this.name = name;
            this.password = password;
        }
    }

    /** A unit group: holds groups and units. */
    static class Group {
        final long id;
        String name;
        final List<Object> members = new ArrayList<>();

        Group(long id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    /** A unit (a device installed on the server) with its setup. */
    public static class Unit {
        final long id;
        String name;
        String serial;
        String deviceType;
        String imageName;
        String softwareVersion;
        String ip = "127.0.0.1";
        String position;
        boolean visible;
        boolean callback;
        String imei;
        int aclUpdates;
        final Map<String, String> env = new LinkedHashMap<>();
        byte[] configuration;

        Unit(long id) {
            this.id = id;
        }

        public long getId() {
            return id;
        }

        public String getImei() {
            return imei;
        }

        public String getPosition() {
            return position;
        }
    }

    private final AtomicLong ids = new AtomicLong(1);
    private final String version;
    private String timeZone = "Europe/Berlin";
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Group root = new Group(ids.getAndIncrement(), "EFM server");
    private final Map<Long, DatasyncTaskValue> tasks = new LinkedHashMap<>();
    private final Map<Long, Boolean> taskOpen = new LinkedHashMap<>();
    private final Map<Long, DatasyncResourceValue> resources = new LinkedHashMap<>();
    private final Map<Long, String> resourceDeviceTypes = new LinkedHashMap<>();
    private final List<LicenseTypeBean> licenseTypes = new ArrayList<>(List.of(new LicenseTypeBean(), new LicenseTypeBean()));
    private final List<PathGraphValue> graphs = new ArrayList<>();
    private final MapModel map = new MapModel(this);
    final ZeroConfDevices zeroConf = new ZeroConfDevices();
    public final Operators operators = new Operators();

    /**
     * A server of the given version whose one user (a superadmin) has the given name and password,
     * with two unit groups, three units and the Infoman-EFM 1.0.0 software.
     */
    public Model(String version, String user, String password) {
        this.version = version;
        addUser(user, password, false, "superadmin").firstName = "EFM";
        addUnit("Apron North", "Tug 101", "INFOMAN_EFM");
        addUnit("Apron North", "Tug 102", "INFOMAN");
        addUnit("Workshop", "Loader 7", "INFOMAN_EFM");
        DatasyncResourceValue software = new DatasyncResourceValue();
        software.setResourceName("infomanEFM-1.0.0");
        software.setResource("Infoman-EFM software 1.0.0".getBytes(StandardCharsets.UTF_8));
        software.addMetaInfoValue(metainfo("resourceType", "INFOMAN_EFMSoftware"));
        software.addMetaInfoValue(metainfo("description", "Infoman-EFM 1.0.0"));
        uploadResource("INFOMAN_EFM", software);
    }

    /** The map data: positions, notify messages, areas, the push clients and the clock. */
    public MapModel getMap() {
        return map;
    }

    // ------------------------------------------------------------------ users

    public synchronized User addUser(String name, String password, boolean blocked, String... permissions) {
        User user = new User(name, password);
        user.lastName = name;
        user.blocked = blocked;
        user.permissions.addAll(Arrays.asList(permissions));
        users.put(name.toLowerCase(), user);
        return user;
    }

    /**
     * @param password the plain password, or the hex SHA-1 of it (as the 4.x clients send it)
     * @return the user of that name if the password is his, else null
     */
    synchronized User authenticate(String name, String password) {
        User user = name == null ? null : users.get(name.toLowerCase());
        if (user == null || password == null) {
            return null;
        }
        return user.password.equals(password) || sha1(user.password).equalsIgnoreCase(password) ? user : null;
    }

    private static String sha1(String text) {
        try {
            return ByteUtil.toHexString(MessageDigest.getInstance("SHA-1").digest(text.getBytes()));
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException(ex);
        }
    }

    // ------------------------------------------------------------------ application

    public synchronized String getVersion() {
        return version;
    }

    public synchronized String getTimeZone() {
        return timeZone;
    }

    public synchronized void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    synchronized List<LicenseTypeBean> getLicenseTypes() {
        return new ArrayList<>(licenseTypes);
    }

    // ------------------------------------------------------------------ unit groups and units

    /** Adds a unit to the group of that name below the root, making the group if there is none. */
    public synchronized Unit addUnit(String groupName, String name, String deviceType) {
        Group group = null;
        for (Object member : root.members) {
            if (member instanceof Group && ((Group) member).name.equals(groupName)) {
                group = (Group) member;
            }
        }
        if (group == null) {
            group = new Group(ids.getAndIncrement(), groupName);
            root.members.add(group);
        }
        Unit unit = new Unit(ids.getAndIncrement());
        unit.name = name;
        unit.deviceType = deviceType;
        boolean efm = "INFOMAN_EFM".equals(deviceType);
        unit.serial = (efm ? "EFM-" : "IM-") + unit.id;
        unit.imageName = efm ? "unit.infomanefm" : "unit.infoman";
        unit.softwareVersion = efm ? "1.0.0" : "V1.12.3";
        unit.position = (53630000 + unit.id * 100) + "/" + (9990000 + unit.id * 100);
        unit.visible = true;
        long now = System.currentTimeMillis();
        unit.env.put("request_config_time", Long.toString(now - 3600000));
        unit.env.put("sync_time", Long.toString(now - 600000));
        unit.configuration = (efm ? "NAME: " + name + "\nSERIAL: " + unit.serial + "\n"
                : "unit.name=" + name + "\nunit.serial=" + unit.serial + "\n").getBytes(StandardCharsets.UTF_8);
        group.members.add(unit);
        return unit;
    }

    public synchronized Unit renameUnit(long id, String name) {
        Unit unit = unit(id);
        unit.name = name;
        return unit;
    }

    /** Whether the unit's callback flag has been set. */
    public synchronized boolean isCallback(long id) {
        return unit(id).callback;
    }

    synchronized Unit unit(long id) {
        Unit unit = findUnit(root, id);
        if (unit == null) {
            throw new NoSuchElementException("no unit " + id);
        }
        return unit;
    }

    private static Unit findUnit(Group group, long id) {
        for (Object member : group.members) {
            Unit found = member instanceof Group ? findUnit((Group) member, id) : (Unit) member;
            if (found != null && found.id == id) {
                return found;
            }
        }
        return null;
    }

    /** All units, group by group. */
    synchronized List<Unit> units() {
        List<Unit> units = new ArrayList<>();
        addUnits(root, units);
        return units;
    }

    private static void addUnits(Group group, List<Unit> units) {
        for (Object member : group.members) {
            if (member instanceof Group) {
                addUnits((Group) member, units);
            } else {
                units.add((Unit) member);
            }
        }
    }

    /** The unit tree as the REST unit service gives it: the root stands for the server itself. */
    synchronized UnitTreeNodeBean unitTree() {
        return node(root);
    }

    private static UnitTreeNodeBean node(Object member) {
        UnitTreeNodeBean node = new UnitTreeNodeBean();
        if (member instanceof Group) {
            Group group = (Group) member;
            node.setUnitId(group.id);
            node.setUnitName(group.name);
            List<UnitTreeNodeBean> children = new ArrayList<>();
            for (Object child : group.members) {
                children.add(node(child));
            }
            node.setChildren(children);
        } else {
            Unit unit = (Unit) member;
            node.setBasic(true);
            node.setUnitId(unit.id);
            node.setUnitName(unit.name);
            node.setSerial(unit.serial);
            node.setDeviceType(unit.deviceType);
            node.setImageName(unit.imageName);
        }
        return node;
    }

    /** A text list of the groups and units, one a line: id, path, device type, serial and "callback" where its flag is set. */
    synchronized String describeUnits() {
        StringBuilder text = new StringBuilder();
        describe(root, "", text);
        return text.toString();
    }

    private static void describe(Group group, String path, StringBuilder text) {
        for (Object member : group.members) {
            if (member instanceof Group) {
                Group child = (Group) member;
                text.append(child.id).append(' ').append(path).append(child.name).append("/\n");
                describe(child, path + child.name + "/", text);
            } else {
                Unit unit = (Unit) member;
                text.append(unit.id).append(' ').append(path).append(unit.name).append(' ').append(unit.deviceType)
                        .append(' ').append(unit.serial).append(unit.callback ? " callback" : "").append('\n');
            }
        }
    }

    synchronized InfomanSetupValue setup(long unitId) {
        Unit unit = unit(unitId);
        InfomanSetupValue setup = new InfomanSetupValue();
        setup.setSoftwareVersion(unit.softwareVersion);
        setup.setEnvironment(new LinkedHashMap<>(unit.env));
        setup.setConfiguration(unit.configuration);
        setup.setConfigurationName(unit.name + ("INFOMAN_EFM".equals(unit.deviceType) ? ".iefm" : ".properties"));
        return setup;
    }

    // ------------------------------------------------------------------ datasync

    /** The tasks not cancelled, all or those of one unit (by id, or by serial where the id is not positive). */
    synchronized List<DatasyncTaskValue> tasks(long unitId, String serial) {
        List<DatasyncTaskValue> found = new ArrayList<>();
        for (DatasyncTaskValue task : tasks.values()) {
            boolean ofUnit = unitId > 0 ? task.getClientId() == unitId
                    : serial == null || serial.equals(task.getClientSerialNumber());
            if (taskOpen.get(task.getTaskId()) && ofUnit) {
                found.add(task);
            }
        }
        return found;
    }

    synchronized DatasyncTaskValue task(long taskId) {
        DatasyncTaskValue task = tasks.get(taskId);
        if (task == null) {
            throw new NoSuchElementException("no task " + taskId);
        }
        return task;
    }

    /** Stores a new task; resources given with their content are stored too. */
    synchronized DatasyncTaskValue createTask(String deviceType, DatasyncTaskValue task) {
        task.setTaskId(ids.getAndIncrement());
        if (task.getClientSerialNumber() == null && task.getClientId() > 0) {
            task.setClientSerialNumber(unit(task.getClientId()).serial);
        }
        List<DatasyncResourceValue> stored = new ArrayList<>();
        if (task.getResources() != null) {
            for (DatasyncResourceValue resource : task.getResources()) {
                stored.add(resource.getResourceId() > 0 ? resource(resource.getResourceId()) : uploadResource(deviceType, resource));
            }
        }
        task.setResources(stored);
        tasks.put(task.getTaskId(), task);
        taskOpen.put(task.getTaskId(), true);
        return task;
    }

    synchronized void editTask(DatasyncTaskValue task) {
        task(task.getTaskId());
        tasks.put(task.getTaskId(), task);
    }

    synchronized void cancelTask(long taskId) {
        taskOpen.put(task(taskId).getTaskId(), false);
    }

    synchronized List<DatasyncResourceValue> resources(String deviceType, String resourceType) {
        List<DatasyncResourceValue> found = new ArrayList<>();
        for (DatasyncResourceValue resource : resources.values()) {
            String type = null;
            if (resource.getMetainfos() != null) {
                for (DatasyncMetainfoValue info : resource.getMetainfos()) {
                    type = "resourceType".equals(info.getKey()) ? info.getValue() : type;
                }
            }
            if ((deviceType == null || deviceType.equals(resourceDeviceTypes.get(resource.getResourceId())))
                    && (resourceType == null || type != null && type.endsWith(resourceType.replace(" ", "")))) {
                found.add(resource);
            }
        }
        return found;
    }

    synchronized DatasyncResourceValue resource(long resourceId) {
        DatasyncResourceValue resource = resources.get(resourceId);
        if (resource == null) {
            throw new NoSuchElementException("no resource " + resourceId);
        }
        return resource;
    }

    synchronized DatasyncResourceValue uploadResource(String deviceType, DatasyncResourceValue resource) {
        resource.setResourceId(ids.getAndIncrement());
        resource.setHasMetaInfo(resource.getMetainfos() != null && !resource.getMetainfos().isEmpty());
        resources.put(resource.getResourceId(), resource);
        resourceDeviceTypes.put(resource.getResourceId(), deviceType);
        return resource;
    }

    synchronized DatasyncResourceValue updateResource(DatasyncResourceValue resource) {
        resource(resource.getResourceId());
        resources.put(resource.getResourceId(), resource);
        return resource;
    }

    private static DatasyncMetainfoValue metainfo(String key, String value) {
        DatasyncMetainfoValue info = new DatasyncMetainfoValue();
        info.setKey(key);
        info.setValue(value);
        return info;
    }

    // ------------------------------------------------------------------ paths

    synchronized List<PathGraphValue> graphs() {
        return new ArrayList<>(graphs);
    }

    /** A graph's id is its place in the list. */
    synchronized PathGraphValue graph(int id) {
        if (id < 0 || id >= graphs.size()) {
            throw new NoSuchElementException("no graph " + id);
        }
        return graphs.get(id);
    }

    synchronized int addGraph(PathGraphValue graph) {
        graphs.add(graph);
        return graphs.size() - 1;
    }
}

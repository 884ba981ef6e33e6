/*
 * Runs the 4.0-4.4 adapter's jobs end to end through the program's navigation actions, Lookup
 * services and data storage, against an EfmServer started on a free port for each test.
 * restoreModules first runs the program's module installers. Each test then logs in through the
 * Login action, and AnsweringDialogDisplayer answers the dialogs from the static login and choice.
 * Conditions are polled on the AWT event thread by await, because refreshes replace children
 * there. Further tests drive ConnectionReader and DataPreparationUtil directly with serialized
 * objects and XML built in the test.
 */
package de.seldelia.idm.remote.server.efm4;

import com.sun.net.httpserver.HttpServer;

import de.seldelia.idm.core.gui.navigation.api.Credentials;
import de.seldelia.idm.core.gui.navigation.api.EFMServerData;
import de.seldelia.idm.core.gui.navigation.api.NavigationItem;
import de.seldelia.idm.core.gui.navigation.api.impl.NavigationNodeFactoryManager;
import de.seldelia.idm.remote.server.api.AbstractRemoteInfoman;
import de.seldelia.idm.remote.server.api.EFMServer;
import de.seldelia.idm.remote.server.api.EFMServerFactory;
import de.seldelia.idm.remote.server.api.EFMServerManager;
import de.seldelia.idm.remote.server.api.RemoteMapAdapter;
import de.seldelia.idm.remote.server.communication.api.ClientListener;
import de.seldelia.idm.remote.server.communication.api.ClientWatchdog;
import de.seldelia.idm.remote.server.communication.api.CommunicationConstants.AreaMode;
import de.seldelia.idm.remote.server.communication.api.CommunicationConstants.ConnectionStatus;
import de.seldelia.idm.remote.server.communication.api.ConnectionStatistics;
import de.seldelia.idm.remote.server.efm4.impl.push.ConnectionReader;
import de.seldelia.idm.remote.server.efm4.impl.push.PushConnectionImpl;
import de.seldelia.idm.remote.server.navigation.EFMServerNavigationItem;
import de.seldelia.idm.remote.server.push.api.DataConsumer;
import de.seldelia.idm.remote.server.push.api.DataPreparationUtil;
import de.seldelia.idm.remote.server.push.api.DataStorage;
import de.seldelia.idm.remote.server.push.api.DataStorage.ConsumerInterest;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.beans.XMLEncoder;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.jar.Manifest;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.prefs.Preferences;
import java.util.zip.GZIPOutputStream;

import javax.swing.Action;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.JTree;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.modules.ModuleInstall;
import org.openide.nodes.Node;
import org.openide.util.ContextAwareAction;
import org.openide.util.Lookup;
import org.openide.util.NbPreferences;
import org.openide.util.lookup.ServiceProvider;

import standin.efm.EfmServer;
import standin.efm.MapModel;
import standin.efm.Model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The jobs of the 4.0-4.4 adapter through the program's own actions and services, against the
 * stand-in EFM server (reporting 4.4.0) started in-process for each test.
 */
public class Efm4JobsTest {

    /** The user name and password the login dialog is given, and the entry chosen in a tree dialog. */
    static volatile String[] login = {"admin", "secret"};
    /**
     * Static and volatile because the dialog displayer is made by Lookup, not by the test, and
     * reads these from the threads that show dialogs; login is reset before each test.
     */
    static volatile String choice;

    private EfmServer standIn;
    private MapModel map;

    @BeforeClass
    public static void restoreModules() throws Exception {
        // Every MANIFEST.MF on the class path is scanned; for those whose OpenIDE-Module-Install
        // starts with de/seldelia/idm/, the path is turned into a class name and restored() is
        // called. Example: de/seldelia/idm/x/Installer.class becomes de.seldelia.idm.x.Installer.
        for (URL url : Collections.list(Efm4JobsTest.class.getClassLoader().getResources("META-INF/MANIFEST.MF"))) {
            String installer = new Manifest(url.openStream()).getMainAttributes().getValue("OpenIDE-Module-Install");
            if (installer != null && installer.startsWith("de/seldelia/idm/")) {
                ((ModuleInstall) Class.forName(installer.replace(".class", "").replace('/', '.')).getDeclaredConstructor().newInstance()).restored();
            }
        }
    }

    @Before
    public void startStandIn() throws Exception {
        // Port 0 lets the server take a free port; later URLs use getPort. The model's credentials
        // admin/secret match the default login.
        standIn = EfmServer.start(0, new Model("4.4.0", "admin", "secret"));
        map = standIn.getModel().getMap();
        // The map model is kept in a field so tests can push positions and notifies and read its
        // push clients.
        map.setPingMillis(200);
        login = new String[] {"admin", "secret"};
    }

    @After
    public void stopStandIn() {
        standIn.stop();
    }

    // ------------------------------------------------------------------ the jobs

    @Test
    public void loginWithAutoVersionPicksThisAdapterAndShowsTheUnitsThenRefreshAndLogoff() throws Exception {
        // AUTO_VERSION makes the program choose the adapter from the server's answer; the
        // assertion on getVersion shows it chose 4.0-4.4.
        EFMServerNavigationItem item = loggedIn(EFMServerManager.AUTO_VERSION);

        assertEquals("4.0-4.4", item.getServerData().getVersion());
        assertEquals(List.of("Apron North", "Workshop"), names(child(item, "Units")));
        AbstractRemoteInfoman tug = (AbstractRemoteInfoman) child(child(child(item, "Units"), "Apron North"), "Tug 102");
        // Unit 4 is Tug 102; the task and position tests below address it by that id.
        assertEquals(4, tug.getUnitId());
        assertEquals("de/seldelia/idm/remote/server/resources/units/Infoman.png", tug.getIconBaseWithExtension());
        assertEquals("the unit's setup, without its V", "1.12.3", tug.getSoftwareVersion());
        assertTrue(tug.getEnv().containsKey("sync_time"));

        standIn.getModel().addUnit("Hangar", "Tug 7", "INFOMAN");
        // A refresh rebuilds the branch later, so the new group is awaited rather than asserted at
        // once.
        run(item, "Refresh Tree");
        await(() -> names(child(item, "Units")).contains("Hangar"));
        run(item, "Logoff");
        assertTrue(item.getChildren().isEmpty());
        assertNull(item.getServerInstance().getLoginResponse());
    }

    @Test
    public void availableSoftwareAndAUnitsOpenTaskAreShownAsTheCapabilitiesPromise() throws Exception {
        EFMServerNavigationItem item = loggedIn("4.0-4.4");
        assertEquals(List.of("infomanEFM-1.0.0"), names(child(item, "Available software")));

        // A POST to the model's task endpoint gives unit 4 one open task, which the refreshed tree
        // should show as a child of Tug 102.
        HttpURLConnection schedule = (HttpURLConnection) new URL("http://localhost:" + standIn.getPort() + "/standin/tasks?unit=4").openConnection();
        schedule.setRequestMethod("POST");
        assertEquals(200, schedule.getResponseCode());
        run(item, "Refresh Tree");
        // getNodes(true) waits for the node's children to be computed before counting them.
        await(() -> node(child(child(child(item, "Units"), "Apron North"), "Tug 102")).getChildren().getNodes(true).length == 1);
    }

    @Test
    public void mapAdapterChoosesTheAirportAndWritesAndReadsItsAreasInTheClientsTimeZone() throws Throwable {
        RemoteMapAdapter adapter = loggedIn("4.0-4.4").getServerInstance().getRemoteMapAdapter();
        // getAirportId opens a tree dialog, and AnsweringDialogDisplayer selects the row labelled
        // with choice.
        choice = "Workshop";
        Long workshop = adapter.getAirportId(AreaMode.NORMAL);
        assertEquals(5L, (long) workshop); // the model numbers groups and units as it makes them

        // Keys new1 and new2 stand for new areas; a null type makes a normal area and "geofencing"
        // a geo-fencing one, so each mode below lists only its own.
        adapter.setAreas(Map.of("new1", area("Gate 5", null), "new2", area("Depot", "geofencing")), workshop);
        Map<Integer, Map<String, Object>> gates = adapter.getAreas(workshop, AreaMode.NORMAL, false);
        assertEquals(List.of("Gate 5"), areaNames(gates));
        assertEquals(List.of("Depot"), areaNames(adapter.getAreas(null, AreaMode.GEO_FENCING, false)));
        // Group 2 holds none of the areas written to group 5, so asking for it gives an empty map.
        assertTrue(adapter.getAreas(2L, AreaMode.NORMAL, false).isEmpty());
        Map<String, Object> deleted = area("Gate 5", null);
        deleted.put("deleted", true);
        // Writing the existing area's id with deleted set to true hides it from normal reads,
        // while a read that asks for deleted areas still returns it.
        adapter.setAreas(Map.of(gates.keySet().iterator().next().toString(), deleted), workshop);
        assertTrue(adapter.getAreas(workshop, AreaMode.NORMAL, false).isEmpty());
        assertEquals(1, adapter.getAreas(workshop, AreaMode.NORMAL, true).size());

        // only administrators ask for deleted areas: a planner is no administrator to the PermissionHandler
        standIn.getModel().addUser("planner", "plan", false, "section.airportmap_user");
        login = new String[] {"planner", "plan"};
        // A second login as planner, whose user carries only section.airportmap_user; getAirportId
        // still answers 5 through the same dialog choice.
        RemoteMapAdapter planners = loggedIn("4.0-4.4").getServerInstance().getRemoteMapAdapter();
        assertEquals(5L, (long) planners.getAirportId(AreaMode.GEO_FENCING));

        Preferences appearance = NbPreferences.forModule(de.seldelia.idm.core.gui.navigation.api.AppearancePreferencesProvider.class);
        appearance.put("AppearancePreferencesProvider.timezone", "Asia/Tokyo");
        try {
            SimpleDateFormat tokyo = new SimpleDateFormat("dd MMM yy HH:mm:ss", Locale.getDefault());
            tokyo.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
            // Awaited because the time zone preference is applied after the put; the formatted
            // epoch must match Tokyo time. The finally block removes the key so later tests use
            // the default zone.
            await(() -> tokyo.format(0L).equals(adapter.getClientDateUtil().getDateTime(0)));
        } finally {
            appearance.remove("AppearancePreferencesProvider.timezone");
        }
    }

    @Test
    public void pushConnectionFeedsTheConsumersInOrderAndKeepsTheServerTime() throws Exception {
        EFMServer server = loggedIn("4.0-4.4").getServerInstance();
        // Puts the server clock 3600000 ms, one hour, ahead of the client; the last assertion
        // expects getServerTime to reflect this within 1000 ms.
        map.setClockOffset(3600000);
        Consumer consumer = new Consumer(ConsumerInterest.UNITS, ConsumerInterest.NOTIFIES);
        // Registering the first consumer opens the push stream; the bulk of three entries is the
        // first thing it receives.
        server.getDataStorage().registerConsumer(consumer);
        await(() -> consumer.bulks.size() == 1);

        assertEquals(3, consumer.bulks.get(0).size());
        assertEquals(ConnectionStatus.CONNECTED, server.getDataStorage().getConnectionStatus());
        map.setPosition(4, 53640000, 9980000);
        map.notify(4, "Low battery", true);
        map.setPosition(6, 53650000, 9970000);
        // The three changes are sent in this order, and the UnitId list 4, 4, 6 shows they arrived
        // in the same order.
        await(() -> consumer.singles.size() == 3);
        assertEquals(List.of(4L, 4L, 6L), consumer.values("UnitId"));
        assertEquals(53640000, consumer.singles.get(0).get("Latitude"));
        assertTrue(consumer.singles.get(1).get("NotifyEvents").toString().contains("Low battery"));
        assertEquals(3600000, server.getServerTime() - System.currentTimeMillis(), 1000);
        server.getDataStorage().deregisterConsumer(consumer);
    }

    @Test(timeout = 30000)
    public void replayReturnsTheRecordedHistoryOfTheTimeSpan() throws Exception {
        EFMServer server = loggedIn("4.0-4.4").getServerInstance();
        map.setPosition(4, 53640000, 9980000);
        // One millisecond past the model's current time, so the first position is left out of the
        // span; the 5 ms sleep makes the later changes fall after it.
        long between = map.now() + 1;
        Thread.sleep(5);
        map.setPosition(4, 53641000, 9981000);
        map.notify(4, "Door open", true);

        Map<?, ?> replay = server.getRemoteMapAdapter().getReplayData(between, map.now(), new ConnectionStatistics());
        // Stamps maps unit ids (Long) to their history in time order; unit 4 has two entries, the
        // second position and then the notify.
        List<?> history = (List<?>) ((Map<?, ?>) replay.get("Stamps")).get(4L);
        assertEquals(2, history.size());
        assertEquals(53641000, ((Map<?, ?>) history.get(0)).get("Latitude"));
        assertEquals("Door open", ((Map<?, ?>) history.get(1)).get("NotifyMessage"));
    }

    @Test
    public void deregisteringTheLastConsumerLogsOutAndEndsThePushSession() throws Exception {
        EFMServer server = loggedIn("4.0-4.4").getServerInstance();
        Consumer consumer = new Consumer(ConsumerInterest.UNITS);
        server.getDataStorage().registerConsumer(consumer);
        await(() -> map.pushClients().size() == 1);
        // A thread-safe list, because log records may be published from other threads while the
        // deregistration runs.
        List<String> log = new CopyOnWriteArrayList<>();
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                log.add(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        // The handler is attached only around deregisterConsumer and removed in finally, so other
        // tests log as usual.
        Logger.getLogger(PushConnectionImpl.class.getName()).addHandler(handler);
        try {
            server.getDataStorage().deregisterConsumer(consumer);
        } finally {
            Logger.getLogger(PushConnectionImpl.class.getName()).removeHandler(handler);
        }
        // Asserted without waiting, so the logout and the end of the push session must complete
        // inside deregisterConsumer.
        assertTrue(log.toString(), log.contains("Successfully logged out map client from server."));
        assertTrue(map.pushClients().isEmpty());
        assertEquals(ConnectionStatus.NOT_CONNECTED, server.getDataStorage().getConnectionStatus());
    }

    /** A server that has no unit tree for the user answers GetUnitTree with null: the adapter warns and gives no units. */
    @Test
    public void aServerWithoutUnitTreeForTheUserGivesNoUnits() throws Exception {
        HttpServer noTree = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // The handler reads the first serialized object of a call as the method name. For
        // GetUnitTree it answers a serialized null; every other call's raw bytes are passed to the
        // EfmServer and its answer is sent back unchanged.
        noTree.createContext("/datain/simpleXML-RPC", exchange -> { // the stand-in's answers, but none to GetUnitTree
            byte[] request = exchange.getRequestBody().readAllBytes();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            try (ObjectInputStream call = new ObjectInputStream(new ByteArrayInputStream(request))) {
                if ("GetUnitTree".equals(call.readObject())) {
                    try (ObjectOutputStream none = new ObjectOutputStream(answer)) {
                        none.writeObject(null);
                    }
                } else {
                    HttpURLConnection server = (HttpURLConnection) new URL("http://localhost:" + standIn.getPort() + "/datain/simpleXML-RPC").openConnection();
                    server.setDoOutput(true);
                    server.getOutputStream().write(request);
                    answer.write(server.getInputStream().readAllBytes());
                }
            } catch (ClassNotFoundException ex) {
                throw new IOException(ex);
            }
            exchange.sendResponseHeaders(200, answer.size());
            exchange.getResponseBody().write(answer.toByteArray());
            exchange.close();
        });
        noTree.start();
        try {
            // The adapter is made directly from its factory, without navigation items, so getUnits
            // can be checked on the server instance itself.
            EFMServer server = Lookup.getDefault().lookup(EFMServerManager.class).getAvailableServerAdapters().get("4.0-4.4")
                    .createInstance(new EFMServerData("No tree", "http://localhost:" + noTree.getAddress().getPort()));
            assertTrue(server.login(new Credentials("admin", "secret".toCharArray())).isAccessPermitted());
            assertNull(server.getUnits());
        } finally {
            noTree.stop(0);
        }
    }

    @Test
    public void theAdapterIsChosenByVersion() {
        EFMServerFactory factory = Lookup.getDefault().lookup(EFMServerManager.class).getAvailableServerAdapters().get("4.0-4.4");
        for (String version : new String[] {"4.0.1", "4.1.0", "4.3.2", "4.4.0"}) {
            assertTrue(version, factory.canHandleVersion(version));
        }
        // 4.10.1 must be rejected although, compared as text, "4.10.1" sorts before "4.4.0"; the
        // factory must compare the version's numbers, not its string.
        for (String version : new String[] {"4.5.0", "4.6.0", "4.10.1", "4.12.0", "3.5"}) {
            assertFalse(version, factory.canHandleVersion(version));
        }
    }

    /**
     * The unit tree in the push stream and the logout answer are java.beans XML; they are read as the maps, lists,
     * strings, numbers and booleans they are made of, and a class of any other kind named in them is not made.
     */
    @Test
    public void theServersXmlIsReadAsCollectionsAndValuesOnly() throws Exception {
        HashMap<String, Object> group = new HashMap<>();
        group.put("name", "Apron North");
        group.put("imageName", null);
        group.put("allowsChildren", true);
        // Long keys, a null value, a boolean, a list and a double cover the kinds of value the
        // reader has to rebuild.
        group.put("children", new ArrayList<>(List.of(new HashMap<>(Map.of(3L, new HashMap<>(Map.of("name", "Tug 101", "level", 2.5)))))));
        HashMap<Long, Object> tree = new HashMap<>(Map.of(2L, group));
        ByteArrayOutputStream xml = new ByteArrayOutputStream();
        try (XMLEncoder encoder = new XMLEncoder(xml)) {
            encoder.writeObject(tree);
        }
        // The XML round trip must give back a map equal to the one encoded.
        assertEquals(tree, DataPreparationUtil.createUnitTreeMapFromXml(xml.toString("UTF-8")));

        Probe.made = false;
        // Naming Probe in place of java.util.ArrayList must make the whole result null, and
        // Probe's constructor must not run.
        assertNull(DataPreparationUtil.createUnitTreeMapFromXml(xml.toString("UTF-8").replace("java.util.ArrayList", Probe.class.getName())));
        assertFalse("a class that is no collection of java.util is not made", Probe.made);
    }

    /** A list of this test's own: made, it marks that a class named in the XML was made. */
    public static class Probe extends ArrayList<Object> {

        /**
         * Set only by the constructor, so it shows whether an instance was made while the XML was
         * read.
         */
        static volatile boolean made;

        public Probe() {
            made = true;
        }
    }

    // ------------------------------------------------------------------ the rules they rest on

    @Test
    public void whenTheStreamStopsTheWatchdogReconnectsAndTheDataFlowsAgain() throws Exception {
        EFMServer server = loggedIn("4.0-4.4").getServerInstance();
        Consumer consumer = new Consumer(ConsumerInterest.UNITS);
        server.getDataStorage().registerConsumer(consumer);
        await(() -> consumer.bulks.size() == 1);

        int port = standIn.getPort();
        // The server is stopped and a new one started on the same port with a fresh model, so map
        // is taken again from that model.
        standIn.stop(); // the server restarts
        standIn = EfmServer.start(port, new Model("4.4.0", "admin", "secret"));
        map = standIn.getModel().getMap();
        // A second bulk means the push stream was opened again and the data resent; the new
        // position then has to arrive as a single event.
        await(() -> consumer.bulks.size() == 2);
        map.setPosition(6, 53650000, 9970000);
        await(() -> consumer.singles.size() == 1);
        assertEquals(ConnectionStatus.RECONNECTED, server.getDataStorage().getConnectionStatus());
        server.getDataStorage().deregisterConsumer(consumer);
    }

    /** A consumer that leaves takes its interests along: the stream no longer brings what only it wanted. */
    @Test
    public void aLeavingConsumerNarrowsTheTopicsOfTheStream() throws Exception {
        DataStorage storage = loggedIn("4.0-4.4").getServerInstance().getDataStorage();
        Consumer units = new Consumer(ConsumerInterest.UNITS);
        Consumer notifies = new Consumer(ConsumerInterest.NOTIFIES);
        storage.registerConsumer(units);
        storage.registerConsumer(notifies);
        storage.deregisterConsumer(notifies);
        // Waits until exactly one push client remains on the server after the notifies consumer
        // has left.
        await(() -> map.pushClients().size() == 1);

        map.notify(4, "Low battery", true);
        map.setPosition(4, 53640000, 9980000);
        // The notify is sent before the position, so a single list holding only unit 4's position
        // shows that the notify did not reach this consumer.
        await(() -> !units.singles.isEmpty());
        assertEquals(List.of(4L), units.values("UnitId"));
        assertEquals(53640000, units.singles.get(0).get("Latitude"));
        storage.deregisterConsumer(units);
    }

    /** The reader takes gzipped or plain objects (deciding at the first one), pings, server times and events in order. */
    @Test
    public void theReaderTakesCompressedOrPlainObjectsPingsAndEventsInOrder() throws Exception {
        // The same stream is run once gzipped and once plain. In the plain run, the first "p"
        // fails the byte[] cast, turns compression off and is still delivered as a ping.
        for (boolean compressed : new boolean[] {true, false}) {
            List<Object> seen = new CopyOnWriteArrayList<>();
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(stream)) {
                // Event 3 comes before 2: the reader records 2 as missing and removes it when it
                // arrives. All three are forwarded in arrival order, and no onMissingEvent occurs
                // within 20 s.
                for (Object object : new Object[] {"p", 1234L, event(1), event(3), event(2), "p"}) {
                    out.writeObject(compressed ? gzip(object) : object);
                }
            }
            // A one-element array lets the watchdog, which is made first, reach the reader created
            // after it.
            ConnectionReader[] reader = new ConnectionReader[1];
            ClientWatchdog watchdog = new ClientWatchdog() {
                public void onPingReceived(long timestamp) {
                    seen.add("ping");
                }

                public void onEventReceived(long timestamp) {
                }

                // The end of the byte stream makes readObject throw an EOFException; disconnecting
                // here is what ends the reader's loop, after which "end" is the last entry.
                public void onConnectionError(Throwable ex) {
                    seen.add("end");
                    reader[0].disconnect();
                }

                public void onMissingEvent() {
                    seen.add("missing");
                }

                public void start() {
                }

                public void cancel(boolean force) {
                }
            };
            // A null push connection is enough because the reader reads it only when a number
            // stays missing for over 20 s.
            reader[0] = new ConnectionReader(null, new ObjectInputStream(new ByteArrayInputStream(stream.toByteArray())), watchdog);
            reader[0].addClientListener(new ClientListener() {
                public void onEvent(Map eventMap) {
                    seen.add(eventMap.get("EventNumber"));
                }

                public void onServerTime(long serverTime) {
                    seen.add(serverTime);
                }
            });
            reader[0].start();
            // Bounded so a reader that never stops fails the assertion instead of hanging the
            // test.
            reader[0].join(10000);
            assertEquals(List.of("ping", 1234L, 1, 3, 2, "ping", "end"), seen);
        }
    }

    // ------------------------------------------------------------------ helpers

    private static Map<String, Object> event(int number) {
        Map<String, Object> event = new HashMap<>();
        event.put("DataType", "SingleUnitEvent");
        // An Integer, because the reader casts EventNumber to Integer.
        event.put("EventNumber", number);
        return event;
    }

    private static byte[] gzip(Object object) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the streams before toByteArray writes the GZIP trailer; without it the bytes
        // could not be unpacked.
        try (ObjectOutputStream out = new ObjectOutputStream(new GZIPOutputStream(bytes))) {
            out.writeObject(object);
        }
        return bytes.toByteArray();
    }

    private static Map<String, Object> area(String name, String type) {
        Map<String, Object> area = new HashMap<>();
        area.put("name", name);
        area.put("type", type);
        return area;
    }

    private static List<Object> areaNames(Map<Integer, Map<String, Object>> areas) {
        List<Object> names = new ArrayList<>();
        areas.values().forEach(area -> names.add(area.get("name")));
        return names;
    }

    /** Logs in through the server's Login action, the version as given (or "Auto"), and waits until it has added all its branches. */
    private EFMServerNavigationItem loggedIn(String version) throws Exception {
        // The version is set on the server data before the item is made, so Login uses it; tests
        // pass "4.0-4.4" or AUTO_VERSION.
        EFMServerData data = new EFMServerData("Stand-in 4.4", "http://localhost:" + standIn.getPort());
        data.setVersion(version);
        EFMServerNavigationItem item = new EFMServerNavigationItem(data);
        run(item, "Login");
        // Children appear while the login is still adding branches, so isConnecting must be false
        // as well before the item is used.
        await(() -> !item.getChildren().isEmpty() && !item.isConnecting());
        return item;
    }

    private static Node node(NavigationItem item) {
        return Lookup.getDefault().lookup(NavigationNodeFactoryManager.class).createNode(item);
    }

    private static void run(NavigationItem item, String name) {
        Node node = node(item);
        // Null entries in the action list are skipped before comparing names. The first action
        // whose NAME matches is bound to the node's lookup and performed with a null event.
        for (Action action : node.getActions(true)) {
            if (action != null && name.equals(action.getValue(Action.NAME))) {
                ((ContextAwareAction) action).createContextAwareInstance(node.getLookup()).actionPerformed(null);
                return;
            }
        }
        throw new AssertionError("no action " + name);
    }

    /** Checks the condition on the event thread, where a refresh replaces the children of a branch in one go. */
    private static void await(Callable<Boolean> condition) throws Exception {
        // Up to 150 checks, 100 ms apart, about 15 s in all, then one last check decides the
        // assertion.
        for (int i = 0; i < 150 && !onEventThread(condition); i++) {
            Thread.sleep(100);
        }
        assertTrue("in time", onEventThread(condition));
    }

    private static boolean onEventThread(Callable<Boolean> condition) throws Exception {
        FutureTask<Boolean> check = new FutureTask<>(condition);
        // get blocks until the event thread has run the check; an exception from the condition
        // comes back wrapped in an ExecutionException.
        EventQueue.invokeLater(check);
        return check.get();
    }

    private static NavigationItem child(NavigationItem item, String name) {
        // The first child with the name is used; none fails the test with both names in the
        // message.
        return item.getChildren().stream().filter(child -> name.equals(child.getName())).findFirst()
                .orElseThrow(() -> new AssertionError("no " + name + " below " + item.getName()));
    }

    private static List<String> names(NavigationItem item) {
        List<String> names = new ArrayList<>();
        item.getChildren().forEach(child -> names.add(child.getName()));
        return names;
    }

    /** A consumer as a map module registers it: keeps what the data storage hands it. */
    static class Consumer implements DataConsumer {

        final List<ConsumerInterest> interests;
        /**
         * Copy-on-write lists, because the data storage calls the consumer from its own threads
         * while the test reads the lists.
         */
        final List<List<Map<String, Object>>> bulks = new CopyOnWriteArrayList<>();
        final List<Map<String, Object>> singles = new CopyOnWriteArrayList<>();

        Consumer(ConsumerInterest... interests) {
            // The interests tell the data storage which topics this consumer wants; registering
            // and deregistering consumers changes what the stream brings.
            this.interests = List.of(interests);
        }

        List<Object> values(String key) {
            List<Object> values = new ArrayList<>();
            singles.forEach(single -> values.add(single.get(key)));
            return values;
        }

        public void singleEventReceived(DataStorage.DataType key, Map<String, Object> newData) {
            singles.add(newData);
        }

        public void bulkDataReceived(DataStorage.DataType key, List<Map<String, Object>> newData) {
            bulks.add(newData);
        }

        public List<ConsumerInterest> getInterests() {
            return interests;
        }

        public void measurementsUpdated(String newMeasurements) {
        }

        public void statusModelsUpdated(String newStatusModels) {
        }

        public void statusModelSVGMappingUpdated(String usedStatusModelSVG) {
        }
    }

    /** Answers the program's dialogs: fills in the login, chooses {@link #choice} in a tree, says OK. */
    @ServiceProvider(service = DialogDisplayer.class, supersedes = "org.netbeans.core.windows.services.DialogDisplayerImpl")
    public static class AnsweringDialogDisplayer extends DialogDisplayer {

        @Override
        public Object notify(NotifyDescriptor descriptor) {
            // Only messages that are components are filled; every dialog is answered with OK.
            if (descriptor.getMessage() instanceof Component) {
                fill((Component) descriptor.getMessage());
            }
            return NotifyDescriptor.OK_OPTION;
        }

        private static void fill(Component component) {
            // JPasswordField is checked before JTextField because it is a subclass; in the other
            // order the password field would get the user name.
            if (component instanceof JPasswordField) {
                ((JPasswordField) component).setText(login[1]);
            } else if (component instanceof JTextField) {
                ((JTextField) component).setText(login[0]);
            } else if (component instanceof JTree) {
                JTree tree = (JTree) component;
                // Each row is expanded as it is visited, so getRowCount grows and nested rows are
                // reached by the same loop; if several rows match choice, the last one stays
                // selected.
                for (int row = 0; row < tree.getRowCount(); row++) {
                    tree.expandRow(row);
                    if (tree.getPathForRow(row).getLastPathComponent().toString().equals(choice)) {
                        tree.setSelectionRow(row);
                    }
                }
            } else if (component instanceof Container) {
                for (Component child : ((Container) component).getComponents()) {
                    fill(child);
                }
            }
        }

        @Override
        public java.awt.Dialog createDialog(DialogDescriptor descriptor) {
            // Only notify is answered; a flow that asks for a dialog object fails with this
            // exception.
            throw new UnsupportedOperationException();
        }
    }
}

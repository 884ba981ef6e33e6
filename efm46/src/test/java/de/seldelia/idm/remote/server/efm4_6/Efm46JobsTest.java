/*
 * Drives the 4.6 adapter end to end. A server item is built for the in-process server and its
 * node's menu actions are run as a user would. The navigation tree is then polled on the event
 * thread until a condition holds. Credentials are queued in AnsweringDialogDisplayer before an
 * action runs, and its MESSAGES are checked afterwards, so both are cleared before each test. One
 * server is shared by the class, and tests that change units start their own. The static helpers
 * are reused by the other test class.
 */
package de.seldelia.idm.remote.server.efm4_6;

import de.seldelia.idm.core.gui.navigation.api.Capability;
import de.seldelia.idm.core.gui.navigation.api.Connectable;
import de.seldelia.idm.core.gui.navigation.api.Credentials;
import de.seldelia.idm.core.gui.navigation.api.EFMServerData;
import de.seldelia.idm.core.gui.navigation.api.NavigationItem;
import de.seldelia.idm.core.gui.navigation.api.impl.NavigationNodeFactoryManager;
import de.seldelia.idm.licensing.api.PermissionHandlerFactory;
import de.seldelia.idm.remote.server.api.AbstractRemoteInfoman;
import de.seldelia.idm.remote.server.api.EFMServer;
import de.seldelia.idm.remote.server.api.EFMServerFactory;
import de.seldelia.idm.remote.server.api.EFMServerManager;
import de.seldelia.idm.remote.server.api.IDMLoginResponse;
import de.seldelia.idm.remote.server.navigation.EFMServerNavigationItem;

import java.awt.EventQueue;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.jar.Manifest;

import javax.swing.Action;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.openide.modules.ModuleInstall;
import org.openide.nodes.Node;
import org.openide.util.ContextAwareAction;
import org.openide.util.Lookup;

import standin.efm.EfmServer;
import standin.efm.Model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Runs the jobs of the 4.6 adapter in the program's own actions (from the server node's menu, as
 * the generated layers register them) against the stand-in EFM server started in-process.
 */
public class Efm46JobsTest {

    /**
     * Started once and shared by all tests here. Only its users are changed, by the blocked-user
     * test, never its units, because the first test asserts its exact unit lists.
     */
    private static EfmServer standIn;
    /**
     * Counts the server items created, so each gets a distinct display name. The first is numbered
     * 1, because the increment in serverItem comes before its use.
     */
    private static int servers;
    /**
     * Names of the modules whose installers have run. It is static and guarded by the synchronized
     * restore, so both test classes share one set.
     */
    private static final Set<String> restored = new HashSet<>();

    @BeforeClass
    public static void start() throws Exception {
        // Passes port 0, so url() reads back the port actually taken through getPort(). The same
        // user name and password are what the logins here type.
        standIn = EfmServer.start(0, new Model("4.9.0", "admin", "secret"));
        // Runs the modules' installers before any test builds nodes or asks the lookup for
        // managers.
        restore("de.seldelia.idm.core", "de.seldelia.idm.remote.server");
    }

    /** Runs the installers of the modules, as their manifests name them; each once per run. */
    static synchronized void restore(String... modules) throws Exception {
        for (String module : modules) {
            // Set.add returns false for a module already done, so a second call, as from the other
            // class's @Before, skips it.
            if (!restored.add(module)) {
                continue;
            }
            // Every manifest on the test class path is read, and only one whose OpenIDE-Module
            // value equals the name exactly is used.
            for (URL url : Collections.list(Efm46JobsTest.class.getClassLoader().getResources("META-INF/MANIFEST.MF"))) {
                Manifest manifest = new Manifest(url.openStream());
                if (module.equals(manifest.getMainAttributes().getValue("OpenIDE-Module"))) {
                    // The attribute names the installer's class file as a path, such as
                    // a/b/Installer.class. The next line turns it into a.b.Installer, builds it
                    // through its no-argument constructor and calls restored().
                    String installer = manifest.getMainAttributes().getValue("OpenIDE-Module-Install");
                    ((ModuleInstall) Class.forName(installer.replace(".class", "").replace('/', '.')).getDeclaredConstructor().newInstance()).restored();
                }
            }
        }
    }

    @AfterClass
    public static void stop() {
        // Shuts the shared server down after the last test of the class.
        standIn.stop();
    }

    @Before
    public void clearDialogs() {
        // The displayer's lists are static, so entries left by one test would otherwise reach the
        // next.
        AnsweringDialogDisplayer.MESSAGES.clear();
        AnsweringDialogDisplayer.LOGINS.clear();
    }

    static EFMServerNavigationItem serverItem(String url, String version) {
        EFMServerData data = new EFMServerData("Stand-in " + ++servers, url);
        data.setVersion(version);
        return new EFMServerNavigationItem(data);
    }

    static String url(EfmServer server) {
        return "http://localhost:" + server.getPort();
    }

    /** Runs the action of that name from the item's node menu. */
    static void run(NavigationItem item, String name) {
        // The node comes from the registered node factory, so the actions found are the ones the
        // program puts on the menu.
        Node node = Lookup.getDefault().lookup(NavigationNodeFactoryManager.class).createNode(item);
        for (Action action : node.getActions(true)) {
            // getActions(true) gives the context menu, where null entries are separators and are
            // skipped. The match is on the display name, and the action found is bound to the
            // node's lookup before it runs, as the menu would do.
            if (action != null && name.equals(action.getValue(Action.NAME))) {
                ((ContextAwareAction) action).createContextAwareInstance(node.getLookup()).actionPerformed(null);
                return;
            }
        }
        throw new AssertionError("no action " + name);
    }

    /** Checks the condition on the event thread, where a refresh replaces the children of a branch in one go. */
    static void await(Callable<Boolean> condition) throws Exception {
        // Polls up to 150 times with 100 ms pauses, about 15 seconds, and stops as soon as the
        // condition holds. The final check then passes or fails with "in time".
        for (int i = 0; i < 150 && !onEventThread(condition); i++) {
            Thread.sleep(100);
        }
        assertTrue("in time", onEventThread(condition));
    }

    /**
     * Queues the condition on the event thread and blocks for its result. It must not be called
     * from the event thread, where get would wait for an event queued behind itself. An exception
     * in the condition, such as child()'s AssertionError, returns as an ExecutionException and
     * ends the wait without a retry.
     */
    private static boolean onEventThread(Callable<Boolean> condition) throws Exception {
        FutureTask<Boolean> check = new FutureTask<>(condition);
        EventQueue.invokeLater(check);
        return check.get();
    }

    /**
     * Returns the first child with that exact name, in the item's child order; a missing child
     * fails the test at once.
     */
    static NavigationItem child(NavigationItem item, String name) {
        for (NavigationItem child : item.getChildren()) {
            if (name.equals(child.getName())) {
                return child;
            }
        }
        throw new AssertionError("no " + name + " below " + item.getName());
    }

    /**
     * Keeps the item's own child order, so tests compare the result against ordered lists.
     */
    static List<String> names(NavigationItem item) {
        List<String> names = new ArrayList<>();
        for (NavigationItem child : item.getChildren()) {
            names.add(child.getName());
        }
        return names;
    }

    /**
     * Gives the adapter's version key directly, unlike the auto-version test. Returns once Units
     * is shown and connecting has ended.
     */
    static EFMServerNavigationItem loggedIn(EfmServer server) throws Exception {
        EFMServerNavigationItem item = serverItem(url(server), ">= 4.6.0");
        AnsweringDialogDisplayer.LOGINS.add(new String[] {"admin", "secret"});
        run(item, "Login");
        await(() -> names(item).contains("Units") && !item.isConnecting());
        return item;
    }

    @Test
    public void loginWithAutoVersionShowsTheUnitsWithTheirProperties() throws Exception {
        // AUTO_VERSION leaves the adapter to be chosen at login. The assertion below expects the
        // reported version to pick the >= 4.6.0 adapter.
        EFMServerNavigationItem item = serverItem(url(standIn), EFMServerManager.AUTO_VERSION);
        AnsweringDialogDisplayer.LOGINS.add(new String[] {"admin", "secret"});
        run(item, "Login");
        await(() -> names(item).contains("Units") && !item.isConnecting());

        assertEquals(">= 4.6.0", item.getServerData().getVersion());
        assertTrue(PermissionHandlerFactory.getDefault().isSuperadmin(item.getServerData()));
        NavigationItem units = child(item, "Units");
        // These lists come from the server's initial model, which is why no test in this class
        // adds units to the shared server.
        assertEquals(List.of("Apron North", "Workshop"), names(units));
        assertEquals(List.of("Tug 101", "Tug 102"), names(child(units, "Apron North")));
        AbstractRemoteInfoman tug = (AbstractRemoteInfoman) child(child(units, "Apron North"), "Tug 102");
        assertEquals("IM-4", tug.getSerialNumber());
        assertEquals("INFOMAN", tug.getDeviceType().toString());
        assertEquals("127.0.0.1", ((Connectable) tug).getIPAddress());
        assertEquals("1.12.3", tug.getSoftwareVersion());
        assertTrue(tug.getEnv().containsKey("sync_time"));
        assertEquals("de/seldelia/idm/remote/server/resources/units/Infoman.png", tug.getIconBaseWithExtension());
    }

    @Test
    public void wrongPasswordShowsTheFailureAndAsksAgain() throws Exception {
        EFMServerNavigationItem item = serverItem(url(standIn), ">= 4.6.0");
        // Queues the refused login and then the right one for the dialog shown again. The test
        // expects both to be used and exactly one failure message shown.
        AnsweringDialogDisplayer.LOGINS.add(new String[] {"admin", "wrong"});
        AnsweringDialogDisplayer.LOGINS.add(new String[] {"admin", "secret"});
        run(item, "Login");
        await(() -> !item.getChildren().isEmpty());

        assertEquals(List.of("The user name or the password is incorrect."), AnsweringDialogDisplayer.MESSAGES);
        assertTrue(AnsweringDialogDisplayer.LOGINS.isEmpty());
    }

    @Test
    public void serverNotRunningGivesTheConnectError() throws Exception {
        int port;
        // Binding port 0 and closing the socket at once gives a port with nothing listening, so
        // the login's connection is refused.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        EFMServerNavigationItem item = serverItem("http://localhost:" + port, EFMServerManager.AUTO_VERSION);
        AnsweringDialogDisplayer.LOGINS.add(new String[] {"admin", "secret"});
        run(item, "Login");
        await(() -> !AnsweringDialogDisplayer.MESSAGES.isEmpty());

        assertEquals(List.of("The server could not be reached."), AnsweringDialogDisplayer.MESSAGES);
    }

    @Test
    public void logoffClearsTheBranchAndThePermissions() throws Exception {
        EFMServerNavigationItem item = loggedIn(standIn);
        // The assertions follow without await, so the branch, permissions and login response are
        // expected to be cleared by the time the action returns.
        run(item, "Logoff");

        assertTrue(item.getChildren().isEmpty());
        assertFalse(PermissionHandlerFactory.getDefault().isSuperadmin(item.getServerData()));
        assertNull(item.getServerInstance().getLoginResponse());
    }

    @Test
    public void refreshShowsUnitsAddedOrRenamedOnTheServer() throws Exception {
        // Uses a server of its own, since adding units to the shared one would change the lists
        // the first test asserts.
        EfmServer changing = EfmServer.start(0, new Model("4.9.0", "admin", "secret"));
        try {
            EFMServerNavigationItem item = loggedIn(changing);
            changing.getModel().addUnit("Workshop", "Loader 9", "INFOMAN_EFM");
            Model.Unit tug = changing.getModel().addUnit("Hangar", "Tug 7", "INFOMAN");
            // Renaming after adding checks that the refresh shows the current name, Tug 77, and
            // not the name the unit was created with.
            changing.getModel().renameUnit(tug.getId(), "Tug 77");
            run(item, "Refresh Tree");
            // Hangar appears only once the refresh takes effect. child() for Units cannot fail
            // here, because loggedIn already waited for it.
            await(() -> names(child(item, "Units")).contains("Hangar"));

            assertEquals(List.of("Tug 77"), names(child(child(item, "Units"), "Hangar")));
            assertEquals(List.of("Loader 7", "Loader 9"), names(child(child(item, "Units"), "Workshop")));
        } finally {
            changing.stop();
        }
    }

    /** The capabilities that hang on the reported version, and the time zone, through the adapter. */
    @Test
    public void timeZoneAndVersionCapabilitiesComeFromTheServer() throws Exception {
        // Reports 4.6.0, the lowest version this adapter accepts, so the capabilities below are
        // those tied to that version.
        EfmServer old = EfmServer.start(0, new Model("4.6.0", "admin", "secret"));
        try {
            old.getModel().setTimeZone("America/New_York");
            // Uses the adapter directly instead of the menu, so no dialog or tree takes part.
            EFMServerFactory factory = Lookup.getDefault().lookup(EFMServerManager.class).getAvailableServerAdapters().get(">= 4.6.0");
            EFMServer server = factory.createInstance(new EFMServerData("Old stand-in", url(old)));
            assertTrue(server.login(new Credentials("admin", "secret".toCharArray())).isAccessPermitted());

            assertEquals("America/New_York", server.getTimeZoneID());
            assertTrue(server.getCapabilities().containsAll(List.of(Capability.WAY_PATH, Capability.ROUTING, Capability.OPERATOR_OVERVIEW)));
            assertFalse(server.getCapabilities().contains(Capability.INFOMANEFM_CONFIG_UPDATE));
            assertFalse(server.getCapabilities().contains(Capability.USEUSER_VALIDATION));
        } finally {
            old.stop();
        }
    }

    /** LoginAction shows "user blocked" for a blocked user: the adapter must hand on the server's marker. */
    @Test
    public void aBlockedUserIsRefusedWithTheBlockedMarker() throws Exception {
        // Adds a user flagged as blocked to the shared server; users do not appear in the unit
        // tree that the other tests assert.
        standIn.getModel().addUser("blocked", "blocked", true, "superadmin");
        EFMServer server = Lookup.getDefault().lookup(EFMServerManager.class).getAvailableServerAdapters().get(">= 4.6.0")
                .createInstance(new EFMServerData("Blocked", url(standIn)));
        IDMLoginResponse response = server.login(new Credentials("blocked", "blocked".toCharArray()));

        assertFalse(response.isAccessPermitted());
        // The refused response carries the marker in place of permissions.
        assertEquals(List.of("userBlocked"), response.getPermissions());
    }

    @Test
    public void theAdapterIsChosenByVersion() {
        EFMServerFactory factory = Lookup.getDefault().lookup(EFMServerManager.class).getAvailableServerAdapters().get(">= 4.6.0");
        // Versions compare part by part as numbers. 4.10 is accepted although it sorts below 4.6
        // as text, and 5 with no minor part is accepted.
        for (String version : new String[] {"4.6.0", "4.9.0", "4.10", "5", "5.0.1"}) {
            assertTrue(version, factory.canHandleVersion(version));
        }
        // 4 alone is rejected as below 4.6, as are the empty string and a non-numeric part.
        for (String version : new String[] {"4.5.9", "4.4.0", "3.5", "4", "", "4.x"}) {
            assertFalse(version, factory.canHandleVersion(version));
        }
    }
}

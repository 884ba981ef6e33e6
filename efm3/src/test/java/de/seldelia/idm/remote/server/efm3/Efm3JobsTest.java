/*
 * Drives the 3.x adapter end to end. restoreModules runs two module installers once. Each test
 * then starts a fresh in-process EFM server with user admin and password secret, and logs in
 * through the server node's Login action while AnsweringDialogDisplayer answers the dialogs from
 * its queues. Helpers find actions by display name, walk the navigation tree by child names and
 * poll until asynchronous work has finished. The assertions read tree contents, node property
 * sets, recorded messages and the exceptions thrown by unsupported calls.
 */
package de.seldelia.idm.remote.server.efm3;

import de.seldelia.idm.core.gui.navigation.api.EFMServerData;
import de.seldelia.idm.core.gui.navigation.api.NavigationItem;
import de.seldelia.idm.core.gui.navigation.api.impl.NavigationNodeFactoryManager;
import de.seldelia.idm.remote.server.api.AbstractRemoteInfoman;
import de.seldelia.idm.remote.server.api.EFMServer;
import de.seldelia.idm.remote.server.api.EFMServerManager;
import de.seldelia.idm.remote.server.navigation.DatasyncTaskNavigationItem;
import de.seldelia.idm.remote.server.navigation.EFMServerNavigationItem;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.jar.Manifest;

import javax.swing.Action;
import javax.swing.JMenu;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.openide.modules.ModuleInstall;
import org.openide.nodes.Node;
import org.openide.util.ContextAwareAction;
import org.openide.util.Lookup;
import org.openide.util.actions.Presenter;

import standin.efm.EfmServer;
import standin.efm.Model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Runs the jobs of the 3.x adapter through the program's own actions, nodes and services against
 * the stand-in EFM server started in-process, reporting version 3.5.
 */
public class Efm3JobsTest {

    private EfmServer standIn;
    /**
     * Static, so each login across all tests builds server data with a distinct name ending in a
     * rising number.
     */
    private static int servers;

    @BeforeClass
    public static void restoreModules() throws Exception {
        // Calls restored() on the installers of these two modules, as the module system would at
        // startup, because these tests start no module system themselves.
        for (String module : new String[] {"de.seldelia.idm.core", "de.seldelia.idm.remote.server"}) {
            // Every manifest on the class path is scanned, so a module found in two jars would
            // have its installer run twice.
            for (URL url : Collections.list(Efm3JobsTest.class.getClassLoader().getResources("META-INF/MANIFEST.MF"))) {
                Manifest manifest = new Manifest(url.openStream());
                if (module.equals(manifest.getMainAttributes().getValue("OpenIDE-Module"))) {
                    // The installer is given as a class-file path. Removing .class and turning
                    // slashes into dots yields the class name, so x/y/Installer.class becomes
                    // x.y.Installer.
                    String installer = manifest.getMainAttributes().getValue("OpenIDE-Module-Install");
                    ((ModuleInstall) Class.forName(installer.replace(".class", "").replace('/', '.')).getDeclaredConstructor().newInstance()).restored();
                }
            }
        }
    }

    @Before
    public void start() throws Exception {
        // Port 0 is passed at start, and login later reads the real port back through getPort. The
        // model reports version 3.5 and accepts admin/secret.
        standIn = EfmServer.start(0, new Model("3.5", "admin", "secret"));
        // The dialog state is static and outlives a test, so it is emptied before each one.
        AnsweringDialogDisplayer.MESSAGES.clear();
        AnsweringDialogDisplayer.LOGINS.clear();
    }

    @After
    public void stop() {
        standIn.stop();
    }

    private EFMServerNavigationItem login(String version, String[]... logins) throws Exception {
        // Pre-increment numbers the first server 1.
        EFMServerData data = new EFMServerData("Stand-in " + ++servers, "http://localhost:" + standIn.getPort());
        data.setVersion(version);
        EFMServerNavigationItem item = new EFMServerNavigationItem(data);
        // Credentials are queued before the action runs, because the login dialog takes them from
        // the queue when it is shown.
        Collections.addAll(AnsweringDialogDisplayer.LOGINS, logins);
        run(item, "Login");
        // Login finishes asynchronously; the item is taken as logged in once it has children and
        // no longer reports that it is connecting.
        await(() -> !item.getChildren().isEmpty() && !item.isConnecting());
        return item;
    }

    private static Node node(NavigationItem item) {
        // Nodes come from the registered factory manager, so the actions and property sets are the
        // ones the application builds.
        return Lookup.getDefault().lookup(NavigationNodeFactoryManager.class).createNode(item);
    }

    /** Runs the action of that name from the item's node menu. */
    private static void run(NavigationItem item, String name) {
        Node node = node(item);
        for (Action action : node.getActions(true)) {
            // Null entries in a node's action array are separators and are skipped. The match is
            // on the display name, such as Login or Refresh Tree.
            if (action != null && name.equals(action.getValue(Action.NAME))) {
                ((ContextAwareAction) action).createContextAwareInstance(node.getLookup()).actionPerformed(null);
                return;
            }
        }
        throw new AssertionError("no action " + name);
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        // Polls up to 150 times at 100 ms, about 15 seconds, then checks once more so a timeout
        // fails with the message "in time".
        for (int i = 0; i < 150 && !condition.call(); i++) {
            Thread.sleep(100);
        }
        assertTrue("in time", condition.call());
    }

    /**
     * Returns the first child with that name, and fails the test with the name and the parent if
     * there is none.
     */
    private static NavigationItem child(NavigationItem item, String name) {
        for (NavigationItem child : item.getChildren()) {
            if (name.equals(child.getName())) {
                return child;
            }
        }
        throw new AssertionError("no " + name + " below " + item.getName());
    }

    private static List<String> names(NavigationItem item) {
        List<String> names = new ArrayList<>();
        for (NavigationItem child : item.getChildren()) {
            names.add(child.getName());
        }
        return names;
    }

    private static AbstractRemoteInfoman tug(EFMServerNavigationItem item) {
        // Walks the path Units, Apron North, Tug 102. The cast relies on the unit items below a
        // group being remote Infoman objects.
        return (AbstractRemoteInfoman) child(child(child(item, "Units"), "Apron North"), "Tug 102");
    }

    @Test
    public void autoLoginPicksThe3xAdapterRefusesAWrongPasswordLogsOffAndRefreshes() throws Exception {
        // With AUTO_VERSION the client detects the version itself; the server reports 3.5, and the
        // test expects that to select the 3.x adapter.
        EFMServerNavigationItem item = login(EFMServerManager.AUTO_VERSION, new String[] {"admin", "secret"});
        assertEquals("3.x", item.getServerData().getVersion());
        assertEquals(List.of("Apron North", "Workshop"), names(child(item, "Units")));
        assertEquals(List.of("Tug 101", "Tug 102"), names(child(child(item, "Units"), "Apron North")));

        run(item, "Logoff");
        // Logoff empties the children at once, with no waiting.
        assertTrue(item.getChildren().isEmpty());
        // Two pairs are queued. The first has a wrong password and is refused, which yields one
        // message and a further login dialog; the second pair answers that dialog.
        Collections.addAll(AnsweringDialogDisplayer.LOGINS, new String[] {"admin", "wrong"}, new String[] {"admin", "secret"});
        run(item, "Login");
        await(() -> !item.getChildren().isEmpty());
        // Exactly one message is expected: the refusal. The successful retry adds none.
        assertEquals(List.of("The user name or the password is incorrect."), AnsweringDialogDisplayer.MESSAGES);

        // The unit is added on the server side only; the tree shows it after Refresh Tree.
        standIn.getModel().addUnit("Hangar", "Tug 7", "INFOMAN");
        run(item, "Refresh Tree");
        await(() -> names(child(item, "Units")).contains("Hangar"));
        assertEquals(List.of("Tug 7"), names(child(child(item, "Units"), "Hangar")));
    }

    @Test
    public void theInfomanSetupIsShownInTheUnitsEnvironmentProperties() throws Exception {
        AbstractRemoteInfoman tug = tug(login("3.x", new String[] {"admin", "secret"}));
        // Expects the unit's version after getSoftwareVersion has stripped any leading V.
        assertEquals("1.12.3", tug.getSoftwareVersion());

        Node node = node(tug);
        // Property sets load asynchronously; the environment set is the second one once it has
        // appeared.
        await(() -> node.getPropertySets().length == 2);
        Node.PropertySet env = node.getPropertySets()[1];
        assertEquals("env", env.getName());
        assertEquals("Last synchronisation", env.getProperties()[1].getDisplayName());
        // The value must start with a three-letter day, a day number, a three-letter month and a
        // four-digit year.
        assertTrue(env.getProperties()[1].getValue().toString().matches("\\w{3}, \\d+ \\w{3} \\d{4} .*"));
    }

    @Test
    public void aSavedConfigurationBecomesATaskWithTheChosenSoftwareBelowTheUnit() throws Exception {
        AbstractRemoteInfoman tug = tug(login("3.x", new String[] {"admin", "secret"}));
        File configuration = File.createTempFile("tug102", ".properties");
        configuration.deleteOnExit();
        Files.write(configuration.toPath(), "unit.name=Tug 102\n".getBytes(StandardCharsets.UTF_8));
        // Saving returns true, and afterwards the unit node holds exactly one task.
        assertTrue(tug.saveConfiguration(configuration));

        Node[] tasks = node(tug).getChildren().getNodes(true);
        assertEquals(1, tasks.length);
        NavigationItem task = tasks[0].getLookup().lookup(DatasyncTaskNavigationItem.class);
        // The task lists the file name and the software version that was chosen.
        // AnsweringDialogDisplayer picks the last combo entry, which is infomanEFM-1.0.0.
        assertEquals(List.of(configuration.getName(), "infomanEFM-1.0.0"), names(task));
    }

    @Test
    public void whatA3xServerLacksAnswersAsTheCodeSays() throws Exception {
        EFMServerNavigationItem item = login("3.x", new String[] {"admin", "secret"});
        EFMServer server = item.getServerInstance();
        // Each of the three calls must throw UnsupportedOperationException. A normal return
        // reaches fail, and any other exception ends the test with an error.
        for (Callable<?> call : List.<Callable<?>>of(server::getDataStorage, server::getNotInstalledUnits,
                () -> server.getRemoteUpdateAdapter().getAvailableResources(null, null))) {
            try {
                call.call();
                fail("not supported");
            } catch (UnsupportedOperationException expected) {
            }
        }
        assertNull(server.getUnitAdministration());

        Node node = node(tug(item));
        for (Action action : node.getActions(true)) {
            if (action != null && "Callback".equals(action.getValue(Action.NAME))) {
                Action menu = ((ContextAwareAction) action).createContextAwareInstance(node.getLookup());
                // The first item of the Callback popup menu must be disabled for a 3.x unit.
                assertFalse(((JMenu) ((Presenter.Popup) menu).getPopupPresenter()).getItem(0).isEnabled());
                // Returning here skips the final fail.
                return;
            }
        }
        fail("no Callback menu");
    }
}

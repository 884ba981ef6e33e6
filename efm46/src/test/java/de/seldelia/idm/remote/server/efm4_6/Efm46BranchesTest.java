/*
 * Drives the remote-server module's navigation nodes, dialogs and update helpers against an
 * EfmServer started in-process. Results are checked through the RemoteUpdateAdapter and the
 * server's model. Before each test the static MESSAGES and ANSWERS queues of
 * AnsweringDialogDisplayer are emptied, and a new server is started and logged into; after each
 * test it is stopped. Dialogs are answered by pushing functions onto ANSWERS in exactly the order
 * the code under test opens them, and shown texts are read back from MESSAGES by index. Helpers
 * from Efm46JobsTest find children by display name and wait for asynchronous conditions.
 */
package de.seldelia.idm.remote.server.efm4_6;

import de.seldelia.domain.values.datasync.DatasyncMetainfoValue;
import de.seldelia.domain.values.datasync.DatasyncResourceValue;
import de.seldelia.domain.values.datasync.DatasyncTaskValue;
import de.seldelia.idm.core.gui.navigation.api.Device.DeviceType;
import de.seldelia.idm.core.gui.navigation.api.NavigationItem;
import de.seldelia.idm.core.gui.navigation.api.RemoteDevice;
import de.seldelia.idm.core.gui.navigation.api.impl.NavigationNodeFactoryManager;
import de.seldelia.idm.core.util.Configuration;
import de.seldelia.idm.core.util.RemoteUpdateHelper;
import de.seldelia.idm.remote.server.api.AbstractRemoteInfoman;
import de.seldelia.idm.remote.server.api.RemoteUpdateAdapter;
import de.seldelia.idm.remote.server.gui.TimeResourceSelectorPanel;
import de.seldelia.idm.remote.server.navigation.EFMServerNavigationItem;
import de.seldelia.idm.remote.server.util.RemoteUpdateHandler;
import de.seldelia.idm.software.archive.api.AbstractInfomanEFMSoftwareBundle;
import de.seldelia.idm.software.archive.api.AbstractInfomanSoftwareBundle;
import de.seldelia.idm.software.archive.api.InfomanSoftwareArchiveManager;
import de.seldelia.idm.software.archive.util.FileUtil;

import java.awt.Component;
import java.awt.Container;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Stream;

import javax.swing.Action;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.openide.NotifyDescriptor;
import org.openide.nodes.Node;
import org.openide.nodes.Node.Property;
import org.openide.util.ContextAwareAction;
import org.openide.util.Lookup;
import org.openide.util.actions.Presenter;
import org.openide.util.lookup.ServiceProvider;

import standin.efm.EfmServer;
import standin.efm.Model;

import static de.seldelia.idm.remote.server.efm4_6.AnsweringDialogDisplayer.ANSWERS;
import static de.seldelia.idm.remote.server.efm4_6.AnsweringDialogDisplayer.MESSAGES;
import static de.seldelia.idm.remote.server.efm4_6.Efm46JobsTest.await;
import static de.seldelia.idm.remote.server.efm4_6.Efm46JobsTest.child;
import static de.seldelia.idm.remote.server.efm4_6.Efm46JobsTest.loggedIn;
import static de.seldelia.idm.remote.server.efm4_6.Efm46JobsTest.names;
import static de.seldelia.idm.remote.server.efm4_6.Efm46JobsTest.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The branches of the server tree below a logged-in server and the unit jobs (callback flag,
 * remote update, configuration), through the program's registrations against the stand-in EFM
 * server started in-process.
 */
public class Efm46BranchesTest {

    /**
     * Replaced for each test by login(), so every test talks to its own server instance.
     */
    private EfmServer standIn;
    /**
     * The navigation item of the logged-in server, the root from which every unit and branch
     * lookup starts.
     */
    private EFMServerNavigationItem server;

    /** An Infoman bundle installed locally, holding a Telit modem firmware (not in the archive module). */
    @ServiceProvider(service = AbstractInfomanSoftwareBundle.class)
    public static class TelitBundle extends AbstractInfomanSoftwareBundle {

        @Override
        public Type getType() {
            return Type.INFOMAN_EFM;
        }

        @Override
        public String getVersion() {
            return "1.13.0";
        }

        @Override
        public String getFilename() {
            return "infoman-1.13.0.zip";
        }

        @Override
        public InputStream getResource(String name) {
            // Supplies no resources. The modem firmware test writes its file straight into this
            // bundle's extract directory instead.
            return null;
        }
    }

    @BeforeClass
    public static void install() throws Exception {
        // Runs once for the class, through Efm46JobsTest.restore, before any per-test login.
        Efm46JobsTest.restore("de.seldelia.idm.core", "de.seldelia.idm.remote.server", "de.seldelia.idm.software.archive");
    }

    @Before
    public void login() throws Exception {
        // Both queues are static and shared by all tests, so leftovers from an earlier test would
        // otherwise answer this test's first dialogs.
        MESSAGES.clear();
        ANSWERS.clear();
        // Each test starts from a new Model, so tasks and flags set by one test do not carry into
        // the next.
        standIn = EfmServer.start(0, new Model("4.9.0", "admin", "secret"));
        server = loggedIn(standIn);
    }

    @After
    public void stop() {
        standIn.stop();
    }

    private AbstractRemoteInfoman unit(String group, String name) {
        // Units are found under Units, then their group, then their own display name.
        return (AbstractRemoteInfoman) child(child(child(server, "Units"), group), name);
    }

    private RemoteUpdateAdapter adapter() {
        return server.getServerInstance().getRemoteUpdateAdapter();
    }

    private DatasyncResourceValue software() throws Exception {
        // Takes the first software resource the server offers for INFOMAN_EFM; the assertions
        // expect it to be infomanEFM-1.0.0.
        return adapter().getAvailableSoftware(DeviceType.INFOMAN_EFM).iterator().next();
    }

    private DatasyncTaskValue softwareTask(AbstractRemoteInfoman unit) throws Exception {
        // Creates the task directly through the adapter with a valid-from of 0. No dialog opens,
        // so ANSWERS is left untouched.
        return adapter().createTask(unit.getDeviceType(), RemoteUpdateHandler.createDatasyncTask(unit, "Software", software(), 0));
    }

    private static Node node(NavigationItem item) {
        // Builds a new node through the registered factory manager on each call, not one held by a
        // tree view.
        return Lookup.getDefault().lookup(NavigationNodeFactoryManager.class).createNode(item);
    }

    private static Object property(Node node, String set, String name) throws Exception {
        for (Node.PropertySet propertySet : node.getPropertySets()) {
            for (Property<?> property : propertySet.getProperties()) {
                // Matches by the display names of both the set and the property. The first match
                // wins, and no match fails the test naming the set/name pair.
                if (set.equals(propertySet.getDisplayName()) && name.equals(property.getDisplayName())) {
                    return property.getValue();
                }
            }
        }
        throw new AssertionError("no " + set + "/" + name);
    }

    /**
     * Depth-first with a parent before its children, so list indexes follow the dialog's component
     * order.
     */
    private static <T> List<T> components(Component root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof Container) {
            for (Component child : ((Container) root).getComponents()) {
                found.addAll(components(child, type));
            }
        }
        return found;
    }

    /** The resource list of the update dialog (the other combo box lists the time zones). */
    private static JComboBox<?> resources(NotifyDescriptor dialog) {
        // Index 1 relies on the time-zone combo box coming first in that order.
        return components((Component) dialog.getMessage(), JComboBox.class).get(1);
    }

    private static List<String> resourceNames(DatasyncTaskValue task) {
        List<String> names = new ArrayList<>();
        for (DatasyncResourceValue resource : task.getResources()) {
            names.add(resource.getResourceName());
        }
        return names;
    }

    private static String metainfo(DatasyncResourceValue resource, String key) {
        for (DatasyncMetainfoValue info : resource.getMetainfos()) {
            if (key.equals(info.getKey())) {
                return info.getValue();
            }
        }
        // Returns null when the key is absent, which makes assertEquals report a missing key as a
        // mismatch.
        return null;
    }

    @Test
    public void aUnitShowsItsTasksPropertiesAndEnvironment() throws Exception {
        AbstractRemoteInfoman tug = unit("Apron North", "Tug 101");
        DatasyncTaskValue task = softwareTask(tug);
        Node node = node(tug);

        assertEquals("de/seldelia/idm/remote/server/resources/units/Infoman.png", tug.getIconBaseWithExtension());
        Node[] tasks = node.getChildren().getNodes(true);
        // The software task is the unit node's first child, and the task's first child is its
        // resource.
        assertEquals("Task " + task.getTaskId(), tasks[0].getDisplayName());
        assertEquals("infomanEFM-1.0.0", tasks[0].getChildren().getNodes(true)[0].getDisplayName());
        assertEquals("EFM-" + tug.getUnitId(), property(node, "Unit", "Serial number"));
        assertEquals("INFOMAN_EFM", property(node, "Unit", "Device type"));
        // The Environment property set arrives asynchronously, so the test waits until the node
        // has two sets before reading it.
        await(() -> node.getPropertySets().length == 2);
        // Only the shape is checked, a word, a comma and a space and then the rest, because the
        // value depends on when the test runs.
        assertTrue(property(node, "Environment", "Last synchronisation").toString().matches("\\w+, .*"));
    }

    @Test
    public void theCallbackMenuSetsTheFlagOnTheServer() throws Exception {
        AbstractRemoteInfoman tug = unit("Apron North", "Tug 102");
        Node node = node(tug);
        // Only the action named Callback is used. Its popup menu comes from a context-aware copy
        // bound to this node's lookup.
        for (Action action : node.getActions(true)) {
            if (action != null && "Callback".equals(action.getValue(Action.NAME))) {
                Action callback = ((ContextAwareAction) action).createContextAwareInstance(node.getLookup());
                JMenu menu = (JMenu) ((Presenter.Popup) callback).getPopupPresenter();
                assertEquals("Set Callback Flag", menu.getItem(0).getText());
                assertTrue(menu.getItem(0).isEnabled());
                menu.getItem(0).doClick();
            }
        }
        // The click reaches the server asynchronously, hence the wait on the model.
        await(() -> standIn.getModel().isCallback(tug.getUnitId()));
    }

    @Test
    public void softwareAndModemFirmwareUpdatesBecomeTasksOfTheUnits() throws Exception {
        AbstractRemoteInfoman efm = unit("Apron North", "Tug 101");
        // AnsweringDialogDisplayer first records the dialog's title as MESSAGES.get(0). This
        // answer then adds the first item of the first (time-zone) combo box as MESSAGES.get(1),
        // which is checked at the end, and picks the second resource.
        ANSWERS.add(dialog -> {
            MESSAGES.add(String.valueOf(components((Component) dialog.getMessage(), JComboBox.class).get(0).getItemAt(0)));
            resources(dialog).setSelectedIndex(1);
            return NotifyDescriptor.OK_OPTION;
        });
        adapter().createTask(efm.getDeviceType(), RemoteUpdateHandler.createDatasyncTask(true, true, true, efm, "Software"));

        // the modem firmware is a new resource uploaded with the task, from a Telit file of the archive
        AbstractRemoteInfoman infoman = unit("Apron North", "Tug 102");
        File firmware = new File(FileUtil.getExtractDirectory(new TelitBundle()), "MODEM_FIRMWARE/HE910_12.00.008.ldr");
        // Creates the MODEM_FIRMWARE folder below the bundle's extract directory when it is not
        // there yet.
        firmware.getParentFile().mkdirs();
        Files.write(firmware.toPath(), telitFile("12.00.008.1", "HE910"));
        // Three answers follow in the order the dialogs open: the last entry of the resource list,
        // then the first entry of the file list, then a plain confirmation.
        ANSWERS.add(dialog -> {
            JComboBox<?> resources = resources(dialog);
            resources.setSelectedIndex(resources.getItemCount() - 1);
            return NotifyDescriptor.OK_OPTION;
        });
        ANSWERS.add(dialog -> {
            components((Component) dialog.getMessage(), JList.class).get(0).setSelectedIndex(0);
            return NotifyDescriptor.OK_OPTION;
        });
        ANSWERS.add(dialog -> NotifyDescriptor.OK_OPTION);
        DatasyncResourceValue upload = RemoteUpdateHandler.selectResource(true, true, true, true, infoman.getDeviceType(),
                "Telit Modem Firmware", adapter(), server.getServerInstance().getTimeZoneID(), null, infoman);
        // isOpen reads /proc, so this check needs a Linux-style procfs.
        assertFalse("the firmware file is closed after the upload", isOpen(firmware));
        // The uploaded resource's own valid-from time becomes the start of the task.
        adapter().createTask(infoman.getDeviceType(), RemoteUpdateHandler.createDatasyncTask(infoman, "Telit Modem Firmware", upload, upload.getValidFrom()));

        assertTrue(MESSAGES.toString(), MESSAGES.get(1).endsWith("(server)"));
        assertEquals(List.of("infomanEFM-1.0.0"), resourceNames(adapter().getTasks(efm.getId()).iterator().next()));
        DatasyncTaskValue modemTask = adapter().getTasks(infoman.getId()).iterator().next();
        assertEquals("telitModemFirmwareUpdate", modemTask.getTaskInfo());
        assertEquals("HE910", metainfo(modemTask.getResources().get(0), "modemType"));
        assertEquals("12.00.008", metainfo(modemTask.getResources().get(0), "modemFirmwareVersion"));
        // Exactly one task node shows under the unit after the upload.
        assertEquals(1, node(infoman).getChildren().getNodes(true).length);
    }

    /** A Telit file: a header of 74 bytes (size, software version, product name, three numbers), then one block. */
    private static byte[] telitFile(String version, String product) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(74);
        out.write(0);
        // Both text fields are zero-padded to 32 bytes; 2 + 32 + 32 + 8 gives the 74-byte header.
        out.writeBytes(Arrays.copyOf(version.getBytes(StandardCharsets.US_ASCII), 32));
        out.writeBytes(Arrays.copyOf(product.getBytes(StandardCharsets.US_ASCII), 32));
        out.writeBytes(new byte[8]);
        out.writeBytes(new byte[] {3, 0, 1, 2, 3, 4});
        return out.toByteArray();
    }

    /**
     * Updates Apron North with Tug 101's configuration file of these settings, choosing the software, and
     * answers the question whether only the changed settings are sent with the given answer.
     */
    private File updateApronNorth(String settings, Function<NotifyDescriptor, Object> diffAnswer) throws Exception {
        File changed = File.createTempFile("tug101", ".iefm");
        // The settings go into a temporary .iefm file that is handed over as Tug 101's
        // configuration.
        Files.writeString(changed.toPath(), settings);
        // The three answers match the order of the dialogs: a notice about the platform, the
        // software choice (second resource), then the caller's answer to the diff question.
        ANSWERS.add(dialog -> NotifyDescriptor.OK_OPTION); // the hardware platform is not known
        ANSWERS.add(dialog -> {
            resources(dialog).setSelectedIndex(1);
            return NotifyDescriptor.OK_OPTION;
        });
        ANSWERS.add(diffAnswer);
        // Tug 101 is the only entry in the map, so the group update touches one unit.
        Lookup.getDefault().lookup(RemoteUpdateHelper.class).updateRemoteDevices(true, "Apron North", DeviceType.INFOMAN_EFM,
                Map.<RemoteDevice, Configuration>of(unit("Apron North", "Tug 101"), new Configuration("Tug 101", changed, true)));
        return changed;
    }

    @Test
    public void aGroupConfigurationUpdateIsScheduledAsBatchOfDiffs() throws Exception {
        AbstractRemoteInfoman tug = unit("Apron North", "Tug 101");
        // YES sends only the changed lines. ATNAME equals the unit's current value, so only the
        // ATSERIAL line remains in the resource.
        File changed = updateApronNorth("ATNAME=Tug 101\nATSERIAL=EFM-77\n", dialog -> NotifyDescriptor.YES_OPTION); // only the changed settings
        // The first three entries are recorded by the three answered dialogs; the scheduling
        // notice lands at index 3.
        await(() -> MESSAGES.size() == 4);

        assertTrue(MESSAGES.get(3), MESSAGES.get(3).startsWith("The updates are scheduled for "));
        DatasyncTaskValue task = adapter().getTasks(tug.getId()).iterator().next();
        // The configuration resource comes first and the software resource second.
        assertEquals(List.of(changed.getName(), "infomanEFM-1.0.0"), resourceNames(task));
        assertEquals("ATSERIAL=EFM-77\n", new String(task.getResources().get(0).getResource(), StandardCharsets.UTF_8));
    }

    @Test
    public void aTaskIsEditedInTheDialogAndCancelled() throws Exception {
        AbstractRemoteInfoman loader = unit("Workshop", "Loader 7");
        DatasyncTaskValue task = softwareTask(loader);
        // A one-element array lets the lambda hand the computed time back to the test.
        long[] scheduled = new long[1];
        ANSWERS.add(dialog -> {
            assertEquals("infomanEFM-1.0.0", ((DatasyncResourceValue) resources(dialog).getSelectedItem()).getResourceName());
            // Types 03:04:05 into the first text field, then reads the panel's resulting time
            // while the dialog is still open, capturing what the edit should store.
            components((Component) dialog.getMessage(), JTextField.class).get(0).setText("03:04:05");
            scheduled[0] = ((TimeResourceSelectorPanel) dialog.getMessage()).getScheduledUpdateTime();
            return NotifyDescriptor.OK_OPTION;
        });
        adapter().editTask(RemoteUpdateHandler.updateDatasyncTask(task, loader));

        assertEquals(scheduled[0], adapter().getTask(task.getTaskId()).getValidFrom());
        adapter().cancelTask(task, "replaced");
        // After the cancel, the unit has no task left.
        assertTrue(adapter().getTasks(loader.getId()).isEmpty());
    }

    @Test
    public void theConfigurationIsReadAndSavedAsDiff() throws Exception {
        AbstractRemoteInfoman loader = unit("Workshop", "Loader 7");
        AbstractInfomanEFMSoftwareBundle bundle = Lookup.getDefault().lookup(InfomanSoftwareArchiveManager.class).findInfomanEFMBundle("1.0.0").iterator().next();
        // Opening writes the unit's current configuration into a local file: its name and EFM
        // serial.
        File read = loader.openConfiguration(bundle).getFile();
        assertEquals("ATNAME=Loader 7\nATSERIAL=EFM-" + loader.getUnitId() + "\n", Files.readString(read.toPath()));

        Files.writeString(read.toPath(), "ATNAME=Loader 8\nATSERIAL=EFM-" + loader.getUnitId() + "\n");
        // Two dialogs follow: OK without choosing software, then YES to send only changes, so only
        // the changed ATNAME line is stored.
        ANSWERS.add(dialog -> NotifyDescriptor.OK_OPTION); // now, no software
        ANSWERS.add(dialog -> NotifyDescriptor.YES_OPTION); // only the changed settings
        assertTrue(loader.saveConfiguration(read));

        DatasyncTaskValue task = adapter().getTasks(loader.getId()).iterator().next();
        assertEquals("INFOMAN_CONFIG", metainfo(task.getResources().get(0), "type"));
        assertEquals("ATNAME=Loader 8\n", new String(task.getResources().get(0).getResource(), StandardCharsets.UTF_8));

        // an Infoman's configuration goes back in full
        AbstractRemoteInfoman infoman = unit("Apron North", "Tug 102");
        // Saved unchanged after a single OK, so the resource holds both lines.
        File properties = infoman.openConfiguration(null).getFile();
        ANSWERS.add(dialog -> NotifyDescriptor.OK_OPTION);
        assertTrue(infoman.saveConfiguration(properties));
        assertEquals("unit.name=Tug 102\nunit.serial=IM-" + infoman.getUnitId() + "\n",
                new String(adapter().getTasks(infoman.getId()).iterator().next().getResources().get(0).getResource(), StandardCharsets.UTF_8));
    }

    @Test
    public void openTasksResourcesAndSoftwareBranchesShowTheirNodes() throws Exception {
        AbstractRemoteInfoman tug = unit("Apron North", "Tug 101");
        DatasyncTaskValue task = softwareTask(tug);
        // The branches reflect server state only after a refresh, which runs asynchronously.
        run(server, "Refresh Tree");
        await(() -> names(server).contains("Open tasks"));

        assertTrue(names(server).containsAll(List.of("Units", "Open tasks", "Resources", "Available software")));
        // Open tasks are grouped by unit id, then listed by task id.
        NavigationItem taskItem = child(child(child(server, "Open tasks"), "Unit ID " + tug.getUnitId()), "Task " + task.getTaskId());
        assertEquals(Long.toString(task.getTaskId()), property(node(taskItem), "Task", "Task ID"));
        NavigationItem resource = child(child(child(child(server, "Resources"), "INFOMAN_EFM"), "Software"), "infomanEFM-1.0.0");
        // The resourceType metainfo is the device type followed by the category: INFOMAN_EFM plus
        // Software.
        assertEquals("INFOMAN_EFMSoftware", property(node(resource), "Meta data", "resourceType"));
        assertEquals(List.of("infomanEFM-1.0.0"), names(child(server, "Available software")));

        adapter().cancelTask(task, "done");
        run(server, "Refresh Tree");
        // With no task left, the Open tasks branch disappears after the next refresh.
        await(() -> !names(server).contains("Open tasks"));
    }

    /** Whether this process holds the file open, as /proc lists its descriptors. */
    private static boolean isOpen(File file) throws Exception {
        // Resolved to its real path, since the links under /proc/self/fd point to real paths.
        Path real = file.toPath().toRealPath();
        try (Stream<Path> descriptors = Files.list(Paths.get("/proc/self/fd"))) {
            return descriptors.anyMatch(fd -> {
                try {
                    // A descriptor can close while the list is being read; a link that cannot be
                    // read counts as no match.
                    return Files.readSymbolicLink(fd).equals(real);
                } catch (Exception ex) {
                    return false;
                }
            });
        }
    }

    @Test
    public void aGroupConfigurationUpdateThatTheServerCannotCreateShowsOnlyTheFailure() throws Exception {
        updateApronNorth("ATNAME=Tug 101\n", dialog -> {
            // Stopping the server inside the diff answer means the tasks are created while the
            // server is down.
            standIn.stop(); // the server goes down before the tasks are created
            return NotifyDescriptor.NO_OPTION;
        });
        await(() -> MESSAGES.size() >= 4);
        // Gives any later success message time to arrive before the check.
        Thread.sleep(500); // a success shown after the failure would come at once

        // From index 3 on there is exactly one message, the failure.
        assertEquals(List.of("The units of Apron North could not be updated."), MESSAGES.subList(3, MESSAGES.size()));
    }

    /** A unit's node that the tree let go, e.g. after a rebuild of its group, is collected: the update adapter holds it weakly. */
    @Test
    public void aUnitNodeThatTheTreeLetGoIsCollected() throws Exception {
        WeakReference<Node> dropped = new WeakReference<>(node(unit("Apron North", "Tug 101")));
        // Up to 50 collections 100 ms apart, about 5 seconds in all, stopping as soon as the node
        // is gone.
        for (int i = 0; i < 50 && dropped.get() != null; i++) {
            System.gc();
            Thread.sleep(100);
        }
        assertNull("the update adapter no longer holds the node", dropped.get());
    }
}

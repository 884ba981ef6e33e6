/*
 * Exercises the server tree's branches of not installed units and operators, and the adapters
 * behind them. These are driven through node paste types and dialogs, and through direct calls to
 * the operator, path and routing adapters. Each test starts its own server and stops it
 * afterwards, because the tests assign units, move operators and create records on it. Dialogs are
 * answered by functions queued in AnsweringDialogDisplayer.ANSWERS and taken in order. Swing work
 * that shows dialogs or reads components runs on the event thread through invokeAndWait. Login,
 * polling and tree lookup reuse the helpers of Efm46JobsTest.
 */
package de.seldelia.idm.remote.server.efm4_6;

import de.seldelia.domain.values.path.PathGraphValue;
import de.seldelia.domain.values.routing.PickMeUpRequestValue;
import de.seldelia.idm.core.gui.navigation.api.Device;
import de.seldelia.idm.core.gui.navigation.api.NavigationItem;
import de.seldelia.idm.core.gui.navigation.api.impl.NavigationNodeFactoryManager;
import de.seldelia.idm.core.gui.util.ValidationListener;
import de.seldelia.idm.remote.server.api.EFMServer;
import de.seldelia.idm.remote.server.api.RemoteInfoman;
import de.seldelia.idm.remote.server.api.RemoteOperatorAdapter;
import de.seldelia.idm.remote.server.api.RemotePathAdapter;
import de.seldelia.idm.remote.server.api.impl.ZeroConfUnitImpl;
import de.seldelia.idm.remote.server.gui.UnitSelectionPanel;
import de.seldelia.idm.remote.server.navigation.EFMServerNavigationItem;
import de.seldelia.idm.remote.server.navigation.nodes.selectable.CheckableRemoteGroupNode;
import de.seldelia.idm.remote.server.navigation.nodes.selectable.SelectableNode;
import de.seldelia.idm.remote.server.navigation.nodes.selectable.TreeSelectionPanel;
import de.seldelia.util.useuser.LicenseBean;
import de.seldelia.util.useuser.UseUserTreeNodeBean;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.MenuSelectionManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.openide.NotifyDescriptor;
import org.openide.nodes.Node;
import org.openide.util.Lookup;
import org.openide.util.datatransfer.PasteType;
import org.openide.windows.WindowManager;

import standin.efm.EfmServer;
import standin.efm.Model;

import static de.seldelia.idm.remote.server.efm4_6.Efm46JobsTest.await;
import static de.seldelia.idm.remote.server.efm4_6.Efm46JobsTest.child;
import static de.seldelia.idm.remote.server.efm4_6.Efm46JobsTest.loggedIn;
import static de.seldelia.idm.remote.server.efm4_6.Efm46JobsTest.names;
import static de.seldelia.idm.remote.server.efm4_6.Efm46JobsTest.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The server tree's branches of not installed units and operators, and the jobs that hang on the
 * adapters or on panels other modules show, in the program's own registrations against a stand-in
 * EFM server started in-process for each test.
 */
public class Efm46ZeroConfAndOperatorsTest {

    /**
     * A new server per test, so changes made by one test never reach another.
     */
    private EfmServer standIn;

    @Before
    public void start() throws Exception {
        // The installers run only on the first call; later calls skip every module through the
        // shared set in restore.
        Efm46JobsTest.restore("de.seldelia.idm.core", "de.seldelia.idm.remote.server");
        standIn = EfmServer.start(0, new Model("4.9.0", "admin", "secret"));
        AnsweringDialogDisplayer.MESSAGES.clear();
        AnsweringDialogDisplayer.LOGINS.clear();
        // Answers a test left unused would otherwise answer the next test's dialogs.
        AnsweringDialogDisplayer.ANSWERS.clear();
    }

    @After
    public void stop() {
        standIn.stop();
    }

    /**
     * loggedIn waits only for Units, so this also waits until the named branch is shown.
     */
    private EFMServerNavigationItem loggedInWith(String branch) throws Exception {
        EFMServerNavigationItem item = loggedIn(standIn);
        await(() -> names(item).contains(branch));
        return item;
    }

    /**
     * Searches depth-first in child order, checking each node before its descendants, and returns
     * null when no display name matches. getNodes(true) asks for the full child list rather than
     * only the nodes computed so far.
     */
    private static Node find(Node parent, String name) {
        for (Node node : parent.getChildren().getNodes(true)) {
            Node found = name.equals(node.getDisplayName()) ? node : find(node, name);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Display names of the direct children only, in their order.
     */
    private static List<String> nodeNames(Node parent) {
        List<String> names = new ArrayList<>();
        for (Node node : parent.getChildren().getNodes(true)) {
            names.add(node.getDisplayName());
        }
        return names;
    }

    /** Selects the node of that name in the unit selection dialog and says OK. */
    private static Function<NotifyDescriptor, Object> choose(String name) {
        // The descriptor's message is expected to be the unit selection panel. The node is picked
        // in its explorer manager, as a click would, and OK is returned as the user's answer.
        return descriptor -> {
            UnitSelectionPanel units = (UnitSelectionPanel) descriptor.getMessage();
            try {
                units.getExplorerManager().setSelectedNodes(new Node[] {find(units.getExplorerManager().getRootContext(), name)});
            } catch (Exception ex) {
                // setSelectedNodes can veto with a checked exception that the function cannot
                // throw, so it is wrapped.
                throw new IllegalStateException(ex);
            }
            return NotifyDescriptor.OK_OPTION;
        };
    }

    @Test
    public void aNotInstalledUnitIsAssignedToAUnitThatTakesItsImeiAndSerial() throws Exception {
        // Gives the device a unit to be assigned to; the test later expects the device's IMEI to
        // be stored on this unit.
        Model.Unit loader = standIn.getModel().addUnit("Workshop", "Loader 8", "INFOMAN_EFM");
        EFMServerNavigationItem item = loggedInWith("Not installed units");
        NavigationItem notInstalled = child(item, "Not installed units");
        // Holds one branch per device type among the not installed devices, in the order shown.
        assertEquals(List.of("INFOMAN_EFM", "INFOMAN"), names(notInstalled));
        ZeroConfUnitImpl device = (ZeroConfUnitImpl) child(child(notInstalled, "INFOMAN_EFM"), "356938035643809");
        // The answers are used in order: choosing a group is refused, the error is answered, and
        // the dialog opened again gets Loader 8.
        AnsweringDialogDisplayer.ANSWERS.add(choose("Workshop")); // a group: the error, then the dialog again
        AnsweringDialogDisplayer.ANSWERS.add(error -> {
            // Records the error's title, so MESSAGES shows where the error came in the sequence.
            AnsweringDialogDisplayer.MESSAGES.add(error.getTitle());
            return NotifyDescriptor.OK_OPTION;
        });
        AnsweringDialogDisplayer.ANSWERS.add(choose("Loader 8"));

        boolean[] assigned = new boolean[1];
        // saveConfiguration shows dialogs, so it runs on the event thread, and the one-element
        // array carries its result out of the lambda.
        EventQueue.invokeAndWait(() -> {
            try {
                assigned[0] = device.saveConfiguration(null);
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
        });
        assertTrue(assigned[0]);
        assertEquals(List.of("Assign Unit", "Please choose a unit.", "Assign Unit", "Assign Unit"), AnsweringDialogDisplayer.MESSAGES);
        // The assignment is checked on the server's model, before any refresh of the tree.
        assertEquals("356938035643809", loader.getImei());
        run(item, "Refresh Tree");
        // After the refresh the INFOMAN_EFM branch is gone, since its only device is now assigned.
        await(() -> names(child(item, "Not installed units")).equals(List.of("INFOMAN")));
        RemoteInfoman unit = (RemoteInfoman) child(child(child(item, "Units"), "Workshop"), "Loader 8");
        assertEquals("356938035643809", unit.getSerialNumber());
        assertEquals(Device.DeviceType.INFOMAN_EFM, unit.getDeviceType());
    }

    @Test
    public void anOperatorCutAndPastedIntoAGroupJoinsItOnTheServer() throws Exception {
        EFMServerNavigationItem item = loggedInWith("Operators");
        NavigationItem operators = child(item, "Operators");
        assertEquals(List.of("Apron drivers", "Mechanics", "Eva Neu"), names(operators));
        assertEquals(List.of("Anna Berg", "Jonas Kurz"), names(child(operators, "Apron drivers")));
        Node root = Lookup.getDefault().lookup(NavigationNodeFactoryManager.class).createNode(operators);
        // clipboardCut marks Eva Neu as cut. The first of the paste types Mechanics offers for her
        // is run, as a paste in the tree would be.
        PasteType[] paste = find(root, "Mechanics").getPasteTypes(find(root, "Eva Neu").clipboardCut());
        paste[0].paste();

        // Once the server has taken the move and the branch is refreshed, only the two groups are
        // left at the top level.
        await(() -> names(child(item, "Operators")).size() == 2);
        assertEquals(List.of("Apron drivers", "Mechanics"), names(child(item, "Operators")));
        assertEquals(List.of("Eva Neu", "Karl Wendt"), names(child(child(item, "Operators"), "Mechanics")));
    }

    /**
     * Searches the operator tree depth-first by name. A null child list counts as empty, and -1
     * means not found.
     */
    private static long idOf(UseUserTreeNodeBean tree, String name) {
        for (UseUserTreeNodeBean child : tree.getChildren() == null ? List.<UseUserTreeNodeBean>of() : tree.getChildren()) {
            long id = name.equals(child.getName()) ? child.getId() : idOf(child, name);
            if (id != -1) {
                return id;
            }
        }
        return -1;
    }

    /**
     * The personnel number and key may be null, as for a group.
     */
    private static UseUserTreeNodeBean operator(String name, String personnelNo, String keyId) {
        UseUserTreeNodeBean operator = new UseUserTreeNodeBean();
        operator.setName(name);
        operator.setPersonnelNo(personnelNo);
        operator.setKeyId(keyId);
        return operator;
    }

    @Test
    public void theOperatorAdapterKeepsOperatorsGroupsAndLicencesOnTheServer() throws Exception {
        RemoteOperatorAdapter adapter = loggedIn(standIn).getServerInstance().getRemoteOperatorAdapter();
        assertEquals(2, adapter.getLicenseTypes().size());
        adapter.createOperatorGroup(operator("Night shift", null, null));
        // The new group's id is not taken from the create call, so it is looked up by name in the
        // full tree.
        long group = idOf(adapter.getOperators(), "Night shift");
        adapter.createOperator(operator("Lena Hof", "4001", "K-4001"), group);
        // getOperatorById on the group returns its subtree, in which the new operator is found by
        // name.
        long lena = idOf(adapter.getOperatorById(group), "Lena Hof");
        UseUserTreeNodeBean changed = adapter.getOperatorById(lena);
        changed.setName("Lena Hofmann");
        adapter.editOperator(changed);
        assertEquals("Lena Hofmann", adapter.getOperatorById(lena).getName());
        // null means no error: the edited operator's own personnel number does not count as a
        // clash with itself.
        assertNull(adapter.validateUseUser(changed, true));
        // A new operator with Lena's personnel number, 4001, gets the clash message.
        assertEquals("An operator has the same personnel number: 4001", adapter.validateUseUser(operator("Max", "4001", "K-1"), false));

        adapter.createLicenseForOperator(lena, new LicenseBean());
        // Read back from the server's model to get the licence with the id it was given.
        LicenseBean licence = standIn.getModel().operators.licences(lena).get(0);
        // Drawing keeps the licence but marks it revoked; deleting it then removes it.
        adapter.drawLicense(licence);
        assertTrue(standIn.getModel().operators.licences(lena).get(0).isRevoked());
        adapter.deleteLicense(licence.getId());
        assertTrue(standIn.getModel().operators.licences(lena).isEmpty());

        adapter.deleteOperator(lena);
        adapter.deleteOperatorGroup(group);
        assertEquals(-1, idOf(adapter.getOperators(), "Night shift"));
        // Keys of deleted operators still count: a new operator with Lena's key K-4001 is refused
        // even though she is gone.
        assertEquals("A deleted operator has the same key: K-4001", adapter.validateUseUser(operator("Max", "4002", "K-4001"), false));
    }

    @Test
    public void graphsAreWrittenAndReadAndAPickMeUpGoesToTheNearestUnit() throws Exception {
        Model.Unit tug = standIn.getModel().addUnit("Hangar", "Tug 7", "INFOMAN");
        EFMServer server = loggedIn(standIn).getServerInstance();
        RemotePathAdapter paths = server.getRemotePathAdapter();
        // The id comes back as text and is parsed for getGraph.
        String id = paths.updateOrCreateGraph(new PathGraphValue());
        assertEquals(1, paths.getGraphs().size());
        assertNotNull(paths.getGraph(Integer.parseInt(id)));

        // The position is read as two integers separated by a slash. The request is placed 20
        // below each of them, near Tug 7, which the server is expected to pick as nearest.
        String[] latLong = tug.getPosition().split("/");
        PickMeUpRequestValue request = new PickMeUpRequestValue();
        request.setLatitude(Integer.parseInt(latLong[0]) - 20);
        request.setLongitude(Integer.parseInt(latLong[1]) - 20);
        assertEquals(tug.getId(), server.getRemoteRoutingAdapter().createPickMeUpTask(request).getUnitId());
    }

    /**
     * setText fires no key events, so the field's key listeners get a KEY_RELEASED event directly,
     * as typing would give them. All of it runs on the event thread.
     */
    private static void filter(TreeSelectionPanel panel, String text) throws Exception {
        EventQueue.invokeAndWait(() -> {
            JTextField field = textField(panel);
            field.setText(text);
            for (KeyListener listener : field.getKeyListeners()) {
                listener.keyReleased(new KeyEvent(field, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_UNDEFINED, 'x'));
            }
        });
    }

    /**
     * Searches nested containers depth-first and returns the first text field found, or null.
     */
    private static JTextField textField(Container container) {
        for (Component component : container.getComponents()) {
            JTextField found = component instanceof JTextField ? (JTextField) component
                    : component instanceof Container ? textField((Container) component) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static List<String> unitNames(List<RemoteInfoman> units) {
        List<String> names = new ArrayList<>();
        for (RemoteInfoman unit : units) {
            names.add(unit.getName());
        }
        return names;
    }

    /** As the dialogs of other modules use it: preselect, filter, check, read the choice and validate. */
    @Test
    public void theCheckBoxUnitTreeIsFilteredCheckedAndValidated() throws Exception {
        NavigationItem units = child(loggedIn(standIn), "Units");
        TreeSelectionPanel[] panel = new TreeSelectionPanel[1];
        // The listener runs on the event thread and the list is read on the test thread, so a
        // concurrent list is used.
        List<String> told = new CopyOnWriteArrayList<>();
        EventQueue.invokeAndWait(() -> {
            // Built on the event thread, as a Swing panel. The node limits the tree below Units to
            // units of type INFOMAN_EFM.
            panel[0] = new TreeSelectionPanel("Units to update:", "Unit", new CheckableRemoteGroupNode(units, Device.DeviceType.INFOMAN_EFM));
            panel[0].addValidationListener(new ValidationListener() {
                @Override
                public void notificationChanged() {
                }

                @Override
                public void validationChanged() {
                    told.add("validation");
                }
            });
        });
        // Before any change, the panel reports these two units as chosen.
        assertEquals(List.of("Tug 101", "Loader 7"), unitNames(panel[0].getSelectedObjects(RemoteInfoman.class)));
        EventQueue.invokeAndWait(() -> panel[0].setSelectedObjects(RemoteInfoman.class, List.of()));
        // With everything unchecked, validation fails and the listener has been told.
        assertFalse(panel[0].checkValidation());
        assertEquals("Nothing is selected.", panel[0].getNotificationMessage().message);
        assertFalse(told.isEmpty());

        // The upper-case text still leaves Workshop, the group of Loader 7, so the filter is
        // expected to ignore case and keep the parents of matches.
        filter(panel[0], "LOAD");
        Node shown = panel[0].getExplorerManager().getRootContext();
        assertEquals(List.of("Workshop"), nodeNames(shown));
        // Checking the group selects only its children still shown, so Loader 7 alone is chosen.
        EventQueue.invokeAndWait(() -> find(shown, "Workshop").getLookup().lookup(SelectableNode.class).setSelected(Boolean.TRUE));
        assertEquals(List.of("Loader 7"), unitNames(panel[0].getSelectedObjects(RemoteInfoman.class)));
        assertTrue(panel[0].checkValidation());
    }

    /** A paste with the pointer outside the program's window asks Move or Copy at the window's corner. */
    @Test
    public void anOperatorPastedFromAGroupWithThePointerOutsideIsMovedFromTheMenu() throws Exception {
        EFMServerNavigationItem item = loggedInWith("Operators");
        Node root = Lookup.getDefault().lookup(NavigationNodeFactoryManager.class).createNode(child(item, "Operators"));
        // The window gets a known place and size, so the popup's position can be checked.
        Frame main = WindowManager.getDefault().getMainWindow();
        EventQueue.invokeAndWait(() -> {
            main.setBounds(0, 0, 300, 200);
            main.setVisible(true);
        });
        try {
            // Moves the real pointer to 900,700, outside the 300 by 200 window. Robot needs a
            // display, so this test cannot run headless.
            new Robot().mouseMove(900, 700);
            EventQueue.invokeAndWait(() -> {
                try {
                    // The paste and the popup check run in one event, since the popup is shown
                    // during the paste and is read right after it.
                    find(root, "Mechanics").getPasteTypes(find(root, "Anna Berg").clipboardCut())[0].paste();
                } catch (IOException ex) {
                    throw new IllegalStateException(ex);
                }
                // While open, the popup is the first element of the menu selection path; its first
                // item is the one clicked below.
                JPopupMenu menu = (JPopupMenu) MenuSelectionManager.defaultManager().getSelectedPath()[0];
                assertEquals(new Point(0, 0), menu.getLocationOnScreen());
                ((JMenuItem) menu.getComponent(0)).doClick();
            });
        } finally {
            // Hides the window even when an assertion on the event thread failed, so it is not
            // left shown.
            EventQueue.invokeAndWait(() -> main.setVisible(false));
        }

        // Waits for the move to reach the tree. Anna Berg also leaves Apron drivers, so the choice
        // made was a move, not a copy.
        await(() -> names(child(child(item, "Operators"), "Mechanics")).contains("Anna Berg"));
        assertEquals(List.of("Jonas Kurz"), names(child(child(item, "Operators"), "Apron drivers")));
    }
}

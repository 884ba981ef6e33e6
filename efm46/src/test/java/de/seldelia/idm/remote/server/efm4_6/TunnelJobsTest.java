/*
 * Tests the SSH tunnel support of an EFM server item against an EFM server and an SSH bastion,
 * both started once per class on free ports. One test edits the server's hops in its property
 * sheet through the TunnelEditor custom editor and checks the saved preferences. The other test
 * logs in first through a hop on a closed port, then through the bastion, and checks the dialogs,
 * the keyring entry and the tunnel segment's user count until logoff. Both tests share the static
 * servers and the AnsweringDialogDisplayer queues, which are emptied before each test and consumed
 * in order by the login and message prompts.
 */
package de.seldelia.idm.remote.server.efm4_6;

import de.seldelia.idm.core.gui.navigation.api.EFMServerData;
import de.seldelia.idm.core.gui.navigation.api.NavigationItem;
import de.seldelia.idm.core.gui.navigation.api.NavigationItemManager;
import de.seldelia.idm.core.gui.navigation.api.ServerRoot;
import de.seldelia.idm.core.gui.navigation.api.impl.NavigationNodeFactoryManager;
import de.seldelia.idm.remote.server.api.EFMServerManager;
import de.seldelia.idm.remote.server.navigation.EFMServerNavigationItem;
import de.seldelia.idm.remote.server.services.RemoteNavigationManagerImpl;
import de.seldelia.idm.ssh.service.SSHConnection;
import de.seldelia.idm.ssh.service.gui.TunnelEditor;
import de.seldelia.idm.ssh.service.manager.TunnelManager;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JTable;

import org.apache.sshd.server.SshServer;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.netbeans.api.keyring.Keyring;
import org.openide.explorer.propertysheet.PropertyEnv;
import org.openide.nodes.Node;
import org.openide.util.Lookup;
import org.openide.util.NbPreferences;

import standin.efm.EfmServer;
import standin.efm.Model;
import standin.ssh.SshBastion;

import static de.seldelia.idm.remote.server.efm4_6.Efm46JobsTest.await;
import static de.seldelia.idm.remote.server.efm4_6.Efm46JobsTest.child;
import static de.seldelia.idm.remote.server.efm4_6.Efm46JobsTest.names;
import static de.seldelia.idm.remote.server.efm4_6.Efm46JobsTest.run;
import static de.seldelia.idm.remote.server.efm4_6.Efm46JobsTest.serverItem;
import static de.seldelia.idm.remote.server.efm4_6.Efm46JobsTest.url;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The tunnel jobs in the program's own server node and actions: the hops edited in the server's
 * properties, and the login through the SSH bastion stand-in to the EFM stand-in behind it, both
 * started in-process.
 */
public class TunnelJobsTest {

    private static EfmServer efm;
    private static SshServer bastion;

    @BeforeClass
    public static void start() throws Exception {
        // The known-hosts file is deleted only when it lies under the build's target directory.
        // The bastion's host key is then unknown, so the login test can expect the
        // host-authenticity question as its first message.
        if (SSHConnection.DEFAULT_KNOWN_HOSTS_FILE.toPath().startsWith(Paths.get("target").toAbsolutePath())) {
            Files.deleteIfExists(SSHConnection.DEFAULT_KNOWN_HOSTS_FILE.toPath()); // the build's user.home
        }
        // Port 0 picks a free port. The model's user and password are the admin/secret pair that
        // the login test queues as answers.
        efm = EfmServer.start(0, new Model("4.9.0", "admin", "secret"));
        // The bastion accepts user efm with password bastion. The keyring check in the login test
        // reads back that password.
        bastion = SshBastion.start(0, "efm", "bastion", Paths.get("target", "bastion-hostkey.ser"));
        Efm46JobsTest.restore("de.seldelia.idm.core", "de.seldelia.idm.remote.server");
    }

    @AfterClass
    public static void stop() throws Exception {
        bastion.stop();
        efm.stop();
    }

    /**
     * Queued answers or messages left over from one test would otherwise answer or fail the next
     * one.
     */
    @Before
    public void clearDialogs() {
        AnsweringDialogDisplayer.MESSAGES.clear();
        AnsweringDialogDisplayer.LOGINS.clear();
    }

    /**
     * Searches depth-first and returns the first match, or null. A null text matches any component
     * of the type. A non-null text casts the match to AbstractButton, so text filtering is meant
     * for button types only.
     */
    private static <T> T find(Container container, Class<T> type, String text) {
        for (Component component : container.getComponents()) {
            if (type.isInstance(component) && (text == null || text.equals(((AbstractButton) component).getText()))) {
                return type.cast(component);
            }
            if (component instanceof Container) {
                T found = find((Container) component, type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Only the node's first property set is searched. A missing name fails the test with an
     * AssertionError.
     */
    private static Node.Property<?> property(Node node, String name) {
        for (Node.Property<?> property : node.getPropertySets()[0].getProperties()) {
            if (name.equals(property.getName())) {
                return property;
            }
        }
        throw new AssertionError("no property " + name);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void tunnelHopsAreEditedInThePropertiesAndSavedWithTheServer() throws Exception {
        EFMServerNavigationItem item = serverItem(url(efm), ">= 4.6.0");
        // The item gets the top-level ServerRoot as its parent before its node is created.
        for (NavigationItem top : Lookup.getDefault().lookup(NavigationItemManager.class).getTopLevelNavigationItems()) {
            if (top instanceof ServerRoot) {
                item.setParent(top);
            }
        }
        Node node = Lookup.getDefault().lookup(NavigationNodeFactoryManager.class).createNode(item);
        assertTrue(property(node, "infomanTunnel").getPropertyEditor() instanceof TunnelEditor);
        Node.Property<Object> tunnel = (Node.Property<Object>) property(node, "tunnel");
        TunnelEditor editor = (TunnelEditor) tunnel.getPropertyEditor();
        // The editor is seeded with the current hops and attached to the env, so it can report
        // validity through env.getState().
        editor.setValue(tunnel.getValue());
        PropertyEnv env = PropertyEnv.create(tunnel, node);
        editor.attachEnv(env);
        Container panel = (Container) editor.getCustomEditor();
        JTable table = find(panel, JTable.class, null);

        // Three empty rows are added. An empty hop is invalid, so the env turns INVALID and the
        // label shows the "Invalid hop" text.
        for (int i = 0; i < 3; i++) {
            find(panel, AbstractButton.class, "+").doClick();
        }
        assertEquals(PropertyEnv.STATE_INVALID, env.getState());
        assertTrue(find(panel, JLabel.class, null).getText().startsWith("Invalid hop"));
        table.setValueAt("a@127.0.0.1", 0, 0);
        table.setValueAt("b@127.0.0.1", 1, 0);
        table.setValueAt("c@127.0.0.1", 2, 0);
        // Column 1 holds the port. Only the third hop gets one, and the other two are left to the
        // default.
        table.setValueAt("2222", 2, 1);
        // Once every row holds a hop, the state becomes NEEDS_VALIDATION rather than VALID.
        assertEquals(PropertyEnv.STATE_NEEDS_VALIDATION, env.getState());

        // drag the last hop one row up, then remove the selected first one
        table.setRowSelectionInterval(2, 2);
        // The drag enters and moves over row 1 while row 2 is selected, which moves row 2 above
        // row 1.
        DropTarget target = table.getDropTarget();
        Rectangle row = table.getCellRect(1, 0, true);
        DropTargetDragEvent over = new DropTargetDragEvent(target.getDropTargetContext(), row.getLocation(),
                DnDConstants.ACTION_MOVE, DnDConstants.ACTION_COPY_OR_MOVE);
        target.dragEnter(over);
        target.dragOver(over);
        table.setRowSelectionInterval(0, 0);
        find(panel, AbstractButton.class, "-").doClick();

        // OK: the property sheet validates and writes the editor's value
        env.setState(PropertyEnv.STATE_VALID);
        tunnel.setValue(editor.getValue());
        // Trace: rows a, b, c become a, c, b after the drag, then c, b once row 0 is removed. Hop
        // b, which was given no port, is written with :22.
        List<String> hops = List.of("c@127.0.0.1:2222", "b@127.0.0.1:22");
        assertEquals(hops, item.getServerData().getTunnel());
        // Configured servers are stored as a Java-serialized List of EFMServerData in the module's
        // preferences.
        byte[] saved = NbPreferences.forModule(RemoteNavigationManagerImpl.class).getByteArray("configuredServers", null);
        List<Object> savedHops = new ArrayList<>();
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(saved))) {
            for (EFMServerData data : (List<EFMServerData>) in.readObject()) {
                if (data.getServername().equals(item.getName())) {
                    savedHops.add(data.getTunnel());
                }
            }
        }
        // Exactly one saved entry carries this server's name, and it holds the edited hops.
        assertEquals(List.of(hops), savedHops);
    }

    @Test
    public void loginGoesThroughTheBastionAndLogoffReleasesTheHop() throws Exception {
        int closed;
        // The socket is bound to a free port and closed again, so nothing listens there and the
        // tunnel cannot open.
        try (ServerSocket free = new ServerSocket(0)) {
            closed = free.getLocalPort();
        }
        // AUTO_VERSION makes the login detect the server version first.
        EFMServerNavigationItem item = serverItem(url(efm), EFMServerManager.AUTO_VERSION);
        item.getServerData().setTunnel(new ArrayList<>(List.of("efm@127.0.0.1:" + closed)));
        AnsweringDialogDisplayer.LOGINS.add(new String[] {"admin", "secret"});
        run(item, "Login");
        await(() -> !AnsweringDialogDisplayer.MESSAGES.isEmpty());
        // A failed hop shows only the tunnel error text, as LoginAction maps a JSchException to
        // that message.
        assertEquals(List.of("The SSH tunnel could not be opened."), AnsweringDialogDisplayer.MESSAGES);

        String hop = "efm@127.0.0.1:" + bastion.getPort();
        item.getServerData().setTunnel(new ArrayList<>(List.of(hop)));
        AnsweringDialogDisplayer.MESSAGES.clear();
        // Answers are consumed in prompt order: the EFM credentials first, then the user and
        // password for the bastion hop.
        AnsweringDialogDisplayer.LOGINS.add(new String[] {"admin", "secret"});
        AnsweringDialogDisplayer.LOGINS.add(new String[] {"efm", "bastion"});
        run(item, "Login");
        // Children appear only after a successful login, when the feature providers fill the
        // server node.
        await(() -> !item.getChildren().isEmpty());

        // The detected 4.9.0 is stored under the name of the adapter that accepted it.
        assertEquals(">= 4.6.0", item.getServerData().getVersion());
        assertEquals(List.of("Apron North", "Workshop"), names(child(item, "Units")));
        assertTrue(AnsweringDialogDisplayer.MESSAGES.toString(), AnsweringDialogDisplayer.MESSAGES.get(0).contains("authenticity of host"));
        // The hop's password is kept in the keyring under a key built from the hop string and its
        // user.
        assertEquals("bastion", new String(Keyring.read("ssh.passwd." + hop + ".efm")));
        // While the session is open, the bastion segment has exactly one user. Logoff releases it,
        // and the segment is gone.
        assertEquals(1, TunnelManager.getInstance().findTunnelSegment("efm", "127.0.0.1", bastion.getPort()).getUserCount());
        run(item, "Logoff");
        assertNull(TunnelManager.getInstance().findTunnelSegment("efm", "127.0.0.1", bastion.getPort()));
    }
}

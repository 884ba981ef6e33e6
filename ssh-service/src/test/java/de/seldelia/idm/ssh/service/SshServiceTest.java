/*
 * Runs the SSH service's connection factory against an in-process SSH server, started once for the
 * class, whose authorized keys hold the public half of a freshly made RSA key. Host-key questions
 * go to YesDialogDisplayer, which answers yes and records their text. When the known-hosts file
 * lies below the build's target folder, start deletes it and writes the private key beside it as
 * id_rsa. That way the default session finds the key and meets the server as an unknown host. The
 * remaining tests drive ParseUtil, the tunnel editor table and the port forwarding model without
 * any connection.
 */
package de.seldelia.idm.ssh.service;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;
import com.jcraft.jsch.Session;

import de.seldelia.idm.ssh.service.gui.impl.SSHPortForwardingTableModel;
import de.seldelia.idm.ssh.service.gui.impl.TunnelEditorPanel;
import de.seldelia.idm.ssh.service.util.ParseUtil;

import java.awt.Dialog;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.apache.sshd.server.SshServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.util.lookup.ServiceProvider;

import standin.ssh.SshBastion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The SSH service against the bastion stand-in started in-process, which accepts the user's own key
 * in ~/.ssh; host keys are asked about through the platform's dialogs, answered yes here.
 */
public class SshServiceTest {

    private static SshServer bastion;

    /** Answers every question with yes and keeps its text. */
    @ServiceProvider(service = DialogDisplayer.class, supersedes = "org.netbeans.core.windows.services.DialogDisplayerImpl")
    public static class YesDialogDisplayer extends DialogDisplayer {

        /**
         * Shared by all tests and never cleared, so the first entry is the first question asked in
         * the whole run.
         */
        static final List<String> QUESTIONS = new CopyOnWriteArrayList<>();

        @Override
        public Object notify(NotifyDescriptor descriptor) {
            QUESTIONS.add(String.valueOf(descriptor.getMessage()));
            return NotifyDescriptor.YES_OPTION;
        }

        @Override
        public Dialog createDialog(DialogDescriptor descriptor) {
            throw new UnsupportedOperationException();
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        Path target = Paths.get("target").toAbsolutePath();
        // A fresh 2048-bit RSA pair is made each run, so neither key is kept between runs.
        KeyPair userKey = KeyPair.genKeyPair(new JSch(), KeyPair.RSA, 2048);
        if (SSHConnection.DEFAULT_KNOWN_HOSTS_FILE.toPath().startsWith(target)) { // the build's user.home
            // Deleting the file makes the server's host key unknown, so the first connection must
            // ask about it.
            Files.deleteIfExists(SSHConnection.DEFAULT_KNOWN_HOSTS_FILE.toPath());
            Path ssh = Files.createDirectories(SSHConnection.DEFAULT_KNOWN_HOSTS_FILE.toPath().getParent());
            userKey.writePrivateKey(ssh.resolve("id_rsa").toString());
        }
        // This is the OpenSSH authorized_keys form: the key type, a space, then the Base64 of the
        // public key blob.
        List<String> keys = List.of("ssh-rsa " + Base64.getEncoder().encodeToString(userKey.getPublicKeyBlob()));
        Path authorizedKeys = Files.write(target.resolve("authorized_keys"), keys);
        // Port 0 lets the system choose a free port, which hop reads back through getPort.
        bastion = SshBastion.start(0, "efm", "not known to the program", target.resolve("bastion-hostkey.ser"), authorizedKeys);
    }

    @AfterClass
    public static void stop() throws Exception {
        bastion.stop();
    }

    /**
     * Gives the user, host and port form that ParseUtil and the factory accept as a hop.
     */
    private static String hop() {
        return "efm@127.0.0.1:" + bastion.getPort();
    }

    @Test
    public void defaultSessionAndInfomanRASComeWithTheUsersKeysAndKnownHosts() throws Exception {
        assertNotNull(SSHConnectionFactory.createDefaultInfomanRAS(hop()));
        // The known-hosts file was deleted in start, so its presence shows the factory created it.
        assertTrue("made when missing", SSHConnection.DEFAULT_KNOWN_HOSTS_FILE.exists());

        Session session = SSHConnectionFactory.createDefaultSession("efm", "127.0.0.1", bastion.getPort());
        try {
            assertTrue(session.isConnected());
            assertTrue(YesDialogDisplayer.QUESTIONS.toString(), YesDialogDisplayer.QUESTIONS.get(0).contains("authenticity of host"));
            // For a port other than 22, known-hosts entries take the bracketed host-and-port form.
            assertTrue(Files.readString(SSHConnection.DEFAULT_KNOWN_HOSTS_FILE.toPath()).contains("[127.0.0.1]:" + bastion.getPort()));
        } finally {
            session.disconnect();
        }
    }

    @Test
    public void aServerURLWithAPathGivesHostAndPort() {
        ParseUtil util = new ParseUtil();
        util.parseURLElements("https://efm.example:8443/efm/");
        assertEquals("efm.example", util.getHost());
        assertEquals(8443, util.getPort());
    }

    @Test
    public void aServerURLWithUserInfoAndAHopWithAnAtSignInItsPasswordGiveTheirHost() {
        ParseUtil util = new ParseUtil();
        util.parseURLElements("https://admin@efm.example:8443/efm/");
        assertEquals("efm.example", util.getHost());
        assertEquals(8443, util.getPort());
        // The host is taken after the last at sign, so the at sign in the password stays in the
        // user part, and the user ends at the first colon.
        util.parseURLElements("efm:p@ss@bastion.example:2222");
        assertEquals("efm", util.getUser());
        assertEquals("bastion.example", util.getHost());
        assertEquals(2222, util.getPort());
        // The getAsURL method gives the hop back exactly as it was parsed.
        assertEquals("efm:p@ss@bastion.example:2222", util.getAsURL());
    }

    @Test
    public void draggingAHopPastSeveralRowsKeepsTheOthersInOrder() {
        TunnelEditorPanel panel = new TunnelEditorPanel(null, null);
        panel.setValues(List.of("a@h1:22", "b@h2:22", "c@h3:22", "d@h4:22"));
        // The table is reached through the panel's first child, a scroll pane.
        JTable table = (JTable) ((JScrollPane) panel.getComponent(0)).getViewport().getView();
        // The last row is selected and then dragged over the first row.
        table.setRowSelectionInterval(3, 3);
        DropTarget target = table.getDropTarget();
        Rectangle firstRow = table.getCellRect(0, 0, true);
        // The point lies 2 pixels inside the first row's cell, with a move action.
        DropTargetDragEvent over = new DropTargetDragEvent(target.getDropTargetContext(),
                new Point(firstRow.x + 2, firstRow.y + 2), DnDConstants.ACTION_MOVE, DnDConstants.ACTION_COPY_OR_MOVE);
        target.dragEnter(over);
        target.dragOver(over);

        // The row is already moved during dragOver, with no drop, and the others keep their order
        // behind it.
        assertEquals(List.of("d@h4:22", "a@h1:22", "b@h2:22", "c@h3:22"), panel.getValues());
    }

    @Test
    public void removingAHopTakesItsOwnPortAlong() {
        SSHPortForwardingTableModel model = new SSHPortForwardingTableModel();
        model.addElement("a@h1", 22);
        model.addElement("b@h2", 2222);
        model.addElement("c@h3", 22);
        // The row is matched on both host and port, so only the third row goes, and the other rows
        // and ports stay paired.
        model.removeElement("c@h3", 22);

        assertEquals(2, model.getRowCount());
        assertEquals(List.of("a@h1", 22, "b@h2", 2222),
                List.of(model.getValueAt(0, 0), model.getValueAt(0, 1), model.getValueAt(1, 0), model.getValueAt(1, 1)));
    }

    @Test
    public void aPortThatIsNoNumberIsRefusedAndTheEditEnds() {
        TunnelEditorPanel panel = new TunnelEditorPanel(null, null);
        panel.setValues(List.of("a@h1:2222"));
        JTable table = (JTable) ((JScrollPane) panel.getComponent(0)).getViewport().getView();
        assertTrue(table.editCellAt(0, 1));
        ((JTextField) table.getEditorComponent()).setText("abc");
        // Stopping the edit with a non-number ends the edit, and the port keeps its old value.
        table.getCellEditor().stopCellEditing();

        assertFalse(table.isEditing());
        assertEquals(List.of("a@h1:2222"), panel.getValues());
    }
}

/*
 * Replaces the platform's dialog displayer through the service lookup, so dialogs raised during a
 * test are answered without a screen. notify decides for each descriptor whether its message is a
 * component to fill or a text to record. The two static collections are the state that tests seed
 * before an action and read afterwards, and tests must clear both between runs.
 */
package de.seldelia.idm.remote.server.efm3;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JComboBox;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.util.lookup.ServiceProvider;

/**
 * Stands in for the platform's dialogs in the tests: keeps the text of every message shown and
 * answers OK; a login dialog is filled with the next user name and password of {@link #LOGINS}, or
 * cancelled when there is none; in other dialogs the last entry of each choice is chosen.
 */
@ServiceProvider(service = DialogDisplayer.class, supersedes = "org.netbeans.core.windows.services.DialogDisplayerImpl")
public class AnsweringDialogDisplayer extends DialogDisplayer {

    /**
     * A concurrent list, so messages appended on any thread are visible to the test's assertions.
     * Both notify and notifyLater append String.valueOf of the message.
     */
    public static final List<String> MESSAGES = new CopyOnWriteArrayList<>();
    /**
     * Each entry is {user name, password}. Exactly one entry is taken per login dialog, in queue
     * order.
     */
    public static final Queue<String[]> LOGINS = new ConcurrentLinkedQueue<>();

    @Override
    public Object notify(NotifyDescriptor descriptor) {
        if (descriptor.getMessage() instanceof Component) {
            Component dialog = (Component) descriptor.getMessage();
            // Dialogs that are not logins get an empty array, so fill can still choose combo
            // entries. A login dialog met with an empty queue gets null.
            String[] login = isLogin(dialog) ? LOGINS.poll() : new String[0];
            if (login == null) {
                // Cancelling here means a login dialog is never confirmed without credentials.
                return NotifyDescriptor.CANCEL_OPTION;
            }
            fill(dialog, login);
        } else {
            MESSAGES.add(String.valueOf(descriptor.getMessage()));
        }
        // Filled dialogs and plain messages are both confirmed with OK.
        return NotifyDescriptor.OK_OPTION;
    }

    @Override
    public void notifyLater(NotifyDescriptor descriptor) {
        // Only records the text; nothing is answered.
        MESSAGES.add(String.valueOf(descriptor.getMessage()));
    }

    /**
     * Looks only inside the component, recursing into every child. The component counts as a login
     * if a password field sits anywhere below it, but a password field passed in directly does not
     * count.
     */
    private static boolean isLogin(Component component) {
        if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                if (child instanceof JPasswordField || isLogin(child)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void fill(Component component, String[] login) {
        // JPasswordField is itself a JTextField, so it must be tested first. The password field
        // takes login[1] and every other text field takes login[0]. An empty login only comes with
        // dialogs that contain no password field, so login[1] is read only when a pair was polled.
        // In an empty combo, index -1 clears the selection.
        if (component instanceof JPasswordField) {
            ((JPasswordField) component).setText(login[1]);
        } else if (component instanceof JTextField && login.length > 0) {
            ((JTextField) component).setText(login[0]);
        } else if (component instanceof JComboBox) {
            ((JComboBox<?>) component).setSelectedIndex(((JComboBox<?>) component).getItemCount() - 1);
        } else if (component instanceof Container) {
            // Recursion happens only for plain containers; the else-if chain stops at text fields
            // and combos, so their inner children are never filled.
            for (Component child : ((Container) component).getComponents()) {
                fill(child, login);
            }
        }
    }

    @Override
    public Dialog createDialog(DialogDescriptor descriptor) {
        // Tests must reach dialogs only through notify and notifyLater.
        throw new UnsupportedOperationException();
    }
}

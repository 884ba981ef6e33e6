package de.seldelia.idm.remote.server.efm4_6;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.util.lookup.ServiceProvider;

/**
 * Stands in for the platform's dialogs in the tests: keeps the text of every message shown and
 * answers OK; a login dialog is filled with the next user name and password of {@link #LOGINS}, or
 * cancelled when there is none. While {@link #ANSWERS} holds answers, each dialog is answered by the
 * next of them instead.
 */
@ServiceProvider(service = DialogDisplayer.class, supersedes = "org.netbeans.core.windows.services.DialogDisplayerImpl")
public class AnsweringDialogDisplayer extends DialogDisplayer {

    public static final List<String> MESSAGES = new CopyOnWriteArrayList<>();
    public static final Queue<String[]> LOGINS = new ConcurrentLinkedQueue<>();
    /** Each answer may change the dialog's component and gives the option chosen. */
    public static final Queue<Function<NotifyDescriptor, Object>> ANSWERS = new ConcurrentLinkedQueue<>();

    @Override
    public Object notify(NotifyDescriptor descriptor) {
        Function<NotifyDescriptor, Object> answer = ANSWERS.poll();
        if (answer != null) {
            MESSAGES.add(String.valueOf(descriptor.getMessage() instanceof Component ? descriptor.getTitle() : descriptor.getMessage()));
            return answer.apply(descriptor);
        }
        if (descriptor.getMessage() instanceof Component) {
            String[] login = LOGINS.poll();
            if (login == null) {
                return NotifyDescriptor.CANCEL_OPTION;
            }
            fill((Component) descriptor.getMessage(), login);
        } else {
            MESSAGES.add(String.valueOf(descriptor.getMessage()));
        }
        return NotifyDescriptor.OK_OPTION;
    }

    @Override
    public void notifyLater(NotifyDescriptor descriptor) {
        MESSAGES.add(String.valueOf(descriptor.getMessage()));
    }

    private static void fill(Component component, String[] login) {
        if (component instanceof JPasswordField) {
            ((JPasswordField) component).setText(login[1]);
        } else if (component instanceof JTextField) {
            ((JTextField) component).setText(login[0]);
        } else if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                fill(child, login);
            }
        }
    }

    @Override
    public Dialog createDialog(DialogDescriptor descriptor) {
        throw new UnsupportedOperationException();
    }
}

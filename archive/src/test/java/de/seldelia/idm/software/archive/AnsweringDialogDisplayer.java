/*
 * Replaces the platform DialogDisplayer in the tests. It is registered to supersede the window
 * system's implementation, so no dialog waits for a user. notify records the descriptor, selects
 * the first row of any list inside a component message that has nothing selected, and answers OK;
 * notifyLater only records. Tests clear SHOWN, run the code, then read the descriptors in the
 * order they were asked for.
 */
package de.seldelia.idm.software.archive;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JList;

import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.util.lookup.ServiceProvider;

/**
 * Stands in for the platform's dialogs in the tests: keeps every dialog asked for and answers OK,
 * choosing the first entry of a list where nothing is chosen yet.
 */
@ServiceProvider(service = DialogDisplayer.class, supersedes = "org.netbeans.core.windows.services.DialogDisplayerImpl")
public class AnsweringDialogDisplayer extends DialogDisplayer {

    /**
     * Descriptors can be added from worker threads while the test thread reads them, which a
     * copy-on-write list allows.
     */
    public static final List<NotifyDescriptor> SHOWN = new CopyOnWriteArrayList<>();

    @Override
    public Object notify(NotifyDescriptor descriptor) {
        SHOWN.add(descriptor);
        if (descriptor.getMessage() instanceof Component) {
            chooseFirst((Component) descriptor.getMessage());
        }
        return NotifyDescriptor.OK_OPTION;
    }

    @Override
    public void notifyLater(NotifyDescriptor descriptor) {
        SHOWN.add(descriptor);
    }

    /**
     * Walks the component tree depth first. A list nested in a JScrollPane, as in
     * ResourceSelectorDialog, gets row 0. On an empty list the selection stays empty.
     */
    private static void chooseFirst(Component component) {
        if (component instanceof JList && ((JList<?>) component).isSelectionEmpty()) {
            ((JList<?>) component).setSelectedIndex(0);
        }
        if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                chooseFirst(child);
            }
        }
    }

    @Override
    public Dialog createDialog(DialogDescriptor descriptor) {
        // Any code that builds its own dialog fails at once in the tests.
        throw new UnsupportedOperationException();
    }
}

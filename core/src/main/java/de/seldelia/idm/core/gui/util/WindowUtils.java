/*
 * Static helpers for the NetBeans window system: get the global properties action, open a file
 * with the default opener found through Lookup, and bring the properties sheet to the front unless
 * presentation mode is on.
 */
package de.seldelia.idm.core.gui.util;

import javax.swing.SwingUtilities;

import org.netbeans.core.windows.actions.GlobalPropertiesAction;
import org.netbeans.core.windows.view.ui.NbSheet;
import org.netbeans.modules.openfile.OpenFileImpl;
import org.openide.filesystems.FileObject;
import org.openide.util.Lookup;
import org.openide.util.actions.CallableSystemAction;
import org.openide.util.actions.SystemAction;
import org.openide.windows.TopComponent;

public class WindowUtils {

    public static CallableSystemAction getGlobalPropertiesAction() {
        return SystemAction.get(GlobalPropertiesAction.class);
    }
    
    /**
     * Open given file in default component.
     */
    public static void openFileInDefaultComponent(FileObject fo) {
        // Lookup returns null when no OpenFileImpl is registered, and the next call then throws
        // NullPointerException.
        OpenFileImpl open = Lookup.getDefault().lookup(OpenFileImpl.class);
        open.open(fo, -1);
    }
    
    /**
     * Open global properties window, if not presentation mode.
     * This window shows selected node's properties.
     */
    public static void openGlobalPropertiesWindow() {
        // Presentation mode closes non-editor windows, so the sheet stays hidden while it is on.
        if (PresentationMode.getInstance().isPresentationMode()) {
            // presentation mode enabled, do not show properties window
            return;
        }

        // Runs in place on the event thread; otherwise it is queued with invokeLater, so the
        // method may return before the window appears.
        Runnable run = new Runnable() {
            @Override
            public void run() {
                TopComponent tc = NbSheet.findDefault();
                if (tc != null) {
                    // Opens the sheet only if it is closed, then raises and shows it in either
                    // case.
                    if (!tc.isOpened()) {
                        tc.open();
                    }
                    tc.toFront();
                    tc.requestVisible();
                }
            }
        };

        if (SwingUtilities.isEventDispatchThread()) {
            run.run();
        } else {
            SwingUtilities.invokeLater(run);
        }
    }

}

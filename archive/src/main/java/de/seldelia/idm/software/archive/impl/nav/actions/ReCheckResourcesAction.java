/*
 * Starts a fresh check of a bundle's resources. actionPerformed resolves the selected bundle and
 * runs a BundleDownloader for it as a task on the ThreadPool, using the lookup set by
 * createContextAwareInstance.
 */
package de.seldelia.idm.software.archive.impl.nav.actions;

import de.seldelia.idm.core.gui.navigation.api.SoftwareBundle;
import de.seldelia.idm.core.util.ThreadPool;
import de.seldelia.idm.software.archive.impl.BundleDownloader;
import de.seldelia.idm.software.archive.impl.nav.BundleNavigationItem;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

import org.openide.awt.ActionID;
import org.openide.awt.ActionReference;
import org.openide.awt.ActionRegistration;
import org.openide.util.ContextAwareAction;
import org.openide.util.Lookup;
import org.openide.util.NbBundle;

@ActionID(category = "SoftwareArchive", id = "de.seldelia.idm.software.archive.impl.nav.actions.ReCheckResourcesAction")
@ActionRegistration(displayName = "#ReCheckResourcesAction.name", lazy = false)
@ActionReference(path = "Actions/SoftwareArchive/Bundle", position = 100)
public class ReCheckResourcesAction extends AbstractAction implements ContextAwareAction {

    /** The lookup for selected objects */
    private Lookup lookup;

    public ReCheckResourcesAction() {
        super(NbBundle.getMessage(ReCheckResourcesAction.class, "ReCheckResourcesAction.name"));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The bundle is read on the calling thread before the background task starts. Navigation
        // items wrap the real bundle, which is passed on.
        SoftwareBundle found = lookup.lookup(SoftwareBundle.class);
        // A plain bundle or a null result is passed on unchanged. Only a navigation item is
        // unwrapped.
        final SoftwareBundle bundle = found instanceof BundleNavigationItem ? ((BundleNavigationItem) found).getBundle() : found;
        Runnable run = new Runnable() {
            @Override
            public void run() {
                // The downloader is built and executed inside the pooled task, not on the thread
                // that triggered the action.
                BundleDownloader downloader = new BundleDownloader(bundle);
                downloader.execute();
            }
        };
        ThreadPool.getInstance().execute(run);
    }

    @Override
    public Action createContextAwareInstance(Lookup actionContext) {
        // Each selection context yields its own instance carrying that lookup. The instance made
        // by the no-argument constructor alone has no lookup.
        ReCheckResourcesAction ret = new ReCheckResourcesAction();
        ret.lookup = actionContext;
        return ret;
    }

}

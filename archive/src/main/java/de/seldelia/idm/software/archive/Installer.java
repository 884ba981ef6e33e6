package de.seldelia.idm.software.archive;

import de.seldelia.idm.core.gui.navigation.api.NavigationItem;
import de.seldelia.idm.core.gui.navigation.api.NavigationItemManager;
import de.seldelia.idm.core.gui.navigation.api.SoftwareBundle;
import de.seldelia.idm.core.gui.navigation.api.impl.LocalNavigationItem;
import de.seldelia.idm.software.archive.api.InfomanSoftwareArchiveManager;
import de.seldelia.idm.software.archive.impl.nav.BundleNavigationItem;

import java.util.ArrayList;
import java.util.List;

import org.openide.modules.ModuleInstall;
import org.openide.util.Lookup;
import org.openide.util.NbBundle;

/**
 * Reads the registered bundles when the module starts and shows them in the archive branch of the
 * navigation tree.
 */
public class Installer extends ModuleInstall {

    @Override
    public void restored() {
        InfomanSoftwareArchiveManager manager = Lookup.getDefault().lookup(InfomanSoftwareArchiveManager.class);
        manager.update();

        List<SoftwareBundle> bundles = new ArrayList<SoftwareBundle>(manager.getAllInfomanBundles());
        bundles.addAll(manager.getAllInfomanEFMBundles());
        bundles.addAll(manager.getAllNoMoBundles());
        NavigationItem root = new LocalNavigationItem(NbBundle.getMessage(Installer.class, "Installer.rootNode.name"));
        for (SoftwareBundle bundle : bundles) {
            new BundleNavigationItem(bundle, root);
        }
        // As with the local branch, the archive branch is shown only when it has bundles.
        if (!root.getChildren().isEmpty()) {
            Lookup.getDefault().lookup(NavigationItemManager.class).addTopLevel(root);
        }
    }
}

/*
 * Wraps a bundle as a child of the navigation tree, shown as its type and version, e.g.
 * "INFOMAN_EFM 1.0.0". Every SoftwareBundle method is forwarded to the wrapped bundle, so the
 * node's actions can treat the item as the bundle itself.
 */
package de.seldelia.idm.software.archive.impl.nav;

import de.seldelia.idm.core.gui.navigation.api.NavigationItem;
import de.seldelia.idm.core.gui.navigation.api.SoftwareBundle;
import de.seldelia.idm.core.gui.navigation.api.impl.AbstractNavigationItem;

import java.io.InputStream;

/**
 * A bundle in the archive branch of the navigation tree. Its context menu holds the actions in
 * "Actions/SoftwareArchive/Bundle".
 */
public class BundleNavigationItem extends AbstractNavigationItem implements SoftwareBundle {

    private final SoftwareBundle bundle;

    public BundleNavigationItem(SoftwareBundle bundle, NavigationItem parent) {
        // Installer discards the new item and then reads root.getChildren(), so it relies on this
        // constructor, with the parent given, to attach the item.
        super(bundle.getType() + " " + bundle.getVersion(), parent);
        this.bundle = bundle;
        setActionPath("Actions/SoftwareArchive/Bundle");
    }

    public SoftwareBundle getBundle() {
        return bundle;
    }

    @Override
    public Type getType() {
        return bundle.getType();
    }

    @Override
    public String getVersion() {
        return bundle.getVersion();
    }

    @Override
    public String getFilename() {
        return bundle.getFilename();
    }

    @Override
    public InputStream getResource(String name) {
        return bundle.getResource(name);
    }
}

/*
 * Contributes the software branch of a server tree. The available software is fetched from the
 * server's update adapter and turned into navigation items by TreeUtil. The result then passes
 * through orEmpty, which replaces a missing result with an empty placeholder when the server item
 * already shows a software branch.
 */
package de.seldelia.idm.remote.server.api.impl;

import de.seldelia.idm.core.gui.navigation.api.Capability;
import de.seldelia.idm.core.gui.navigation.api.NavigationItem;
import de.seldelia.idm.core.gui.navigation.api.RemoteNavigationItem;
import de.seldelia.idm.remote.server.api.ServerFeatureProvider;
import de.seldelia.idm.remote.server.navigation.EFMServerNavigationItem;
import de.seldelia.idm.remote.server.util.TreeUtil;

import java.util.Collection;

import org.netbeans.api.progress.ProgressHandle;
import org.openide.util.NbBundle;
import org.openide.util.lookup.ServiceProvider;

/**
 * The implementation of {@link ServerFeatureProvider} for the software available on a server.
 */
@ServiceProvider(service = ServerFeatureProvider.class)
public class SoftwareServerFeatureProvider implements ServerFeatureProvider {

    /**
     * {@inheritDoc }
     */
    @Override
    public NavigationItem createItemForServerTree(ProgressHandle progressHandle, EFMServerNavigationItem serverItem) throws Exception {
        // Sets the progress display name before the remote fetch. A null handle is allowed and
        // skipped.
        if (progressHandle != null) {
            progressHandle.setDisplayName(NbBundle.getMessage(SoftwareServerFeatureProvider.class, "SoftwareServerFeatureProvider.fetchingSoftware")); // NOI18N
        }
        NavigationItem software = TreeUtil.createSoftwareNavigation(serverItem.getServerInstance().getRemoteUpdateAdapter().getAvailableSoftware());
        // The type decides which existing child orEmpty looks for; the name is used only if a
        // placeholder is built.
        return TasksServerFeatureProvider.orEmpty(software, serverItem, NbBundle.getMessage(TreeUtil.class, "TreeUtil.availableSoftware.name"),
                getRemoteNavigationItemType());
    }

    /**
     * {@inheritDoc }
     */
    @Override
    public RemoteNavigationItem.Type getRemoteNavigationItemType() {
        return RemoteNavigationItem.Type.SOFTWARE;
    }

    /**
     * {@inheritDoc }
     */
    @Override
    public boolean isCapabilityFullfilled(Collection<Capability> capabilities) {
        // Offered only when the capabilities contain the software overview; null capabilities give
        // false.
        return capabilities != null && capabilities.contains(Capability.SOFTWARE_OVERVIEW);
    }
}

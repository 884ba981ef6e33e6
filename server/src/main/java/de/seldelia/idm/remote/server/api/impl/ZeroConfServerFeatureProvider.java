/*
 * Contributes the branch of units that are not yet installed. The server instance's list of such
 * units is given to TreeUtil, and the branch is offered only when the zero conf capability is
 * reported. Its lookup position of 200 puts it ahead of the operators provider at 300.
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
import org.openide.util.lookup.ServiceProvider;

/**
 * The implementation of {@link ServerFeatureProvider} for the zero conf (not installed) units.
 */
@ServiceProvider(service = ServerFeatureProvider.class, position = 200)
public class ZeroConfServerFeatureProvider implements ServerFeatureProvider {

    @Override
    public NavigationItem createItemForServerTree(ProgressHandle progressHandle, EFMServerNavigationItem serverItem) throws Exception {
        // The TreeUtil result is returned directly, with no orEmpty placeholder step.
        return TreeUtil.createZeroConfNavigation(serverItem.getServerInstance().getNotInstalledUnits());
    }

    @Override
    public RemoteNavigationItem.Type getRemoteNavigationItemType() {
        return RemoteNavigationItem.Type.NOT_INSTALLED_DEVICES;
    }

    @Override
    public boolean isCapabilityFullfilled(Collection<Capability> capabilities) {
        // Null capabilities give false.
        return capabilities != null && capabilities.contains(Capability.ZERO_CONF);
    }
}

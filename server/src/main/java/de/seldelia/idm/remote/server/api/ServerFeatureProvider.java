package de.seldelia.idm.remote.server.api;

import de.seldelia.idm.core.gui.navigation.api.Capability;
import de.seldelia.idm.core.gui.navigation.api.NavigationItem;
import de.seldelia.idm.core.gui.navigation.api.RemoteNavigationItem;
import de.seldelia.idm.remote.server.navigation.EFMServerNavigationItem;

import java.util.Collection;

import org.netbeans.api.progress.ProgressHandle;

/**
 * Contract for provider of features related to EFMServer
 */
public interface ServerFeatureProvider {

    /**
     * Creates the navigation item of this feature for the server tree.
     *
     * @param handle         - progress handle of the running task
     * @param navigationItem - server item the created item belongs to
     */
    NavigationItem createItemForServerTree(ProgressHandle handle, EFMServerNavigationItem navigationItem) throws Exception;

    /**
     * Returns the remote navigation item type of the feature.
     *
     * @return The remote navigation item type of the feature.
     */
    RemoteNavigationItem.Type getRemoteNavigationItemType();

    public boolean isCapabilityFullfilled(Collection<Capability> capabilities);
}

/*
 * Supplies the installed-devices branch of a server's navigation tree. It confirms that the server
 * reports the UNIT_OVERVIEW capability, updates the optional progress handle, fetches the server's
 * unit tree and passes that tree's children to TreeUtil to build the navigation items. The lookup
 * position of 100 orders it among the other registered ServerFeatureProvider services.
 */
package de.seldelia.idm.remote.server.api.impl;

import de.seldelia.idm.core.gui.navigation.api.Capability;
import de.seldelia.idm.core.gui.navigation.api.NavigationItem;
import de.seldelia.idm.core.gui.navigation.api.RemoteNavigationItem;
import de.seldelia.idm.remote.server.api.EFMServer;
import de.seldelia.idm.remote.server.api.ServerFeatureProvider;
import de.seldelia.idm.remote.server.api.UnitTreeElement;
import de.seldelia.idm.remote.server.navigation.EFMServerNavigationItem;
import de.seldelia.idm.remote.server.util.TreeUtil;

import java.util.Collection;
import java.util.logging.Logger;

import org.netbeans.api.progress.ProgressHandle;
import org.openide.util.NbBundle;
import org.openide.util.lookup.ServiceProvider;

/**
 * The implementation of {@link ServerFeatureProvider} for unit overview functionality.
 * 
 */
@ServiceProvider(service = ServerFeatureProvider.class, position = 100)
public class UnitsServerFeatureProvider implements ServerFeatureProvider {

    /** Logger. */
    private static final Logger log = Logger.getLogger(UnitsServerFeatureProvider.class.getName());
    
    
    /**
     * {@inheritDoc }
     */
    @Override
    public NavigationItem createItemForServerTree(ProgressHandle progressHandle, EFMServerNavigationItem serverItem) throws Exception {
        log.info("Fetching units ..."); // NOI18N
        
        EFMServer server = serverItem.getServerInstance();

        // Check capabilities first
        Collection<Capability> capabilities = server.getCapabilities();
        // Reuses the public capability check, so a server without UNIT_OVERVIEW ends in an
        // exception rather than a null result; null from this method then only means the server
        // returned no unit tree.
        if (!isCapabilityFullfilled(capabilities)) {
            throw new UnsupportedOperationException("Capabilities not fullfilled!"); // NOI18N
        }

        // Update progress bar
        if (progressHandle != null) {
            // The progress handle is optional; when present only its display name changes, and no
            // units of work are reported.
            progressHandle.setDisplayName(NbBundle.getMessage(UnitsServerFeatureProvider.class, "UnitsServerFeatureProvider.fetchingUnits")); // NOI18N
        }
        
        // Get all units from server. Server unit always is the top node
        UnitTreeElement units = server.getUnits();
        // A missing tree yields a null item, while an empty children collection is still handed on
        // to TreeUtil.
        if(units != null) {
            return TreeUtil.createUnitsNavigation(units.getChildren()); // the root element itself is skipped
        }
        return null;
    }
    
    /**
     * {@inheritDoc }
     */
    @Override
    public RemoteNavigationItem.Type getRemoteNavigationItemType() {
        return RemoteNavigationItem.Type.INSTALLED_DEVICES;
    }    

    /**
     * {@inheritDoc }
     */
    @Override
    public boolean isCapabilityFullfilled(Collection<Capability> capabilities) {
        // A null capability collection counts as unfulfilled, so a server that reports no
        // capabilities never gets this branch.
        return capabilities != null && capabilities.contains(Capability.UNIT_OVERVIEW);
    }
}

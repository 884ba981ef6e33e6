/*
 * Contributes the operators branch to a server's navigation tree. The operator list is fetched
 * from the server's remote operator adapter and handed to TreeUtil, and the branch is offered only
 * to servers that report the operator overview capability.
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
 * The implementation of {@link ServerFeatureProvider} for the operators and their groups.
 */
@ServiceProvider(service = ServerFeatureProvider.class, position = 300)
public class OperatorsServerFeatureProvider implements ServerFeatureProvider {

    @Override
    public NavigationItem createItemForServerTree(ProgressHandle progressHandle, EFMServerNavigationItem serverItem) throws Exception {
        // Returns TreeUtil's result as it comes, without the orEmpty placeholder step that the
        // software, resource and task providers use.
        return TreeUtil.createOperatorNavigation(serverItem.getServerInstance().getRemoteOperatorAdapter().getOperators());
    }

    @Override
    public RemoteNavigationItem.Type getRemoteNavigationItemType() {
        return RemoteNavigationItem.Type.OPERATORS;
    }

    @Override
    public boolean isCapabilityFullfilled(Collection<Capability> capabilities) {
        // A null capability collection counts as not fulfilled.
        return capabilities != null && capabilities.contains(Capability.OPERATOR_OVERVIEW);
    }
}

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
 * The implementation of {@link ServerFeatureProvider} for the open datasync tasks of a server,
 * one folder per unit.
 */
@ServiceProvider(service = ServerFeatureProvider.class)
public class TasksServerFeatureProvider implements ServerFeatureProvider {

    /**
     * {@inheritDoc }
     */
    @Override
    public NavigationItem createItemForServerTree(ProgressHandle progressHandle, EFMServerNavigationItem serverItem) throws Exception {
        if (progressHandle != null) {
            progressHandle.setDisplayName(NbBundle.getMessage(TasksServerFeatureProvider.class, "TasksServerFeatureProvider.fetchingTasks")); // NOI18N
        }
        NavigationItem tasks = TreeUtil.createTaskNavigation(serverItem.getServerInstance().getRemoteUpdateAdapter().getTasks());
        return orEmpty(tasks, serverItem, NbBundle.getMessage(TreeUtil.class, "TreeUtil.openTasks.name"), getRemoteNavigationItemType());
    }

    /**
     * The builders of TreeUtil give no item for an empty branch. Where the server item shows a
     * branch of the type, an empty item takes its place, so that the refresh removes the branch.
     */
    static NavigationItem orEmpty(NavigationItem item, EFMServerNavigationItem serverItem, String name, RemoteNavigationItem.Type type) {
        if (item == null) {
            for (NavigationItem child : serverItem.getChildren()) {
                if (child instanceof RemoteNavigationItem && type.equals(((RemoteNavigationItem) child).getType())) {
                    return new RemoteNavigationItem(name, null, type);
                }
            }
        }
        return item;
    }

    /**
     * {@inheritDoc }
     */
    @Override
    public RemoteNavigationItem.Type getRemoteNavigationItemType() {
        return RemoteNavigationItem.Type.TASKS;
    }

    /**
     * {@inheritDoc }
     */
    @Override
    public boolean isCapabilityFullfilled(Collection<Capability> capabilities) {
        return capabilities != null && capabilities.contains(Capability.TASK_OVERVIEW);
    }
}

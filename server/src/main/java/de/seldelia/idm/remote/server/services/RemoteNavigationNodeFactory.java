/*
 * Maps each navigation item to the NetBeans Node that displays it, choosing the node class by the
 * item's runtime type. The checks run in a fixed order and the first match wins, so an item
 * matching several types gets the earliest node. Null items and items of an unlisted type are
 * rejected with IllegalArgumentException.
 */
package de.seldelia.idm.remote.server.services;

import de.seldelia.idm.core.gui.navigation.api.NavigationItem;
import de.seldelia.idm.core.gui.navigation.api.RemoteNavigationItem;
import de.seldelia.idm.core.gui.navigation.api.impl.NavigationNodeFactory;
import de.seldelia.idm.remote.server.api.RemoteInfoman;
import de.seldelia.idm.remote.server.api.ZeroConfUnit;
import de.seldelia.idm.remote.server.navigation.DatasyncResourceNavigationItem;
import de.seldelia.idm.remote.server.navigation.DatasyncTaskNavigationItem;
import de.seldelia.idm.remote.server.navigation.EFMServerNavigationItem;
import de.seldelia.idm.remote.server.navigation.OperatorGroupNavigationItem;
import de.seldelia.idm.remote.server.navigation.OperatorNavigationItem;
import de.seldelia.idm.remote.server.navigation.ServersRootNavigationItem;
import de.seldelia.idm.remote.server.navigation.nodes.DatasyncResourceNode;
import de.seldelia.idm.remote.server.navigation.nodes.DatasyncTaskNode;
import de.seldelia.idm.remote.server.navigation.nodes.EFMServerNode;
import de.seldelia.idm.remote.server.navigation.nodes.OperatorGroupNode;
import de.seldelia.idm.remote.server.navigation.nodes.OperatorNode;
import de.seldelia.idm.remote.server.navigation.nodes.RemoteGroupNode;
import de.seldelia.idm.remote.server.navigation.nodes.RemoteInfomanNode;
import de.seldelia.idm.remote.server.navigation.nodes.ZeroConfUnitNode;

import org.openide.nodes.Node;

/**
 * Holds no state, so one instance can serve any number of createNode calls.
 */
public class RemoteNavigationNodeFactory implements NavigationNodeFactory {

    @Override
    public Node createNode(final NavigationItem item) {
        if (item == null) {
            throw new IllegalArgumentException("Navigation item cannot be null!");
        }
        if (item instanceof EFMServerNavigationItem) {
            return new EFMServerNode((EFMServerNavigationItem) item);
        }
        if (item instanceof RemoteInfoman) {
            return new RemoteInfomanNode((RemoteInfoman) item);
        }
        if (item instanceof DatasyncTaskNavigationItem) {
            return new DatasyncTaskNode((DatasyncTaskNavigationItem) item);
        }
        if (item instanceof DatasyncResourceNavigationItem) {
            return new DatasyncResourceNode((DatasyncResourceNavigationItem) item);
        }
        if (item instanceof ZeroConfUnit) {
            return new ZeroConfUnitNode((ZeroConfUnit) item);
        }
        // Checked before the general RemoteNavigationItem case, so the servers root is built
        // through its own RemoteGroupNode constructor even if it is also a RemoteNavigationItem.
        if (item instanceof ServersRootNavigationItem) {
            return new RemoteGroupNode((ServersRootNavigationItem) item);
        }
        if (item instanceof RemoteNavigationItem) {
            // Only the INSTALLED_DEVICES group gets the Actions/Remote/Group action path; every
            // other type, and a null type, passes null.
            String actionPath = null;
            RemoteNavigationItem navItem = (RemoteNavigationItem)item;
            RemoteNavigationItem.Type navType = navItem.getType();
            if (navType != null && navType.equals(RemoteNavigationItem.Type.INSTALLED_DEVICES)) {
                actionPath = "Actions/Remote/Group";
            }
            return new RemoteGroupNode((RemoteNavigationItem) item, actionPath);
        }
        if (item instanceof OperatorNavigationItem) {
            return new OperatorNode((OperatorNavigationItem) item);
        }
        if (item instanceof OperatorGroupNavigationItem) {
            return new OperatorGroupNode((OperatorGroupNavigationItem) item);
        }
        // Reports the concrete class, e.g. an item type with no branch here fails with its class
        // name in the message.
        throw new IllegalArgumentException("No node implementation for class: " + item.getClass());
    }

}

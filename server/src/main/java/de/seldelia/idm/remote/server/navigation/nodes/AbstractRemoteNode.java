/*
 * Thin NavigationItemNode subclass whose two constructors wrap a navigation item, one of them also
 * setting the node's action path from the given string.
 */
package de.seldelia.idm.remote.server.navigation.nodes;

import de.seldelia.idm.core.gui.navigation.api.NavigationItem;
import de.seldelia.idm.core.gui.navigation.api.impl.NavigationItemNode;

public class AbstractRemoteNode extends NavigationItemNode {
    public AbstractRemoteNode(NavigationItem navItem, String actionPath) {
        super(navItem);
        setActionPath(actionPath);
    }

    public AbstractRemoteNode(NavigationItem navItem) {
        super(navItem);
    }
}

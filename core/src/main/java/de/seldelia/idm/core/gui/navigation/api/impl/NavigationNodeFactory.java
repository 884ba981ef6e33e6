package de.seldelia.idm.core.gui.navigation.api.impl;

import de.seldelia.idm.core.gui.navigation.api.NavigationItem;

import org.openide.nodes.Node;

/**
 * Creates the node that shows a navigation item.
 */
public interface NavigationNodeFactory {

    Node createNode(NavigationItem item);
}

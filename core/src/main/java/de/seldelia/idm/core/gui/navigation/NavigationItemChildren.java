/*
 * Child nodes of one navigation item: each child item becomes one node made by the
 * NavigationNodeFactoryManager from the default lookup.
 */
package de.seldelia.idm.core.gui.navigation;

import de.seldelia.idm.core.gui.navigation.api.NavigationItem;
import de.seldelia.idm.core.gui.navigation.api.impl.NavigationNodeFactoryManager;

import org.openide.nodes.Children;
import org.openide.nodes.Node;
import org.openide.util.Lookup;

/**
 * The child nodes of one navigation item, made by the node factories.
 */
public class NavigationItemChildren extends Children.Keys<NavigationItem> {

    private final NavigationItem navigationItem;

    public NavigationItemChildren(NavigationItem navigationItem) {
        this.navigationItem = navigationItem;
    }

    @Override
    protected void addNotify() {
        // The keys are the item's children at the time addNotify runs; nothing here listens for
        // later changes.
        setKeys(navigationItem.getChildren());
    }

    @Override
    protected void removeNotify() {
        // Empties the keys so the created nodes can be released.
        setKeys(new NavigationItem[0]);
    }

    @Override
    protected Node[] createNodes(NavigationItem key) {
        return new Node[]{Lookup.getDefault().lookup(NavigationNodeFactoryManager.class).createNode(key)};
    }
}

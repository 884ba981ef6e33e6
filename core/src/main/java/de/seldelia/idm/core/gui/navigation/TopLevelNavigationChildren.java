/*
 * Top level nodes of the navigation tree, kept equal to the NavigationItemManager's list: while
 * the nodes are in use this object listens to the manager and replaces its keys on each change.
 */
package de.seldelia.idm.core.gui.navigation;

import de.seldelia.idm.core.gui.navigation.api.NavigationItem;
import de.seldelia.idm.core.gui.navigation.api.NavigationItemManager;
import de.seldelia.idm.core.gui.navigation.api.impl.NavigationNodeFactoryManager;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.openide.nodes.Children;
import org.openide.nodes.Node;
import org.openide.util.Lookup;

/**
 * The top level nodes of the navigation tree; follows the items added to the
 * {@link NavigationItemManager}.
 */
public class TopLevelNavigationChildren extends Children.Keys<NavigationItem> implements ChangeListener {

    private final NavigationItemManager manager = Lookup.getDefault().lookup(NavigationItemManager.class);

    @Override
    protected void addNotify() {
        // Registers before loading the current list, so an item added in between still triggers
        // stateChanged.
        manager.addChangeListener(this);
        stateChanged(null);
    }

    @Override
    protected void removeNotify() {
        manager.removeChangeListener(this);
        setKeys(new NavigationItem[0]);
    }

    @Override
    public void stateChanged(ChangeEvent e) {
        // Children.Keys keeps the nodes of keys that stay and creates nodes only for new ones.
        setKeys(manager.getTopLevelNavigationItems());
    }

    @Override
    protected Node[] createNodes(NavigationItem key) {
        return new Node[]{Lookup.getDefault().lookup(NavigationNodeFactoryManager.class).createNode(key)};
    }
}

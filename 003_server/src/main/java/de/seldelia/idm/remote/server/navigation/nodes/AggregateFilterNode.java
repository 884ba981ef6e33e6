package de.seldelia.idm.remote.server.navigation.nodes;

import de.seldelia.idm.core.gui.navigation.api.Device;
import de.seldelia.idm.core.gui.navigation.filter.NavigationFilter;
import de.seldelia.idm.remote.server.navigation.nodes.selectable.SelectableNode;
import de.seldelia.idm.remote.server.navigation.nodes.selectable.SelectionChangedListener;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Action;

import org.openide.nodes.FilterNode;
import org.openide.nodes.Node;

/**
 * Proxy node for the filtered view. It offers no actions and no preferred action.
 */
public class AggregateFilterNode extends FilterNode {
    private NavigationFilter navigationFilter;

    public AggregateFilterNode(Node origNode) {
        // Leaf proxy: no children, and the navigation filter stays null.
        this(origNode, org.openide.nodes.Children.LEAF);
    }

    public AggregateFilterNode(final Node origNode, final Device.DeviceType deviceType, final NavigationFilter filter) {
        this(origNode, new AggregateFilterChildren(origNode, deviceType, filter));
        // Set after the delegating constructor. It stays null for leaf proxies.
        navigationFilter = filter;
    }

    protected AggregateFilterNode(Node original, org.openide.nodes.Children children) {
        super(original, children);

        // Remove all listeners in order to guarantee only ONE listener bound to the original node
        // Furthermore establish own listeners for ungrouping the nodes in order to get informed
        // about a group broken up by calling 'fireNodeChanged'
        SelectableNode selectable = (SelectableNode) original.getLookup().lookup(SelectableNode.class);
        if (selectable != null) {
            // Wrapping the same original again detaches every listener of the earlier proxy, so
            // only the newest proxy is notified.
            selectable.removeAllPropertyChangeListeners();
            selectable.addPropertyChangeListener(new SelectionChangedListener(this));
            // Bind property change listener in order to receive events like "EFMServerData.name"
            // for modifying the display names of servers
            selectable.addPropertyChangeListener(new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    // Any property change, not only a name change, refreshes the icon and display
                    // name.
                    fireNodeChanged();
                }
            });
        }
    }

    /**
     * Notifies all listeners that the icon and display name of the node
     * have changed
     */
    public void fireNodeChanged() {
        // fire changes
        fireIconChange();
        // The old name is passed as null because the previous value is not kept.
        fireDisplayNameChange(null, getDisplayName());
    }

    @Override
    public Action[] getActions(final boolean context) {
        return null;
    }

    public NavigationFilter getNavigationFilter() {
        return navigationFilter;
    }

    /**
     * The superclass returns the original node passed to the constructor.
     */
    @Override
    public Node getOriginal() {
        return super.getOriginal();
    }

    @Override
    public Action getPreferredAction() {
        return null;
    }
}

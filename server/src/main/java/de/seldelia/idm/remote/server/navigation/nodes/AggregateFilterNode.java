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
 *
 * A filtering node that uses {@link NavigationFilter} to filter nodes
 */
public class AggregateFilterNode extends FilterNode implements ChangeableNode {
	private NavigationFilter navigationFilter;

	/**
	 * This constructor makes a leaf with no filter, so getNavigationFilter returns null for it.
	 */
	public AggregateFilterNode(final Node original) {
		this(original, org.openide.nodes.Children.LEAF);
	}

	public AggregateFilterNode(final Node original, final Device.DeviceType deviceType,
			final NavigationFilter filter) {
		// The children receive the filter through their own constructor. The field is set
		// afterwards only so it can be returned.
		this(original, new AggregateFilterChildren(original, deviceType, filter));
		navigationFilter = filter;
	}

	protected AggregateFilterNode(final Node original, final org.openide.nodes.Children children) {
		super(original, children);

        // Remove all listeners in order to guarantee only ONE listener bound to the original node
        // Furthermore establish own listeners for ungrouping the nodes in order to get informed
        // about a group broken up by calling 'fireNodeChanged'
        SelectableNode selectable = original.getLookup().lookup(SelectableNode.class);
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
	@Override
	public void fireNodeChanged() {
		fireIconChange();
		fireDisplayNameChange(null, getDisplayName());
	}

	@Override
	public void fireSelectionChanged() {
		final Node parent = getParentNode();
		// Selection changes bubble up through ChangeableNode parents. The topmost one refreshes
		// its opened icon.
		if((parent != null) && (parent instanceof ChangeableNode))
			((ChangeableNode)parent).fireSelectionChanged();
		else
			fireOpenedIconChange();
	}

	@Override
	public Action[] getActions(final boolean context) {
		// Filtered nodes offer no context actions and, below, no preferred action.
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
		// Widens access to the wrapped node to public.
		return super.getOriginal();
	}

	@Override
	public Action getPreferredAction() {
		return null;
	}
}

package de.seldelia.idm.remote.server.navigation.nodes;

import de.seldelia.idm.core.gui.navigation.api.Device;
import de.seldelia.idm.core.gui.navigation.filter.NavigationFilter;

import javax.swing.Action;

import org.openide.nodes.FilterNode;
import org.openide.nodes.Node;

/**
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
	}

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

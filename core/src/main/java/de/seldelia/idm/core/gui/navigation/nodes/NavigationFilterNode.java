package de.seldelia.idm.core.gui.navigation.nodes;

import de.seldelia.idm.core.gui.navigation.filter.NavigationFilter;

import org.openide.nodes.FilterNode;
import org.openide.nodes.Node;

/**
 * FilterNode for the navigation tree. Wrappes <code>Node</code> implementations
 * and sets its children filter.
 * 
 */
public class NavigationFilterNode extends FilterNode {
	/**
	 * Constructor. Creates a leaf node for the specified delegate node.
	 * 
	 * @param delegate
	 *            The node to wrap.
	 */
	public NavigationFilterNode(final Node delegate) {
		// LEAF means no children are shown, even if the delegate has some.
		super(delegate, FilterNode.Children.LEAF);
	}

	/**
	 * Constructor. Creates a node for the specified delegate node with a provided
	 * filter as its children.
	 * 
	 * @param delegate
	 *            The node to wrap.
	 * @param filter
	 *            The children filter.
	 */
	public NavigationFilterNode(final Node delegate, final NavigationFilter filter) {
		// The children wrapper is built over the delegate, so filtering always reads the wrapped
		// node's real children.
		super(delegate, new NavigationFilterChildren(delegate, filter));
	}

	/**
	 * Widens FilterNode's protected getOriginal to public so NavigationFilterChildren can unwrap
	 * nodes; removing this breaks that call.
	 */
	@Override
	public Node getOriginal() {
		return super.getOriginal();
	}
}

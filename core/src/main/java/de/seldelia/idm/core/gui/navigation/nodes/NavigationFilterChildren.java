package de.seldelia.idm.core.gui.navigation.nodes;

import de.seldelia.idm.core.gui.navigation.filter.AcceptAllFilter;
import de.seldelia.idm.core.gui.navigation.filter.NavigationFilter;

import org.openide.nodes.FilterNode;
import org.openide.nodes.Node;

/**
 * Filter for children.
 * 
 */
public class NavigationFilterChildren extends FilterNode.Children {
	/** Filter implementation. */
	private NavigationFilter filter;

	/**
	 * Constructor.
	 * 
	 * @param parentNode
	 *            The node whose children are filtered.
	 * @param filter
	 *            Filter implementation.
	 */
	public NavigationFilterChildren(final Node parentNode, final NavigationFilter filter) {
		// The delegate children come from parentNode; which of them appear is decided per node in
		// createNodes.
		super(parentNode);
		this.filter = filter;
	}

	/**
	 * Creates a node copy of the specified node.
	 * 
	 * @param node
	 *            The node to copy.
	 * @return A new node instance.
	 */
	@Override
	protected Node copyNode(Node node) {
		// create new filter node instance
		if (node instanceof NavigationFilterNode) {
			// Unwraps an existing wrapper so that repeated filtering never nests
			// NavigationFilterNodes.
			node = ((NavigationFilterNode) node).getOriginal();
		}

		// A leaf gets LEAF children. Any other node gets a fresh NavigationFilterChildren carrying
		// the same filter.
		if (node.isLeaf()) {
			// no more filter needed for leaf children
			return new NavigationFilterNode(node);
		} else {
			return new NavigationFilterNode(node, filter);
		}
	}

	@Override
	protected Node[] createNodes(Node node) {
		// A leaf is kept only if its own display name passes the filter. It is never asked about
		// viability.
		if (node.isLeaf()) {
			Object key = node.getDisplayName();
			if (filter.filter(key)) {
				return new Node[] { copyNode(node) };
			}
		} else {
			// A non-leaf is hidden unless it or some descendant matches. If it matches itself, its
			// whole subtree is shown unfiltered. Otherwise its children are filtered again one
			// level down.
			if (filter.isViable(node)) {
				if (filter.filter(node.getDisplayName())) {
					// don't check children of this node
					return new Node[] { new NavigationFilterNode(node, new AcceptAllFilter()) };
				} else {
					return new Node[] { copyNode(node) };
				}
			}
		}
		return new Node[0];
	}
}

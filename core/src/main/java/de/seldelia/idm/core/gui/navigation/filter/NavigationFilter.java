package de.seldelia.idm.core.gui.navigation.filter;

import org.openide.nodes.Node;

/**
 * Filter interface to restrict the usage of objects, that a children has to
 * provide information.
 * 
 */
public interface NavigationFilter {
	/**
	 * Called for each child element to check, if the specified context has to be
	 * displayed as child in the navigation tree.
	 * 
	 * @param context
	 *            Context information (user object) specified for the child element.
	 * @return True, if the object has to be used inside the navigation tree, else
	 *         false.
	 */
	public boolean filter(Object context);

	/**
	 * Checks, if the specified node is a viable node. That means, that this node
	 * can't be filtered out.
	 * 
	 * @param node
	 *            The node to check, if its viable.
	 * @return True, if the node isn't used for filtering and therfore always
	 *         viable, else false.
	 */
	public boolean isViable(Node node);
}

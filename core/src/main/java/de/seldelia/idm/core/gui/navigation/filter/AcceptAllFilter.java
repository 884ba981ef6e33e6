/*
 * Navigation filter that accepts every context and every node, so nothing is ever hidden.
 */
package de.seldelia.idm.core.gui.navigation.filter;

import org.openide.nodes.Node;

/**
 * A filter which accepts each object.
 * 
 */
public class AcceptAllFilter implements NavigationFilter {
	@Override
	public boolean filter(Object context) {
		return true;
	}

	@Override
	public boolean isViable(Node node) {
		return true;
	}
}

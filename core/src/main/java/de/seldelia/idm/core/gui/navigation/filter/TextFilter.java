package de.seldelia.idm.core.gui.navigation.filter;

import org.openide.nodes.Node;

/**
 * Filter implementation to filter the elements by a specified pattern.
 * 
 */
public class TextFilter implements NavigationFilter {
	/** Pattern to search. */
	private String pattern;
	/** Flag, if the case of an search element has to be considered. */
	private boolean matchCase;

	/**
	 * Constructor.
	 * 
	 * @param filter
	 *            Pattern to search.
	 */
	public TextFilter(String filter) {
		// Defaults to case-sensitive matching.
		this(filter, true);
	}

	/**
	 * Constructor.
	 * 
	 * @param filter
	 *            Pattern to search.
	 * @param matchCase
	 *            True, if the case of the elements to search has to be taken into
	 *            account, else false.
	 */
	public TextFilter(String filter, boolean matchCase) {
		this.matchCase = matchCase;
		pattern = filter;
	}

	@Override
	public boolean filter(Object context) {
		// A node is matched by its display name. Any other non-String context is rejected.
		if (context instanceof Node) {
			context = ((Node) context).getDisplayName();
		}

		if (context instanceof String) {
			// Plain substring test, lower-cased on both sides when case is ignored. For example,
			// pattern "ab" with matchCase false matches "xAbc".
			String filteredText = matchCase ? (String) context : ((String) context).toLowerCase();
			String searchedText = matchCase ? pattern : pattern.toLowerCase();
			return filteredText.indexOf(searchedText) != -1;
		}
		return false;
	}

	/**
	 * Depth-first and recursive: true as soon as the node or any descendant matches, so a parent
	 * stays visible while a hit is buried below it.
	 */
	@Override
	public boolean isViable(Node node) {
		// check node itself
		if (filter(node.getDisplayName())) {
			return true;
		}
		// else check children
		if (!node.isLeaf()) {
			for (Node child : node.getChildren().getNodes()) {
				if (isViable(child)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * @return Pattern to search.
	 */
	public String getPattern() {
		return pattern;
	}

	/**
	 * @return True, if the case of an search element has to be considered.
	 */
	public boolean isMatchCase() {
		return matchCase;
	}
}

package de.seldelia.idm.remote.server.navigation;

import de.seldelia.idm.core.gui.navigation.api.NavigationItem;
import de.seldelia.idm.core.gui.navigation.api.impl.AbstractNavigationItem;

import java.util.List;

/**
 * An {@link AggregateNavigationItem} aggregates sub-items to one item.
 *
 * NavigationItem that holds multiple items as its children without duplicates.
 */
public class AggregateNavigationItem extends AbstractNavigationItem {
	public AggregateNavigationItem(final String name) {
		super(name);
	}

	/**
	 * Adds a child item to this aggregation which is only added if it not exists
	 * in {@link AggregateNavigationItem}.
	 *
	 * @param navigationItem the item to add
	 */
	@Override
	public synchronized void addChild(NavigationItem navigationItem) {
		// contains uses equals, so equal items are kept once. The method is synchronized, so the
		// check and the add happen as one step.
		if(!childrens.contains(navigationItem)) {
			childrens.add(navigationItem);
		}
	}

	/**
	 * Aggregates the specified items to one.
	 *
	 * @param items the items to aggregate
	 *
	 * @return the aggregated items as {@link AggregateNavigationItem}
	 */
	public static AggregateNavigationItem aggregateNavigationItems(final List<? extends NavigationItem> items) {
		// The aggregate name is fixed. Input order is kept and later duplicates are dropped.
		AggregateNavigationItem aggregate = new AggregateNavigationItem("Aggregate");
		for(NavigationItem item : items) {
			aggregate.addChild(item);
		}
		
		return aggregate;
	}

	@Override
	public synchronized void removeChild(NavigationItem navigationItem) {
		childrens.remove(navigationItem);
	}
}

package de.seldelia.idm.remote.server.navigation;

import de.seldelia.idm.core.gui.navigation.api.NavigationItem;
import de.seldelia.idm.core.gui.navigation.api.impl.AbstractNavigationItem;

import java.util.List;

/**
 * An {@link AggregateNavigationItem} aggregates sub-items to one item.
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
  public synchronized void addChild(final NavigationItem navigationItem) {
    // The duplicate check relies on the child's equals. Synchronization keeps check-and-add atomic
    // against other addChild calls.
    if (!childrens.contains(navigationItem)) {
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
    // The name is always "Aggregate". Repeated items are kept once, at their first position.
    AggregateNavigationItem aggregate = new AggregateNavigationItem("Aggregate");

    for (NavigationItem item : items) {
      aggregate.addChild(item);
    }

    return aggregate;
  }
}

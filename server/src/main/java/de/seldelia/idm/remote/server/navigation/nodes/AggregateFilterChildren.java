package de.seldelia.idm.remote.server.navigation.nodes;

import de.seldelia.idm.core.gui.navigation.api.Device;
import de.seldelia.idm.core.gui.navigation.api.NavigationManager;
import de.seldelia.idm.core.gui.navigation.filter.AcceptAllFilter;
import de.seldelia.idm.core.gui.navigation.filter.NavigationFilter;

import java.util.Collection;

import org.openide.nodes.FilterNode;
import org.openide.nodes.Node;
import org.openide.util.Lookup;

/**
 * Special "{@link FilterNode.Children}" implementation for processing the
 * children of the "aggregated" filtered node view. This class creates
 * proxy nodes holding the remote specific filter for hiding their children
 * only.
 */
public class AggregateFilterChildren extends FilterNode.Children {
  /**
   * Looked up once per instance. Every manager found here can veto a node in createNodes.
   */
  private final Collection<? extends NavigationManager> navManagers = Lookup.getDefault().
          lookupAll(NavigationManager.class);
  private Device.DeviceType deviceType = Device.DeviceType.INFOMAN;
  private NavigationFilter filter;
  
  /**
   * Constructor. Creates the filtered children of the given node; a missing
   * device type defaults to INFOMAN.
   */
  public AggregateFilterChildren(final Node key, final Device.DeviceType deviceType, final NavigationFilter filter) {
    super(key);
    this.filter = filter;
    this.deviceType = deviceType;
    if (this.deviceType == null) {
      this.deviceType = Device.DeviceType.INFOMAN;
    }
  }

  /**
   * Copies nodes
   */
  @Override
  protected Node copyNode(final Node node) {
    Node origNode = node;
    // Unwraps nested proxies fully, so a copy never wraps another AggregateFilterNode.
    while (origNode instanceof AggregateFilterNode) {
      AggregateFilterNode filterNode = (AggregateFilterNode) origNode;
      origNode = filterNode.getOriginal();
    }
    // Leaves get no children object, so the filter is not passed on to them.
    if (origNode.isLeaf()) {
      return new AggregateFilterNode(origNode);
    }
    return new AggregateFilterNode(origNode, deviceType, filter);
  }

  @Override
  protected Node[] createNodes(final Node key) {
    // The checks below run on the wrapped node, not on the proxy.
    Node original = key;
    if (original instanceof AggregateFilterNode) {
      AggregateFilterNode filterNode = (AggregateFilterNode) original;
      original = filterNode.getOriginal();
    }
    
    // At first check if the node (and its children) should be displayed at all
    for (NavigationManager navManager : navManagers) {
      // A single refusing manager hides the node together with its whole subtree.
      if (!navManager.isAllowedInfomanNode(original, deviceType)) {
        return new Node[0];
      }
    }
    
    // A leaf is shown only if its own display name passes the filter.
    if (original.isLeaf()) {
      if (filter.filter(original.getDisplayName())) {
        // node is filtered and should be shown
        return new Node[] {copyNode(original) };
      }
      return new Node[0];
    }
    
    // The node itself is no leaf
    if (filter.isViable(original)) {
      // items is viable by itself
      if (filter.filter(original.getDisplayName())) {
        // create a new "AggregateFilterNode" which does
        // no filtering on its children
        return new Node[] {new AggregateFilterNode(original, deviceType, new AcceptAllFilter()) };
      }
      // The name does not match, so the children are filtered again with the same filter.
      return new Node[] {copyNode(original) };
    }
    // NO is viable
    return new Node[0];
  }
}

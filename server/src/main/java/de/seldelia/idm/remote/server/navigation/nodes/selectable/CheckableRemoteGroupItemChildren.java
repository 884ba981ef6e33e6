package de.seldelia.idm.remote.server.navigation.nodes.selectable;

import de.seldelia.idm.core.gui.navigation.api.Device;
import de.seldelia.idm.core.gui.navigation.api.NavigationItem;
import de.seldelia.idm.remote.server.api.RemoteInfoman;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.openide.nodes.Children;
import org.openide.nodes.Node;

/**
 * Children datamodel of a {@link NavigationItem}.
 *
 * The {@link Children} object used directly in the {@link CheckableRemoteGroupNode}. Capable of 
 * allowing or disallowing selection of {@link RemoteInfoman} nodes. If not allowed, the node
 * will not show up in the tree-view.
 * 
 */
public class CheckableRemoteGroupItemChildren extends Children.Keys<NavigationItem> {

  private NavigationItem navigationItem;
  private final RemoteInfomanFilter filter;
  private final Boolean initialSelection;
  private Device.DeviceType[] deviceTypeFilters;

  /**
   * Creates a new CheckableRemoteGroupItemChildren.
   * 
   * @param navigationItem      the {@link NavigationItem} for which this Children-object will get
   *                            the keys from.
   * @param filter              the {@link RemoteInfomanFilter} to filter out descendents of the
   *                            {@link NavigationItem}.
   * @param initialSelection    the initial selection state for used for all descendent nodes.
   * @param deviceTypeFilters   the {@link DeviceType} to filter out descendents of the
   *                            {@link NavigationItem}.
   * 
   */
  public CheckableRemoteGroupItemChildren(NavigationItem navigationItem, RemoteInfomanFilter filter, Boolean initialSelection, Device.DeviceType... deviceTypeFilters) {
    super();
    this.navigationItem = navigationItem;
    this.filter = filter;
    this.initialSelection = initialSelection;
    this.deviceTypeFilters = deviceTypeFilters;
    // Null or empty type filters mean no restriction and are replaced by ANY.
    if (this.deviceTypeFilters == null || this.deviceTypeFilters.length == 0) {
      this.deviceTypeFilters = new Device.DeviceType[]{Device.DeviceType.ANY};
    }
  }

  @Override
  protected void addNotify() {
    super.addNotify();
    // Keys are loaded only when the children are first requested.
    setKeys(navigationItem.getChildren());
  }

  /**
   * Returns, whether this {@link NavigationItem} contains one or more descendent items 
   * based on the given {@link RemoteInfomanFilter} and the given {@link DeviceType}s.
   * 
   * @param item            the {@link NavigationItem} to walk the descendent hierarchy of
   * @param filter          the {@link RemoteInfomanFilter} to filter out {@link RemoteInfoman}-
   *                        items
   * @param deviceTypes     the {@link DeviceType}s to filter out {@link RemoteInfoman}-items
   * @return true, if one or more descendent items exist in the hierarchy, false otherwise
   */
  protected boolean containsNavigationItemRemoteInfomansForDeviceTypes(NavigationItem item, RemoteInfomanFilter filter, Device.DeviceType... deviceTypes) {
    // Depth-first search that stops at the first allowed infoman. A group with no allowed infoman
    // anywhere below returns false.
    List<NavigationItem> childItems = item.getChildren();
    for (NavigationItem childItem : childItems) {
      if (childItem instanceof RemoteInfoman) {
        RemoteInfoman infoman = (RemoteInfoman) childItem;
        if (isAllowedRemoteInfoman(infoman, filter, deviceTypes)) {
          return true;
        }
      }
      else if (containsNavigationItemRemoteInfomansForDeviceTypes(childItem, filter, deviceTypes)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Gives no node for an infoman rejected by the filters, or for a group with no matching
   * infoman at any depth.
   */
  @Override
  protected Node[] createNodes(NavigationItem key) {
    Node node = null;
    if (key instanceof RemoteInfoman) {
      RemoteInfoman infoman = (RemoteInfoman) key;
      if (isAllowedRemoteInfoman(infoman, filter, deviceTypeFilters)) {
        node = new CheckableRemoteInfomanNode(infoman, initialSelection);
      }
    }
    else if (containsNavigationItemRemoteInfomansForDeviceTypes(key, filter, deviceTypeFilters)) {
      node = new CheckableRemoteGroupNode(key, filter, initialSelection, deviceTypeFilters);
    }
    if (node != null) {
      return new Node[]{node};
    }
    return null;
  }

  /**
   * Checks, whether the given {@link RemoteInfoman} is allowed through the {@link RemoteInfomanFilter}
   * and the {@link DeviceType}s.
   * 
   * @param infoman         the {@link RemoteInfoman} to check
   * @param filter          the {@link RemoteInfomanFilter} to use for checking against the 
   *                        {@link RemoteInfoman}
   * @param deviceTypes     the {@link DeviceType}s to use for checking against the {@link RemoteInfoman}
   * @return true, if the given {@link RemoteInfoman} is allowed through the {@link RemoteInfomanFilter}
   *         and {@link DeviceType}s
   */
  protected boolean isAllowedRemoteInfoman(RemoteInfoman infoman, RemoteInfomanFilter filter, Device.DeviceType... deviceTypes) {
    Device.DeviceType devType = infoman.getDeviceType();
    // An infoman without a device type is treated as INFOMAN.
    if (devType == null) {
      devType = Device.DeviceType.INFOMAN;
    }
    // An infoman must pass both checks: a null filter admits all, and ANY in the type list admits
    // every type.
    if ((filter != null && !filter.matches(infoman)) || (!ArrayUtils.contains(deviceTypes, Device.DeviceType.ANY) && !ArrayUtils.contains(deviceTypes, devType))) {
      return false;
    }
    return true;
  }

  /**
   * Updates this {@link Children}-object by removing all nodes and getting the children of
   * the {@link NavigationItem} again.
   */
  public void update() {
    // The loop walks a copy, so destroying children cannot alter the array being walked.
    Node[] childNodes = ArrayUtils.clone(getNodes());
    for (Node child : childNodes) {
      if (child.canDestroy()) {
        try {
          child.destroy();
        }
        catch (Exception ex) {
          // failures to destroy a child are ignored
        }
      }
    }
    // Clearing the keys first makes every node be created again. Keys equal to the previous ones
    // would otherwise keep their old nodes.
    setKeys(new ArrayList<NavigationItem>());
    setKeys(navigationItem.getChildren());
  }

}

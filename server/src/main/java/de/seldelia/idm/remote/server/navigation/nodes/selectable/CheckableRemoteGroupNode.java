package de.seldelia.idm.remote.server.navigation.nodes.selectable;

import de.seldelia.idm.core.gui.navigation.api.Device;
import de.seldelia.idm.core.gui.navigation.api.NavigationItem;
import de.seldelia.idm.remote.server.navigation.nodes.ChangeableNode;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.openide.nodes.AbstractNode;
import org.openide.nodes.Children;
import org.openide.nodes.Node;
import org.openide.util.Lookup;
import org.openide.util.lookup.Lookups;
import org.openide.util.lookup.ProxyLookup;

/**
 * Checkable representation of a remote navigation item.
 *
 * Default checkable NavigationTree Node for {@link RemoteInfoman}s or ZeroConf-clients. This node automatically
 * registers as a PropertyChangeListener for changes of the underlying checkable {@link Node}s. If changes
 * occur, the appropriate events are fired and the node reacts accordingly.
 * 
 */
public class CheckableRemoteGroupNode extends AbstractNode implements ChangeableNode {

  protected NavigationItem navigationItem;

  /**
   * Crates a new CheckableRemoteGroupNode using the given {@link NavigationItem} and the 
   * given DeviceTypes.
   * 
   * @param navigationItem    the {@link NavigationItem} to use
   * @param deviceTypeFilters the {@link DeviceType}s to filter the underlying children
   */
  public CheckableRemoteGroupNode(NavigationItem navigationItem, Device.DeviceType... deviceTypeFilters) {
    // A null filter lets every infoman through.
    this(navigationItem, null, deviceTypeFilters);
  }

  /**
   * Crates a new CheckableRemoteGroupNode using the given {@link NavigationItem}, the
   * given {@link RemoteInfomanFilter} and the given DeviceTypes.
   * 
   * @param navigationItem      the {@link NavigationItem} to use
   * @param filter              the {@link RemoteInfomanFilter} to filter the {@link RemoteInfoman}
   *                            items below this node
   * @param deviceTypeFilters   the {@link DeviceType}s to filter the underlying children
   */
  public CheckableRemoteGroupNode(NavigationItem navigationItem, RemoteInfomanFilter filter, Device.DeviceType... deviceTypeFilters) {
    // All descendants start selected by default.
    this(navigationItem, filter, Boolean.TRUE, deviceTypeFilters);
  }

  /**
   * Crates a new CheckableRemoteGroupNode using the given {@link NavigationItem}, the
   * given {@link RemoteInfomanFilter}, the given initial selection state and the given 
   * DeviceTypes.
   * 
   * @param navigationItem      the {@link NavigationItem} to use
   * @param filter              the {@link RemoteInfomanFilter} to filter the {@link RemoteInfoman}
   *                            items below this node
   * @param deviceTypeFilters   the {@link DeviceType}s to filter the underlying children
   */
  public CheckableRemoteGroupNode(NavigationItem navigationItem, RemoteInfomanFilter filter, Boolean initialSelection, Device.DeviceType... deviceTypeFilters) {
    // Children come from a static method because they must exist before the super call. The lookup
    // offers both the item and a fresh SelectableNode, which is the checkable state for this node.
    super(createChildren(navigationItem, filter, initialSelection, deviceTypeFilters), new ProxyLookup(new Lookup[]{Lookups.singleton(navigationItem), Lookups.singleton(new SelectableNode(initialSelection))}));
    this.navigationItem = navigationItem;
    setName(this.navigationItem.getName());
    // The item's icon wins. Otherwise a subclass can supply one through getIconBaseWithExtension;
    // the base version returns null, so no icon is set.
    if (this.navigationItem.getIconBaseWithExtension() != null) {
      setIconBaseWithExtension(this.navigationItem.getIconBaseWithExtension());
    }
    else if (getIconBaseWithExtension() != null){
      setIconBaseWithExtension(getIconBaseWithExtension());
    }
    SelectableNode node = getLookup().lookup(SelectableNode.class);
    if (node != null) {
      // Any earlier listeners are cleared, so only the two below react to selection changes of
      // this node.
      node.removeAllPropertyChangeListeners();
      node.addPropertyChangeListener(new SelectionChangedListener(this));
      node.addPropertyChangeListener(new PropertyChangeListener() {

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
          // Repaints the icon and name whenever the selection changes.
          fireNodeChanged();
        }

      });
    }
  }

  /**
   * Creates the {@link Children}-object for this {@link CheckableRemoteGroupNode} depending on
   * the {@link NavigationItem}.<br />
   * If the {@link NavigationItem} has no children, a LEAF will be created. Otherwise a 
   * {@link CheckableRemoteGroupItemChildren} object will be created.
   * 
   * @param navigationItem the {@link NavigationItem} for which to create the {@link Children}
   * @param initialSelection The initial selection for all nodes. True if all should be selected, 
   *                         false otherwise
   * @param deviceTypeFilters the types to filter from the navigationItem
   * @return the appropriate {@link Children}-object.
   */
  protected static Children createChildren(NavigationItem navigationItem, RemoteInfomanFilter filter, Boolean initialSelection, Device.DeviceType... deviceTypeFilters) {
    // An item without children becomes a leaf and shows no expand handle.
    if (navigationItem.getChildren().isEmpty()) {
      return Children.LEAF;
    }
    return new CheckableRemoteGroupItemChildren(navigationItem, filter, initialSelection, deviceTypeFilters);
  }

  /**
   * {@inheritDoc}
   * 
   * Fires icon and display-name changes for this node.
   */
  @Override
  public void fireNodeChanged() {
    fireIconChange();
    fireDisplayNameChange(null, getDisplayName());
  }

  /**
   * {@inheritDoc}
   * 
   * Fires the "selectionChange"-event for this node.<br />
   * Usually will delegate the call to the parent, if possible. This will make the
   * parent change its selection-icon depending on automatic selection changes of this node.
   */
  @Override
  public void fireSelectionChanged() {
    Node parent = getParentNode();
    // A selection change is passed up to the parent while it is a ChangeableNode. The topmost such
    // node then refreshes its opened icon.
    if (parent != null && parent instanceof ChangeableNode) {
      ((ChangeableNode)parent).fireSelectionChanged();
    }
    else {
      fireOpenedIconChange();
    }
  }

  /**
   * Hook for subclasses to supply a fallback icon; null sets none.
   */
  protected String getIconBaseWithExtension() {
    return null;
  }

  /**
   * @return the {@link NavigationItem}
   */
  public NavigationItem getNavigationItem() {
    return navigationItem;
  }

  // <editor-fold defaultstate="collapsed" desc="Delegate to NavigationItem">
  @Override
  public void setName(String s) {
    // A null name is stored as an empty string.
    if (s == null) {
      s = "";
    }
    // The name is written back to the item only when it differs, but the property sets change is
    // fired every time.
    if (!s.equals(navigationItem.getName())) {
      navigationItem.setName(s);
    }
    super.setName(s);
    firePropertySetsChange(null, getPropertySets());
  }
  // </editor-fold>

}

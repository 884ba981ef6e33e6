package de.seldelia.idm.remote.server.navigation.nodes.selectable;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import org.openide.explorer.view.CheckableNode;

/**
 * Check state carried in a node's lookup. It is always checkable and enabled, and starts selected.
 *
 * Implementation of the {@link CheckableNode}-interface. This object is just a simple flag, which can be
 * set, to signal selected or not. Using this {@link CheckableNode}, a "selected" property can be not
 * only shown, but also used programmatically again.
 * 
 */
public class SelectableNode implements CheckableNode {

  public static final String PROP_SELECTION_CHANGED = "SelectableNode.selectionChanged";

  /**
   * The {@link PropertyChangeListener}s bound to this node.
   */
  protected final PropertyChangeSupport pcs = new PropertyChangeSupport(this);
  /**
   * This may be null, and a null is kept and passed on to listeners unchanged.
   */
  protected Boolean selected;

  public SelectableNode() {
    this(Boolean.TRUE);
  }

  public SelectableNode(Boolean selected) {
    super();
    this.selected = selected;
  }

  /**
   * Register a listener to changes in the current model.
   *
   * @param l The {@link PropertyChangeListener} to register.
   */
  public void addPropertyChangeListener(PropertyChangeListener l) {
    synchronized (pcs) {
      pcs.addPropertyChangeListener(l);
    }
  }

  @Override
  public boolean isCheckable() {
    return true;
  }

  @Override
  public boolean isCheckEnabled() {
    return true;
  }

  @Override
  public Boolean isSelected() {
    return selected;
  }

  @Override
  public void setSelected(Boolean selected) {
    // The previous state is captured before it is overwritten, so listeners get both the old and
    // the new value.
    Boolean prevSelectionState = this.selected == null ? null : Boolean.valueOf(this.selected);

    this.selected = selected;

    synchronized (pcs) {
      // PropertyChangeSupport fires nothing when old and new are equal and non-null. Setting TRUE
      // over TRUE is silent, while null over null still fires.
      pcs.firePropertyChange(PROP_SELECTION_CHANGED, prevSelectionState, selected);
    }
  }

  // sets the selection state without firing PROP_SELECTION_CHANGED
  public void setSelectedWithoutNotify(Boolean selected) {
    this.selected = selected;
  }

  /**
   * Removes all registered {@link PropertyChangeListener}s.
   */
  public void removeAllPropertyChangeListeners() {
    synchronized (pcs) {
      PropertyChangeListener[] listeners = pcs.getPropertyChangeListeners();

      // Every listener is removed one by one from a snapshot array, starting from the end.
      for (int i = listeners.length - 1; i >= 0; i--) {
        pcs.removePropertyChangeListener(listeners[i]);
      }
    }
  }

  /**
   * Remove a listener to changes in the current model.
   *
   * @param l The {@link PropertyChangeListener} to remove.
   */
  public void removePropertyChangeListener(PropertyChangeListener l) {
    synchronized (pcs) {
      pcs.removePropertyChangeListener(l);
    }
  }
}

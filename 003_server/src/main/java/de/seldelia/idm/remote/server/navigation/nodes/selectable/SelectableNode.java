package de.seldelia.idm.remote.server.navigation.nodes.selectable;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import org.openide.explorer.view.CheckableNode;

/**
 * Check state carried in a node's lookup. It is always checkable and enabled, and starts selected.
 */
public class SelectableNode implements CheckableNode {

	public static final String PROP_SELECTION_CHANGED = "SelectableNode.selectionChanged";
	
	
	/**
	 * The {@link PropertyChangeListener}s bound to this node.
	 */
	protected final PropertyChangeSupport pcs = new PropertyChangeSupport(this);

	protected Boolean selected = Boolean.TRUE;
	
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
		Boolean prevSelectionState = (this.selected == null) ? null : this.selected.booleanValue();
		this.selected = selected;
		synchronized (pcs) {
			// PropertyChangeSupport skips the event when the old and new values are equal and
			// non-null. Null to null still fires.
			pcs.firePropertyChange(PROP_SELECTION_CHANGED, prevSelectionState, this.selected);
		}
	}
	
	/**
	 * Changes the state without any event. The ancestor recomputation relies on this to avoid
	 * cascading updates.
	 */
	public void setSelectedWithoutNotify(Boolean selected) {
		this.selected = selected;
	}
	
    /**
     * Removes all {@link PropertyChangeListener}s from this class.
     */
    public void removeAllPropertyChangeListeners() {
        synchronized (pcs) {
            PropertyChangeListener[] listeners = pcs.getPropertyChangeListeners();
            // Removes from the snapshot array returned by getPropertyChangeListeners, last
            // listener first.
            for (int i = listeners.length - 1; i >= 0; --i) {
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

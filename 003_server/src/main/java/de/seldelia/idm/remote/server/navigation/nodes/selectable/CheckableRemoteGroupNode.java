package de.seldelia.idm.remote.server.navigation.nodes.selectable;

import de.seldelia.idm.core.gui.navigation.api.Device;
import de.seldelia.idm.core.gui.navigation.api.NavigationItem;

import org.openide.nodes.AbstractNode;
import org.openide.nodes.Children;
import org.openide.util.Lookup;
import org.openide.util.lookup.Lookups;
import org.openide.util.lookup.ProxyLookup;

/**
 * Checkable representation of a remote navigation item.
 *
 */
public class CheckableRemoteGroupNode extends AbstractNode {
    
    protected NavigationItem navigationItem;

	public CheckableRemoteGroupNode(NavigationItem navigationItem, Device.DeviceType... deviceTypeFilters) {
        // Each node gets its own SelectableNode, so the check state is kept per node next to the
        // item.
        super(
        	createChildren(navigationItem, deviceTypeFilters),
        	new ProxyLookup(new Lookup[]{Lookups.singleton(navigationItem), Lookups.singleton(new SelectableNode())}));
        this.navigationItem = navigationItem;
        setName(this.navigationItem.getName());
        
        // The item's icon wins. Otherwise a subclass override of getIconBaseWithExtension applies;
        // the base version returns null, so no icon is set.
        if (this.navigationItem.getIconBaseWithExtension() != null) {
            setIconBaseWithExtension(this.navigationItem.getIconBaseWithExtension());
        } else if (getIconBaseWithExtension() != null) {
            setIconBaseWithExtension(getIconBaseWithExtension());
        }
        
    }

    /**
     * Static because it is called inside the super(...) arguments. An item without children
     * becomes a leaf.
     */
    protected static Children createChildren(NavigationItem navigationItem, Device.DeviceType... deviceTypeFilters) {
    	
    	if (navigationItem.getChildren().isEmpty()) {
            return Children.LEAF;
        } else {
            return new CheckableRemoteGroupItemChildren(navigationItem, deviceTypeFilters);
        }
	}

    /**
     * @return the iconBase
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

    @Override
    public void setName(String s) {
        // Null becomes "". The item is renamed only when the name differs, so the constructor's
        // call with the item's own name writes nothing back.
        if (s == null) {
            s = "";
        }
        if (!s.equals(navigationItem.getName())) {
            navigationItem.setName(s);
        }
        super.setName(s);
        // Fired on every call, including the one from the constructor.
        firePropertySetsChange(null, getPropertySets());
    }
}

package de.seldelia.idm.remote.server.navigation.nodes.selectable;

import de.seldelia.idm.core.gui.navigation.api.Device;
import de.seldelia.idm.core.gui.navigation.api.NavigationItem;
import de.seldelia.idm.remote.server.api.RemoteInfoman;

import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.openide.nodes.Children;
import org.openide.nodes.Node;

/**
 * Children datamodel of a {@link NavigationItem}.
 *
 */
public class CheckableRemoteGroupItemChildren extends Children.Keys<NavigationItem> {
    
    private final NavigationItem navigationItem;
	private Device.DeviceType[] deviceTypeFilters;
	
    
    public CheckableRemoteGroupItemChildren(NavigationItem navigationItem, Device.DeviceType... deviceTypeFilters) {
		
    	this.navigationItem = navigationItem;
    	this.deviceTypeFilters = deviceTypeFilters;
    	
    	// Null or empty filters become ANY, which lets every infoman pass.
    	if (this.deviceTypeFilters == null || this.deviceTypeFilters.length == 0) {
    		this.deviceTypeFilters = new Device.DeviceType[] {Device.DeviceType.ANY}; 
    	}
	}

	@Override
    protected void addNotify() {
        super.addNotify();
        // Keys are read only when the children are first needed.
        setKeys(navigationItem.getChildren());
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
          if (isAllowedRemoteInfoman(infoman, deviceTypeFilters)) {
        	  node = new CheckableRemoteInfomanNode((RemoteInfoman) key);
           }
       } else if (containsNavigationItemRemoteInfomansForDeviceTypes(key, deviceTypeFilters)){
    	   node = new CheckableRemoteGroupNode(key, deviceTypeFilters);
       }
       
       if (node != null) {
       	   return new Node[]{node};
       } else {
    	   return null;
       }
    }
    
	/**
	 * Depth-first search that stops at the first allowed infoman. An item without children yields
	 * false.
	 */
	private boolean containsNavigationItemRemoteInfomansForDeviceTypes(NavigationItem item, Device.DeviceType... deviceTypes) {
		
		List<NavigationItem> childItems = item.getChildren();

		for (NavigationItem childItem : childItems) {
			
			if (childItem instanceof RemoteInfoman) {
				
				RemoteInfoman infoman = (RemoteInfoman) childItem;

			    if (isAllowedRemoteInfoman(infoman, deviceTypes)) {
			    	return true;
			    }

			} else {
				
		    	if (containsNavigationItemRemoteInfomansForDeviceTypes(childItem, deviceTypes)) {
		    		return true;
		    	}
				
			}
		}
		
		return false;
	}
	
	private boolean isAllowedRemoteInfoman(RemoteInfoman infoman, Device.DeviceType... deviceTypes) {

		Device.DeviceType devType = infoman.getDeviceType();
		// An infoman without a device type is filtered as INFOMAN.
		if (devType == null) {
			devType = Device.DeviceType.INFOMAN;
		}

		if (ArrayUtils.contains(deviceTypes, Device.DeviceType.ANY)
			|| ArrayUtils.contains(deviceTypes, devType)) {
		    		return true;
		} else {
			return false;
		}
		
	}
}

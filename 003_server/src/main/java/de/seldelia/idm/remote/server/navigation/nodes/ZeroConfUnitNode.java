package de.seldelia.idm.remote.server.navigation.nodes;

import de.seldelia.domain.values.datasync.DatasyncTaskValue;
import de.seldelia.idm.core.gui.navigation.api.Device;
import de.seldelia.idm.core.gui.navigation.sheet.ReadOnlyProperty;
import de.seldelia.idm.core.gui.util.MenuUtil;
import de.seldelia.idm.remote.server.api.RemoteDeviceId;
import de.seldelia.idm.remote.server.api.RemoteUpdateAdapter;
import de.seldelia.idm.remote.server.api.ZeroConfUnit;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.swing.Action;

import org.openide.nodes.AbstractNode;
import org.openide.nodes.Children;
import org.openide.nodes.Sheet;
import org.openide.util.Exceptions;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;
import org.openide.util.WeakListeners;
import org.openide.util.lookup.Lookups;
import org.xml.sax.SAXException;

@SuppressWarnings("serial") 
public class ZeroConfUnitNode extends AbstractNode {
	
    /**
     * Renders the epoch-millisecond timestamps from the unit's environment in createSheet.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z");
	
    /**
     * Kept in a field because it is registered only through a weak listener. This reference keeps
     * it alive as long as the node, and a non-null value marks it as already registered.
     */
    private PropertyChangeListener listener;

	
	public ZeroConfUnitNode(final ZeroConfUnit item) {

	    // Starts as a leaf because createChildren is an instance method that uses the listener
	    // field, so it cannot run before super. The real children are set on the next line.
	    super (Children.LEAF, Lookups.singleton(item));
	    
	    setChildren(createChildren(item));
	    	    
	    // set the icon	
        setIconBaseWithExtension(item.getIconBaseWithExtension());
	
        // set the name
        setDisplayName(item.getName());

	}
	
	@Override
	public HelpCtx getHelpCtx() {
		return new HelpCtx("de.seldelia.idm.remote.server.easyInstall");
	}
	
    /**
     * Returns LEAF for a null unit, an adapter without tasks, an empty task list, or any
     * exception. Otherwise it returns a task factory. The listener is registered even when there
     * are no tasks, so a later task event can add children.
     */
    private Children createChildren(final ZeroConfUnit zeroConf) {

        Children children = Children.LEAF;
    	
        if (zeroConf != null) {

	        RemoteUpdateAdapter adapter = zeroConf.getEFMServer().getRemoteUpdateAdapter();
	        
	        // createChildren runs again on every matching task event. This guard keeps
	        // registration to one listener per node.
	        if (listener == null) {
		        listener = new PropertyChangeListenerImpl();
		        adapter.addPropertyChangeListener(WeakListeners.propertyChange(listener, adapter));
	        }
	        
	        
	    	if (adapter.hasTasks()) {
				
		        try {
		
			        RemoteDeviceId id = zeroConf.getId();
			        
		            Collection<DatasyncTaskValue> tasks = adapter.getTasks(id); 
		        
		            if (tasks.isEmpty()) {
		        	
		            	children = Children.LEAF;
		            	
		            } else {
		        		
		            	// true makes Children.create build the task nodes asynchronously.
		            	children = Children.create(new TaskChildFactory(zeroConf, adapter, id), true);
		            	
		            }
		            
		        } catch (Exception ex) {
	        	
		            // A failed task lookup degrades to a leaf, and the trace is printed.
		            children = Children.LEAF;
	        
		            Exceptions.printStackTrace(ex);
	        	
		        } 
	        
	    	} else {
	    		
	            children = Children.LEAF;	    		
	    	}
	    	
        }

        return children;
    }	
    
    @Override
    protected Sheet createSheet() {
    	
    	ZeroConfUnit unit = getLookup().lookup(ZeroConfUnit.class);
    	
        Sheet sheet = super.createSheet();

        Sheet.Set zeroConf = Sheet.createPropertiesSet();

        zeroConf.setName("zeroConf");
        zeroConf.setDisplayName(NbBundle.getMessage(ZeroConfUnitNode.class, "ZeroConfUnitNode.set.data"));

        // The set is added to the sheet only at the end. Any exception here, such as a null
        // environment, leaves the sheet without the zeroConf set.
        try {
        
            Map<String, Object> attributes = unit.getEnv();
            
            String displayName;
            Object  value;
            
            displayName = NbBundle.getMessage(ZeroConfUnitNode.class, "unitId");
            value = unit.getUnitId();
            // -1 marks an unknown unit id and is shown as localized text.
            if (unit.getUnitId() == -1L) {
            	value = NbBundle.getMessage(ZeroConfUnitNode.class, "unitId.unknown");
            }
            zeroConf.put(new ReadOnlyProperty("unitId", displayName, value));
            
            displayName = NbBundle.getMessage(ZeroConfUnitNode.class, "hardwareSerialNumber");
            value = attributes.get("hardwareSerialNumber");
            zeroConf.put(new ReadOnlyProperty("hardwareSerialNumber", displayName, value));
            
            displayName = NbBundle.getMessage(ZeroConfUnitNode.class, "deviceType");
            value = unit.getDeviceType();
            // For an UNKNOWN type, the raw deviceType attribute from the environment is appended
            // in parentheses.
            if (Device.DeviceType.UNKNOWN.equals(value)) {
            	value = value + " (" + attributes.get("deviceType") + ")";
            }
            zeroConf.put(new ReadOnlyProperty("deviceType", displayName, value));
         
            displayName = NbBundle.getMessage(ZeroConfUnitNode.class, "description");
            value = attributes.get("description");
            zeroConf.put(new ReadOnlyProperty("description", displayName, value));
            
            displayName = NbBundle.getMessage(ZeroConfUnitNode.class, "firstMessageReceiveTimestamp");
    		value = attributes.get("firstMessageReceiveTimestamp");
    		// A missing, non-numeric, zero or negative value is shown as the localized "never"
    		// text. A positive value is read as milliseconds since the epoch.
    		long timestamp = 0;
    		if (value != null) {
    			try {
    				timestamp = Long.parseLong(value.toString());
    			} catch (NumberFormatException ex) {
    				timestamp = 0;
    			}
    		}
    		value = NbBundle.getMessage(ZeroConfUnitNode.class, "timestamp.never");
    		if (timestamp > 0) {
    			value = DATE_FORMAT.format(new Date(timestamp));
    		}
            zeroConf.put(new ReadOnlyProperty("firstMessageReceiveTimestamp", displayName, value));

            // Same parsing and "never" rules as the receive timestamp above.
            displayName = NbBundle.getMessage(ZeroConfUnitNode.class, "firstMessageTimestamp");
    		value = attributes.get("firstMessageTimestamp");
    		timestamp = 0;
    		if (value != null) {
    			try {
    				timestamp = Long.parseLong(value.toString());
    			} catch (NumberFormatException ex) {
    				timestamp = 0;
    			}
    		}
    		value = NbBundle.getMessage(ZeroConfUnitNode.class, "timestamp.never");
    		if (timestamp > 0) {
    			value = DATE_FORMAT.format(new Date(timestamp));
    		}
            zeroConf.put(new ReadOnlyProperty("firstMessageTimestamp", displayName, value));
 
            // Same parsing and "never" rules as above.
            displayName = NbBundle.getMessage(ZeroConfUnitNode.class, "lastMessageReceiveTimestamp");
    		value = attributes.get("lastMessageReceiveTimestamp");
    		timestamp = 0;
    		if (value != null) {
    			try {
    				timestamp = Long.parseLong(value.toString());
    			} catch (NumberFormatException ex) {
    				timestamp = 0;
    			}
    		}
    		value = NbBundle.getMessage(ZeroConfUnitNode.class, "timestamp.never");
    		if (timestamp > 0) {
    			value = DATE_FORMAT.format(new Date(timestamp));
    		}
            zeroConf.put(new ReadOnlyProperty("lastMessageReceiveTimestamp", displayName, value));
            
            // Same parsing and "never" rules as above.
            displayName = NbBundle.getMessage(ZeroConfUnitNode.class, "lastMessageTimestamp");
    		value = attributes.get("lastMessageTimestamp");
    		timestamp = 0;
    		if (value != null) {
    			try {
    				timestamp = Long.parseLong(value.toString());
    			} catch (NumberFormatException ex) {
    				timestamp = 0;
    			}
    		}
    		value = NbBundle.getMessage(ZeroConfUnitNode.class, "timestamp.never");
    		if (timestamp > 0) {
    			value = DATE_FORMAT.format(new Date(timestamp));
    		}
            zeroConf.put(new ReadOnlyProperty("lastMessageTimestamp", displayName, value));
            
            displayName = NbBundle.getMessage(ZeroConfUnitNode.class, "name");
            value = attributes.get("name");
            zeroConf.put(new ReadOnlyProperty("name", displayName, value));
            
            displayName = NbBundle.getMessage(ZeroConfUnitNode.class, "productSerialNumber");
            value = attributes.get("productSerialNumber");
            zeroConf.put(new ReadOnlyProperty("productSerialNumber", displayName, value));
            
            displayName = NbBundle.getMessage(ZeroConfUnitNode.class, "zeroconfId");
            value = attributes.get("zeroconfId");
            zeroConf.put(new ReadOnlyProperty("zeroconfId", displayName, value));
                        
            sheet.put(zeroConf);
	        
        } catch (Exception ex) {
        	
        	Exceptions.printStackTrace(ex);
        }

        return sheet;
    }

    private class PropertyChangeListenerImpl implements PropertyChangeListener {

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            
        	String property = evt.getPropertyName();
        	
            // Only task create, cancel and edit events rebuild the children. All other adapter
            // events are ignored.
            if (property.equals("RemoteUpdateAdapter.task.create")
            	|| property.equals("RemoteUpdateAdapter.task.cancel") 
            	|| property.equals("RemoteUpdateAdapter.task.edit") ) {
                
            	ZeroConfUnit zeroConf = getLookup().lookup(ZeroConfUnit.class);
            	
        		// For these three events the new value is expected to be the affected task.
        		DatasyncTaskValue task = (DatasyncTaskValue) evt.getNewValue();
        		
        		// Rebuilds only when the task belongs to this unit, matched by its serial number.
        		if (zeroConf.getSerialNumber().equals(task.getClientSerialNumber())) {
        			setChildren(createChildren(zeroConf));
        		}
            }
            
        }
    }
    
	@Override
	public Action[] getActions(boolean context) {
	
		// Actions registered under the ZeroConf path come first, then the inherited ones. If
		// reading the registrations fails, only the inherited actions remain.
		ArrayList<Action> actions = new ArrayList<Action>();
	
		List<? extends Action> registeredActions = new ArrayList<Action>();
		
		try {
			registeredActions = MenuUtil.actionsForPaths(new String[] { "Actions/Remote/ZeroConf" });
		} catch (SAXException ex) {
			Exceptions.printStackTrace(ex);
		}
		
		List<? extends Action> superActions = Arrays.asList(super.getActions(context));

		actions.addAll(registeredActions);
		actions.addAll(superActions);
		
		return actions.toArray(new Action[actions.size()]);
	}
}

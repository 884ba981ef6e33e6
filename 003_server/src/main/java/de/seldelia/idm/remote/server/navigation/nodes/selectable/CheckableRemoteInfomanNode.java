package de.seldelia.idm.remote.server.navigation.nodes.selectable;

import de.seldelia.idm.remote.server.api.RemoteInfoman;
import de.seldelia.idm.remote.server.navigation.nodes.RemoteInfomanNode;

import javax.swing.Action;

import org.openide.nodes.Children;
import org.openide.nodes.Sheet;
import org.openide.util.Lookup;
import org.openide.util.lookup.Lookups;
import org.openide.util.lookup.ProxyLookup;

/**
 * Checkable representation of an infoman navigation item.
 *
 */
public class CheckableRemoteInfomanNode extends RemoteInfomanNode {

    public CheckableRemoteInfomanNode(RemoteInfoman infoman) {
    	
        // Always a leaf. Its lookup holds the infoman and its own SelectableNode.
        super(infoman,Children.LEAF, 
        		new ProxyLookup(new Lookup[]{Lookups.singleton(infoman), Lookups.singleton(new SelectableNode())}));
        
    }

    @Override
    protected synchronized Sheet createSheet() {
    	// no sheet for checkable infoman node   	
        return null;
    }

	/**
	 * Returns no actions at all, not even the inherited ones.
	 */
	@Override
	public Action[] getActions(boolean context) {
        
		return new Action[]{};
	}    
}

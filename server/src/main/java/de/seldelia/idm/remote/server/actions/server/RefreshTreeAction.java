/*
 * Context action that reloads the navigation tree below a server, offered on server children and
 * on group nodes. createContextAwareInstance resolves the server item for the selection and
 * enables the copy only when that server is not connecting and its last login response permits
 * access. actionPerformed reuses that item, resolving it from the stored lookup if it is still
 * unset, and passes it to TreeUtil.
 */
package de.seldelia.idm.remote.server.actions.server;

import de.seldelia.idm.core.gui.navigation.api.NavigationItem;
import de.seldelia.idm.core.gui.navigation.api.impl.AbstractNavigationItem;
import de.seldelia.idm.remote.server.api.EFMServer;
import de.seldelia.idm.remote.server.api.IDMLoginResponse;
import de.seldelia.idm.remote.server.navigation.EFMServerNavigationItem;
import de.seldelia.idm.remote.server.util.TreeUtil;

import java.awt.event.ActionEvent;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;

import org.openide.awt.ActionID;
import org.openide.awt.ActionReference;
import org.openide.awt.ActionReferences;
import org.openide.awt.ActionRegistration;
import org.openide.util.ContextAwareAction;
import org.openide.util.Lookup;
import org.openide.util.NbBundle;

@ActionID(category = "Remote", id = "de.seldelia.idm.remote.server.actions.server.RefreshTreeAction")
@ActionRegistration(displayName = "#RefreshTreeAction.name", lazy = false)
@ActionReferences({
    @ActionReference(path = "Actions/Remote/Server/Child", position = 300),
    @ActionReference(path = "Actions/Remote/Group", position = 100)})
public class RefreshTreeAction extends AbstractAction implements ContextAwareAction {

    private static final Logger log = Logger.getLogger(RefreshTreeAction.class.getName());
    
    private Lookup lookup;
    // Server item resolved when the context-aware copy was created; it stays null on an instance
    // built by the no-argument constructor and on a copy for which no server item was found.
    private EFMServerNavigationItem item;

    public RefreshTreeAction() {
        super(NbBundle.getMessage(RefreshTreeAction.class, "RefreshTreeAction.name"));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Resolves the item on first use when the copy was created without one, so a later call
        // can still find it from the same lookup.
        if(item == null && lookup != null) {
            item = getServerNavigationItem(lookup);
        }
        TreeUtil.refreshTreeForServerItem(item);
    }
    
    @Override
    public Action createContextAwareInstance(Lookup actionContext) {
        RefreshTreeAction ret = new RefreshTreeAction();
        ret.lookup = actionContext;

        EFMServerNavigationItem serverItem = getServerNavigationItem(actionContext);
        if(serverItem != null) {
            EFMServer server = serverItem.getServerInstance();
            IDMLoginResponse response = null;
            if(server != null) {
                response = server.getLoginResponse();
            }
            ret.item = serverItem;
            // A null server or a missing login response keeps the action disabled, so a refresh
            // needs a finished login that granted access.
            ret.setEnabled(!serverItem.isConnecting() && response != null && response.isAccessPermitted());
        } else {
            ret.setEnabled(false);
        }

        return ret;
    }

    // Finds the server item for a selection: first directly in the lookup, then by walking up the
    // parents of an AbstractNavigationItem, and finally of any NavigationItem; returns null if no
    // item or ancestor is a server item.
    private EFMServerNavigationItem getServerNavigationItem(Lookup lookup) {
        EFMServerNavigationItem serverItem = null;

        serverItem = lookup.lookup(EFMServerNavigationItem.class);
        if(serverItem == null) {
            NavigationItem parent = lookup.lookup(AbstractNavigationItem.class);
            while(parent != null && !(parent instanceof EFMServerNavigationItem)) {
                parent = parent.getParent();
            }
            if(parent != null && parent instanceof EFMServerNavigationItem) {
                serverItem = (EFMServerNavigationItem) parent;
            }
            
            if(serverItem == null) {
                // This second pass covers lookups that hold a NavigationItem which is not an
                // AbstractNavigationItem.
                parent = lookup.lookup(NavigationItem.class);
                while(parent != null && !(parent instanceof EFMServerNavigationItem)) {
                    parent = parent.getParent();
                }
                if(parent != null && parent instanceof EFMServerNavigationItem) {
                    serverItem = (EFMServerNavigationItem) parent;
                }
            }
        }

        return serverItem;
    }
}

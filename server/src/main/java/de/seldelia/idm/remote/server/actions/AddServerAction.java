/*
 * Registers a context-aware NetBeans action under the remote server root node that adds a new
 * server entry. The platform asks the registered instance for a copy bound to the node's lookup,
 * and only that copy carries the context. On OK, the copy reads name, URL and version from a
 * dialog, wraps them in server data, attaches a navigation item under the ServerRoot, then asks
 * the navigation manager to store.
 */
package de.seldelia.idm.remote.server.actions;

import de.seldelia.idm.core.gui.navigation.api.EFMServerData;
import de.seldelia.idm.core.gui.navigation.api.RemoteNavigationManager;
import de.seldelia.idm.core.gui.navigation.api.ServerRoot;
import de.seldelia.idm.core.gui.util.DialogUtil;
import de.seldelia.idm.remote.server.api.EFMServerManager;
import de.seldelia.idm.remote.server.gui.AddServerPanel;
import de.seldelia.idm.remote.server.navigation.EFMServerNavigationItem;

import java.awt.event.ActionEvent;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;

import org.openide.NotifyDescriptor;
import org.openide.awt.ActionID;
import org.openide.awt.ActionReference;
import org.openide.awt.ActionRegistration;
import org.openide.util.ContextAwareAction;
import org.openide.util.Lookup;
import org.openide.util.NbBundle;

@ActionID(category = "Remote", id = "de.seldelia.idm.remote.server.actions.AddServerAction")
@ActionRegistration(displayName = "#AddServerAction.name", lazy = false)
@ActionReference(path = "Actions/Remote/Server/Root", position = 100)
public class AddServerAction extends AbstractAction implements ContextAwareAction {
	private static final Logger log = Logger.getLogger(AddServerAction.class.getName());
	/**
	 * Null on the registered instance; only copies made by createContextAwareInstance set it, so
	 * actionPerformed relies on running on such a copy.
	 */
	private Lookup lookup;
	
	public AddServerAction() {
		super(NbBundle.getMessage(AddServerAction.class, "AddServerAction.name"));
	}
			
	@Override
	public void actionPerformed(ActionEvent e) {
		ServerRoot root = lookup.lookup(ServerRoot.class);
		EFMServerManager serverManager = Lookup.getDefault().lookup(EFMServerManager.class);
                
		// The panel is offered the versions the server manager reports as supported, so the chosen
		// version comes from that list.
		AddServerPanel panel = new AddServerPanel(serverManager.getSupportedVersions());
		
		String title = NbBundle.getMessage(AddServerAction.class, "AddServerAction.name");
		Object option = DialogUtil.showMessageDialog(panel, title, true, NotifyDescriptor.PLAIN_MESSAGE, NotifyDescriptor.OK_CANCEL_OPTION);
		
		if ( DialogUtil.OK_OPTION.equals(option) ) {
			String serverName = panel.getServerName();
			String serverURL = panel.getServerURL();
			String version = panel.getVersion();
			
			if ( serverName.trim().isEmpty() ) {
				serverName = serverURL;
			}
			
			EFMServerData data = new EFMServerData(serverName, serverURL);
			data.setVersion(version);
			
			EFMServerNavigationItem item = new EFMServerNavigationItem(data);			
			// Attaching to the root happens before store so the persisted navigation state is
			// written after the new item joins the tree.
			item.setParent(root);
			RemoteNavigationManager navigationManager = Lookup.getDefault().lookup(RemoteNavigationManager.class);
			navigationManager.store();
		}
	}

	@Override
	public Action createContextAwareInstance(Lookup actionContext) {
		AddServerAction ret = new AddServerAction();
		// Each context gets its own instance; the shared registered action is never given a
		// lookup.
		ret.lookup = actionContext;
		return ret;
	}

}

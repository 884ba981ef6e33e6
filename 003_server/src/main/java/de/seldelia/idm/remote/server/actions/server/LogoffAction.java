package de.seldelia.idm.remote.server.actions.server;

import de.seldelia.idm.core.gui.navigation.api.NavigationItem;
import de.seldelia.idm.core.gui.util.NotificationUtil;
import de.seldelia.idm.licensing.api.PermissionHandler;
import de.seldelia.idm.licensing.api.PermissionHandlerFactory;
import de.seldelia.idm.remote.server.api.EFMServer;
import de.seldelia.idm.remote.server.api.IDMLoginResponse;
import de.seldelia.idm.remote.server.navigation.EFMServerNavigationItem;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;

import org.openide.util.ContextAwareAction;
import org.openide.util.Lookup;
import org.openide.util.NbBundle;

/**
 * Logs off from the server and clears its subtree and permissions.
 */
public class LogoffAction extends AbstractAction implements ContextAwareAction {
	private EFMServerNavigationItem serverItem;
	
	public LogoffAction() {
		super(NbBundle.getMessage(LogoffAction.class, "LogoffAction.name"));
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		PermissionHandler pm = PermissionHandlerFactory.getDefault();
		pm.removePermissions(serverItem);
		// The server is non-null whenever this action is enabled, because enabling requires a
		// login response from it.
		EFMServer server = serverItem.getServerInstance();
		server.logoff();
		
		// The loop iterates over a copy, because removeChild changes the item's children while the
		// loop runs.
		List<NavigationItem> children = new ArrayList<>(serverItem.getChildren());
		for ( NavigationItem child : children ) {
			serverItem.removeChild(child);
		}
		
		NotificationUtil.notifyInfoAutoClear(
			NbBundle.getMessage(LogoffAction.class, "LogoffAction.successful.title"), 
			NbBundle.getMessage(LogoffAction.class, "LogoffAction.successful.msg", serverItem.getName()),
			5000
		);
	}

	@Override
	public Action createContextAwareInstance(Lookup actionContext) {
		LogoffAction ret = new LogoffAction();
		
		EFMServerNavigationItem item = actionContext.lookup(EFMServerNavigationItem.class);
		EFMServer server = item.getServerInstance();
		IDMLoginResponse response = null;
		if ( server != null ) {
			response = server.getLoginResponse();
		}
		
		ret.serverItem = item;
		
		// LOGOFF-Action ist enabled, wenn
		// - keine Verbindung in Arbeit ist UND
		// - Permissions gefunden wurden
		ret.setEnabled( 
			!item.isConnecting() &&
			( 
				(response != null) &&
				(response.isAccessPermitted())
			)
		);
		return ret;
	}

}

package de.seldelia.idm.remote.server.actions.infoman;

import de.seldelia.idm.core.gui.navigation.api.Capability;
import de.seldelia.idm.core.gui.navigation.api.NavigationItem;
import de.seldelia.idm.core.gui.navigation.api.impl.AbstractNavigationItem;
import de.seldelia.idm.core.gui.util.DialogUtil;
import de.seldelia.idm.remote.server.api.EFMServer;
import de.seldelia.idm.remote.server.api.RemoteInfoman;
import de.seldelia.idm.remote.server.navigation.EFMServerNavigationItem;

import java.awt.event.ActionEvent;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;

import org.netbeans.api.progress.ProgressHandle;
import org.netbeans.api.progress.ProgressHandleFactory;
import org.openide.util.ContextAwareAction;
import org.openide.util.Lookup;
import org.openide.util.NbBundle;

/**
 * Sets the callback flag for the selected infoman unit on its owning server.
 */
public class SetCallbackFlagAction extends AbstractAction implements ContextAwareAction {
	private static final Logger log = Logger.getLogger(SetCallbackFlagAction.class.getName());
	
	private Lookup lookup;
	private EFMServer server;
	
	public SetCallbackFlagAction() {
		super(NbBundle.getMessage(SetCallbackFlagAction.class, "SetCallbackFlagAction.name"));
	}
	
	public void setServer(final EFMServer server) {
		this.server = server;
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		// The unit and server are copied into finals before the thread starts, so the background
		// task uses the values from the moment of the click.
		final RemoteInfoman infoman = lookup.lookup(RemoteInfoman.class);
		final EFMServer efmServer = this.server;
		
		// The remote call runs on its own thread so the UI stays responsive. Failures are shown in
		// a dialog, and finally always closes the progress handle.
		Runnable runner = new Runnable() {
			
			@Override
			public void run() {
				String displayName = NbBundle.getMessage(SetCallbackFlagAction.class, "SetCallbackFlagAction.progress.title", infoman.getName());
				final ProgressHandle handle = ProgressHandleFactory.createHandle(displayName);
				
				handle.start();
                handle.switchToIndeterminate();
				try {
					efmServer.getUnitAdministration().setCallbackFlag(infoman.getUnitId());
					
				} catch (Exception ex) {
					log.log(Level.SEVERE, "Set callback flag runs into", ex);
					String msg = NbBundle.getMessage(SetCallbackFlagAction.class, "SetCallbackFlagAction.error", infoman.getName());
					DialogUtil.showErrorDialog(msg);
				} finally {
					handle.finish();
				}
			}
		};
		
		Thread thread = new Thread(runner);
		thread.setName("setCallbackFlag(" + infoman.getUnitId() + ")");
		thread.start();
	}

	@Override
	public Action createContextAwareInstance(Lookup actionContext) {
		SetCallbackFlagAction ret = new SetCallbackFlagAction();
		ret.lookup = actionContext;

		// Walks up the parent chain to the owning server item. If no ancestor is a server item,
		// the server stays null and the enabled state is left unchanged.
		NavigationItem item = ret.lookup.lookup(AbstractNavigationItem.class);
		while ( item != null && !(item instanceof EFMServerNavigationItem) ) {
			item = (NavigationItem)item.getParent();
		}
		
		if ( item != null ) {
			EFMServer efmServer = ((EFMServerNavigationItem)item).getServerInstance();
			// The action is enabled only when the server reports the MANAGE_INFOMAN_CALLBACK
			// capability.
			ret.setEnabled(efmServer.getCapabilities().contains(Capability.MANAGE_INFOMAN_CALLBACK));
			ret.setServer(efmServer);
		}
		
		return ret;
	}

	
	
}

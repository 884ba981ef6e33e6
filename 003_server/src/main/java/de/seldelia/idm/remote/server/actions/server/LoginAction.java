package de.seldelia.idm.remote.server.actions.server;

import com.jcraft.jsch.JSchException;

import de.seldelia.idm.core.gui.navigation.api.Capability;
import de.seldelia.idm.core.gui.navigation.api.Credentials;
import de.seldelia.idm.core.gui.navigation.api.EFMServerData;
import de.seldelia.idm.core.gui.navigation.api.NavigationItem;
import de.seldelia.idm.core.gui.util.DialogUtil;
import de.seldelia.idm.core.gui.util.NotificationUtil;
import de.seldelia.idm.licensing.api.PermissionHandler;
import de.seldelia.idm.licensing.api.PermissionHandlerFactory;
import de.seldelia.idm.remote.server.api.EFMServer;
import de.seldelia.idm.remote.server.api.EFMServerFactory;
import de.seldelia.idm.remote.server.api.EFMServerManager;
import de.seldelia.idm.remote.server.api.IDMLoginResponse;
import de.seldelia.idm.remote.server.api.LoginDataProvider;
import de.seldelia.idm.remote.server.api.ServerFeatureProvider;
import de.seldelia.idm.remote.server.impl.ServerFinder;
import de.seldelia.idm.remote.server.navigation.EFMServerNavigationItem;

import java.awt.event.ActionEvent;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.ws.rs.core.Response;

import org.jboss.resteasy.client.ClientResponseFailure;
import org.netbeans.api.progress.ProgressHandle;
import org.netbeans.api.progress.ProgressHandleFactory;
import org.openide.util.ContextAwareAction;
import org.openide.util.Exceptions;
import org.openide.util.Lookup;
import org.openide.util.NbBundle;

/**
 * Logs in to the selected server and, on success, fills its subtree from the matching
 * ServerFeatureProviders.
 */
public class LoginAction extends AbstractAction implements ContextAwareAction {
	private static final Logger log = Logger.getLogger(LoginAction.class.getName());
	private EFMServerNavigationItem serverItem;
	
	public LoginAction() {
		super(NbBundle.getMessage(LoginAction.class, "LoginAction.name"));
	}
	

	
	@Override
	public void actionPerformed(ActionEvent e) {
		// The login runs off the calling thread because it blocks on network calls and dialogs.
		Runnable login = new PerformLogin(serverItem);
		Thread thread = new Thread(login);
		thread.setName("Server Login");
		thread.start();
	}

	@Override
	public Action createContextAwareInstance(Lookup actionContext) {
		LoginAction ret = new LoginAction();
		
		// The context must hold an EFMServerNavigationItem, because it is dereferenced without a
		// null check.
		EFMServerNavigationItem item = actionContext.lookup(EFMServerNavigationItem.class);
		EFMServer server = item.getServerInstance();
		IDMLoginResponse response = null;
		if ( server != null ) {
			response = server.getLoginResponse();
		}
		
		ret.serverItem = item;
		
		// LOGIN-Action ist enabled, wenn
		// - kein Login während der Verbindung durchgeführt wird UND
		// - wenn es noch keinerlei Permissions gibt
		ret.setEnabled( 
			!item.isConnecting() &&
			( 
				(response == null) ||
				!response.isAccessPermitted()
			)
		);
		return ret;
	}
	
	
	/**
	 * The credentials field is shared between findServer() and login(). logoutAndLog() resets it,
	 * so the next attempt prompts again.
	 */
	private class PerformLogin implements Runnable {
		private final EFMServerNavigationItem serverItem;
		private EFMServer server;
		private Collection<Capability> capabilities;
		private Credentials credentials;
		
		public PerformLogin(final EFMServerNavigationItem server) {
			this.serverItem = server;
		}
		
		@Override
		public void run() {
			login();
		}
		
		private void login() {
			String errorMessage = null;
			ProgressHandle handle = null;
			
			try {
				// While connecting is true, both the Login and Logoff actions stay disabled. The
				// finally block always clears it, including on the early returns.
				serverItem.setConnecting(true);
				String description = NbBundle.getMessage(LoginAction.class, "LoginAction.name");
				handle = ProgressHandleFactory.createHandle(String.format("%s: %s", description, serverItem.getName()));
				handle.start();
                handle.switchToIndeterminate();
				
				server = serverItem.getServerInstance();
				if ( server == null ) {
					server = findServer();
					
					if ( server == null ) return;
				}
				
				// Credentials are tried in order: those already obtained by findServer(), then the
				// server's stored credentials, then a prompt.
				if ( credentials == null ) {
					credentials = server.getIDMCredentials();
				}
				
				if ( log.isLoggable(Level.INFO) ) {
					log.log(Level.INFO, "Starting login on {0} ({1})", new Object[]{server.getURL(), serverItem.getServerData().getVersion()});
				}
				
				LoginDataProvider provider = Lookup.getDefault().lookup(LoginDataProvider.class);
				
				if (credentials == null) {
					credentials = provider.getLoginData(server.getName(), server.getURL());
				}
				
				// A null here means the user cancelled the prompt. The method returns without an
				// error dialog.
				if ( credentials == null ) return;
				
				IDMLoginResponse response = server.login(credentials);
				
				// Capabilities are read after the first login attempt only; a retry in the loop
				// below does not refresh them.
				this.capabilities = server.getCapabilities();
				
				// The user is asked again until access is permitted. Cancelling the prompt logs
				// the server off and ends the login without an error dialog.
				while ( 
					response == null || !response.isAccessPermitted() 
				) {
					// Login-Data ermitteln
					DialogUtil.showErrorDialog(
						NbBundle.getMessage(EFMServer.class, "EFMServer.login.failed.msg"), 
						NbBundle.getMessage(EFMServer.class, "EFMServer.login.failed.title")
					);
					
					credentials = provider.getLoginData(server.getName(), server.getURL());
					if ( credentials == null ) {
						logoutAndLog(server, null);
						return;
					}
					
					response = server.login(credentials);
				}
				
				if (response != null && response.isAccessPermitted()) {
					// Hier werden die Permissions ermittelt
					PermissionHandler pm = PermissionHandlerFactory.getDefault(); 
					List<String> permissions = response.getPermissions();
					if ( permissions != null ) {
						// The permissions are copied into a new list before being handed to the
						// permission handler.
						permissions = new ArrayList<String>(permissions);
						pm.setPermissions(serverItem, permissions);
					}
					
					int progressCount = 0;
					
					// Gefundene ServerFeatures bauen dann ihre Items in der NavigationBar auf
					Collection<? extends ServerFeatureProvider> featureProviders = Lookup.getDefault().lookupAll(ServerFeatureProvider.class);
					// Progress advances only for providers whose capability matches. For example,
					// with 3 providers of which 2 match, progress reports 0 and 1 but never
					// reaches 3.
					handle.switchToDeterminate(featureProviders.size());

					for ( ServerFeatureProvider fp : featureProviders ) {
						if ( fp.isCapabilityFullfilled(this.capabilities) ) {
							try {
								NavigationItem item = fp.createItemForServerTree(handle, serverItem);
								if ( item != null ) {
									serverItem.addChild(item);
								}
							} catch (Exception ex) {
								// A failing provider is only logged, so the other providers still
								// add their items and the login still counts as successful.
								log.log(Level.WARNING, "Could not create items for " + fp.getRemoteNavigationItemType(), ex);
							}
							handle.progress(progressCount++);
						}
					}
					
					NotificationUtil.notifyInfoAutoClear(
						NbBundle.getMessage(LoginAction.class, "LoginAction.successful.title"), 
						NbBundle.getMessage(LoginAction.class, "LoginAction.successful.msg", serverItem.getName()),
						5000
					);
				}
			} catch (ConnectException ex) {
				logoutAndLog(server, ex);
				errorMessage = NbBundle.getMessage(LoginAction.class, "LoginAction.error.login.connect");
			} catch (SocketTimeoutException ex) {
				logoutAndLog(server, ex);
				errorMessage = NbBundle.getMessage(LoginAction.class, "LoginAction.error.login.timeout");
			} catch ( JSchException ex ) {
				logoutAndLog(server, ex);
				errorMessage = NbBundle.getMessage(LoginAction.class, "LoginAction.error.tunnel");
			} catch (ClientResponseFailure ex) {
				logoutAndLog(server, ex);
				Response response = ex.getResponse();
				
				int status = response.getStatus();
				// Status 400 shares the connect message. Any other status leaves errorMessage
				// null, so no dialog appears.
				switch ( status ) {
					case 400:
						errorMessage = NbBundle.getMessage(LoginAction.class, "LoginAction.error.login.connect");
						break;
					case 403:
						errorMessage = NbBundle.getMessage(LoginAction.class, "LoginAction.error.403");
						break;
				}
			} catch (RuntimeException ex) {
				logoutAndLog(server, ex);
				
				// A ConnectException wrapped in a RuntimeException gets the same message as a
				// direct one.
				Throwable cause = ex.getCause();
				if ( cause instanceof ConnectException ) {
					errorMessage = NbBundle.getMessage(LoginAction.class, "LoginAction.error.login.connect");
				} else {
					Exceptions.printStackTrace(ex);
				}
			} catch (Exception ex) {
				logoutAndLog(server, ex);
				Exceptions.printStackTrace(ex);
			} finally {
				serverItem.setConnecting(false);
				if ( handle != null ) {
					handle.finish();
				}
				// The dialog is shown only after the progress handle has finished and connecting
				// is cleared.
				if ( errorMessage != null ) {
					DialogUtil.showErrorDialog(errorMessage);
				}
			}
		}

		/**
		 * Returns null if the user gives no credentials or cancels the version prompt.
		 */
		private EFMServer findServer() throws Exception {
			EFMServer foundServer;
			
			EFMServerData data = serverItem.getServerData();
			
			if ( this.credentials == null ) {
				LoginDataProvider login = Lookup.getDefault().lookup(LoginDataProvider.class);
				this.credentials = login.getLoginData(data.getServername(), data.getUrl());
			}
			
			if ( this.credentials != null ) {
				ServerFinder finder = new ServerFinder(data, this.credentials);
			
				EFMServerManager mgr = Lookup.getDefault().lookup(EFMServerManager.class);
				Map<String, EFMServerFactory> factories = mgr.getAvailableServerAdapters();

				String version = finder.findVersion(data.getUrl());
				String msg;

				while ( version != null ) {
					// An exact version key wins. Otherwise the first adapter that reports it can
					// handle the version is used, and that adapter's name is stored as the
					// version.
					EFMServerFactory factory = factories.get(version);
					if ( factory != null ) {
						data.setVersion(version);
						foundServer = serverItem.getServerInstance();
						return foundServer;
					}else{
						Collection<EFMServerFactory> factoriesList = factories.values();
						for (EFMServerFactory f : factoriesList) {
							if (f.canHandleVersion(version)) {
								data.setVersion(f.getName());
								foundServer = serverItem.getServerInstance();
								return foundServer;
							}
						}
					}

					msg = NbBundle.getMessage(LoginAction.class, "LoginAction.finderDialog.message", version);

					// A null answer from the user ends the loop and leads to a null return.
					version = finder.askForVersion(msg);
				}
			}
			
			return null;
		}
		
		
		/**
		 * The server may be null when lookup failed before assignment. A null exception marks a
		 * user cancel, so nothing is logged.
		 */
		private void logoutAndLog(EFMServer server, Exception ex) {
			if ( server != null ) {
				server.logoff();
			}
			
			this.credentials = null;
			
			if ( ex != null ) {
				log.log(Level.SEVERE, "Login runs into", ex);
			}
		}
	}

}

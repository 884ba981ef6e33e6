/*
 * Logs in to the server behind a selected server node and then populates that node.
 * createContextAwareInstance binds a copy to the selected EFMServerNavigationItem, and
 * actionPerformed hands a fresh PerformLogin to the thread pool. PerformLogin resolves or
 * discovers the server instance, obtains credentials, and retries until access is granted or the
 * user cancels. It then records the granted permissions and asks every ServerFeatureProvider whose
 * capabilities are met to add a child item. Failures are mapped to user messages, and every exit
 * clears the connecting flag.
 */
package de.seldelia.idm.remote.server.actions.server;

import com.jcraft.jsch.JSchException;

import de.seldelia.idm.core.gui.navigation.api.Capability;
import de.seldelia.idm.core.gui.navigation.api.Credentials;
import de.seldelia.idm.core.gui.navigation.api.EFMServerData;
import de.seldelia.idm.core.gui.navigation.api.NavigationItem;
import de.seldelia.idm.core.gui.util.DialogUtil;
import de.seldelia.idm.core.gui.util.NotificationUtil;
import de.seldelia.idm.core.util.ThreadPool;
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
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.ws.rs.core.Response;

import org.openide.awt.ActionID;
import org.openide.awt.ActionReference;
import org.openide.awt.ActionRegistration;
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
 *
 * Logs in to the selected server on a background thread. On success it stores the granted
 * permissions and fills the server node with items from each matching feature provider.
 */
@ActionID(category = "Remote", id = "de.seldelia.idm.remote.server.actions.server.LoginAction")
@ActionRegistration(displayName = "#LoginAction.name", lazy = false)
@ActionReference(path = "Actions/Remote/Server/Child", position = 100)
public class LoginAction extends AbstractAction implements ContextAwareAction {
   
   private static final Logger log = Logger.getLogger(LoginAction.class.getName());
   /**
    * Set only in createContextAwareInstance and handed to each PerformLogin.
    */
   private EFMServerNavigationItem serverItem;
 
   public LoginAction() {
      super(NbBundle.getMessage(LoginAction.class, "LoginAction.name"));
   }

   @Override
   public void actionPerformed(ActionEvent e) {
      // A new PerformLogin is made per click, so credentials and capabilities from an earlier
      // attempt are never reused.
      Runnable login = new PerformLogin(serverItem);
      ThreadPool.getInstance().execute(login);
   }

   @Override
   public Action createContextAwareInstance(Lookup actionContext) {
      LoginAction ret = new LoginAction();
      // The context is expected to hold an EFMServerNavigationItem; it is dereferenced without a
      // check.
      EFMServerNavigationItem item = actionContext.lookup(EFMServerNavigationItem.class);
      EFMServer server = item.getServerInstance();
      IDMLoginResponse response = null;
      if (server != null) {
         response = server.getLoginResponse();
      }
      ret.serverItem = item;
      // Enabled when the node is not connecting and there is either no login response yet or one
      // that denies access. LogoffAction uses the complementary condition, so for an idle node
      // exactly one of the two is enabled.
      ret.setEnabled(((!item.isConnecting()) && ((response == null) || !response.isAccessPermitted())));
      return ret;
   }
   
   private class PerformLogin implements Runnable {
      
      private final EFMServerNavigationItem serverItem;
      
      private EFMServer server;
      
      /**
       * Captured right after the first login call and used both for the success log and to filter
       * the feature providers.
       */
      private Collection<Capability> capabilities;
      
      /**
       * Credentials for this run; logoutAndLog clears them on every failure.
       */
      private Credentials credentials;
      
      public PerformLogin(EFMServerNavigationItem serverItem) {
         this.serverItem = serverItem;
      }

      @Override
      public void run() {
         login();
      }
      
      private void login() {
         String errorMessage = null;
         ProgressHandle handle = null;
         try {
            // Set before any other step, so context-aware instances created while this runs
            // disable both login and logoff; the finally block resets it, even on the early
            // returns below.
            serverItem.setConnecting(true);
            String description =  NbBundle.getMessage(LoginAction.class, "LoginAction.name");
            handle = ProgressHandleFactory.createHandle(String.format("%s: %s", description ,serverItem.getName()));
            handle.start();
            handle.switchToIndeterminate();
            
            this.server = this.serverItem.getServerInstance();
            
            // With no instance yet, findServer must detect the server version first; a null result
            // (cancelled credentials or version dialog) ends the run without an error dialog.
            if (this.server == null) {
               this.server = findServer();
               if (this.server == null) {
                  // no server found
                  return;
               }
            }
            // Credentials already held by the server are preferred; the LoginDataProvider is
            // consulted only when none exist.
            if (this.credentials == null) {
               this.credentials = server.getIDMCredentials();
            }
            if (log.isLoggable(Level.INFO)) {
               log.log(Level.INFO, "Starting login on {0} ({1})", new Object[]{server.getURL(), serverItem.getServerData().getVersion()} );
            }
            
            LoginDataProvider provider = Lookup.getDefault().lookup(LoginDataProvider.class);
            
            if (credentials == null) {
               credentials = provider.getLoginData(server.getName(), serverItem.getServerData().getUrl());
            }
            
            // A null here means no credentials were supplied, so the run ends without an error
            // dialog.
            if (credentials == null) {
               // no credentials provided during login action
               return;
            }
            
            IDMLoginResponse response = server.login(credentials);
            
            capabilities = server.getCapabilities();
            
            // Each pass of this retry loop shows an error, asks for new credentials and logs in
            // again. The message depends on the response's permission list: a list containing
            // "userBlocked" gets the blocked-user text, one containing
            // "incorrectUsernameOrPassword" gets the bad-credentials text, and anything else gets
            // the generic text. Cancelling the prompt logs off and leaves.
            while ( response == null || !response.isAccessPermitted() ) {
               String msg = NbBundle.getMessage(LoginAction.class, "LoginAction.login.failed.msg");
               if (response != null) {
                  List<String> permissions = response.getPermissions();
                  if (permissions != null && permissions.contains("userBlocked")) {
                     msg = NbBundle.getMessage(LoginAction.class, "LoginAction.login.failed.userBlocked.msg");
                  } else if (permissions != null && permissions.contains("incorrectUsernameOrPassword")) {
                     msg = NbBundle.getMessage(LoginAction.class, "LoginAction.login.failed.usernamePasswordIncorrect.msg");
                  }
               }
               DialogUtil.showErrorDialog(msg, NbBundle.getMessage(LoginAction.class, "LoginAction.login.failed.title"));

               credentials = provider.getLoginData(server.getName(), serverItem.getServerData().getUrl());
               if (credentials == null) {
                  logoutAndLog(server, null);
                  return;
               }
               response = server.login(credentials);
            }
            
            // After the loop this condition always holds; the check only guards the success path.
            if (response != null && response.isAccessPermitted()) {

               log.log(Level.INFO, "Logged in into server ''{0}'' ({1}), capabilities are: {2}", new Object[]{server.getName(),
                     serverItem.getServerData().getVersion(),Arrays.toString(capabilities.toArray(new Capability[capabilities.size()])) });
               
               PermissionHandler ph = PermissionHandlerFactory.getDefault();
               
               List<String> permissions = response.getPermissions();
               if ( permissions != null ) {
                  // The permission list is copied before it goes to the permission handler, so the
                  // handler receives its own list rather than the response's.
                  permissions = new ArrayList<String>(permissions);
                  ph.setPermissions(serverItem.getServerData(), permissions);
               }

               int progressCount = 0;
               Collection<? extends ServerFeatureProvider> featureProviders = Lookup.getDefault().lookupAll(ServerFeatureProvider.class);
               // The total counts all providers, and each provider advances the bar, whether its
               // capabilities are met or not.
               handle.switchToDeterminate(featureProviders.size());
               for (ServerFeatureProvider fp : featureProviders) {
                  // A provider whose capability check fails is skipped. A provider that throws is
                  // logged and skipped, so one failing feature does not abort the login.
                  if (fp.isCapabilityFullfilled(capabilities)) {
                     try {
                        NavigationItem item = fp.createItemForServerTree(handle, serverItem);
                        if (item != null) {
                           serverItem.addChild(item);
                        }
                     } catch (Exception ex) {
                        log.log(Level.WARNING, "Could not create items for " + fp.getRemoteNavigationItemType(), ex);
                     }
                  }
                  handle.progress(++progressCount);
               }

               NotificationUtil.notifyInfoAutoClear(
                  NbBundle.getMessage(LoginAction.class, "LoginAction.successful.title"),
                  NbBundle.getMessage(LoginAction.class, "LoginAction.successful.msg", serverItem.getName()), 5000);
            }
         } catch (ConnectException ex) {
               // Each failure branch first logs off and drops the credentials, then picks the
               // message that the finally block shows.
               logoutAndLog(server, ex);
               errorMessage = NbBundle.getMessage(LoginAction.class, "LoginAction.error.login.connect");
         } catch (SocketTimeoutException ex) {
               logoutAndLog(server, ex);
               errorMessage = NbBundle.getMessage(LoginAction.class, "LoginAction.error.login.timeout");
         } catch (JSchException ex) {
               logoutAndLog(server, ex);
               errorMessage = NbBundle.getMessage(LoginAction.class, "LoginAction.error.tunnel");
         } catch (ClientResponseFailure ex) {
               logoutAndLog(server, ex);
               Response response = ex.getResponse();
               int status = response.getStatus();
               // Only 400 and 403 produce a message; for any other status the failure is logged by
               // logoutAndLog and no dialog is shown.
               switch (status) {
                  case HttpURLConnection.HTTP_BAD_REQUEST: 
                     errorMessage = NbBundle.getMessage(LoginAction.class, "LoginAction.error.login.connect");
                     break;
                  case HttpURLConnection.HTTP_FORBIDDEN:
                     errorMessage = NbBundle.getMessage(LoginAction.class, "LoginAction.error.403");
                     break;
               }         
         } catch (RuntimeException ex) {
               logoutAndLog(server, ex);
               // A runtime exception that wraps a ConnectException is reported like a direct
               // connection failure; other causes get a stack trace instead of a dialog.
               Throwable cause = ex.getCause();
               if (cause instanceof ConnectException) {
                  errorMessage = NbBundle.getMessage(LoginAction.class, "LoginAction.error.login.connect");
               } else {
                  Exceptions.printStackTrace(ex);
               }
         } catch (Exception ex) {
               logoutAndLog(server, ex);
               Exceptions.printStackTrace(ex);
         } finally {
               // Runs on every exit, including the early returns, so the node never stays in the
               // connecting state.
               serverItem.setConnecting(false);
               if (handle != null) {
                  handle.finish();
               }
               if (errorMessage != null) {
                  DialogUtil.showErrorDialog(errorMessage);
               }
         }  
      }
      
      /**
       * Detects the server version when the node has no instance. It asks for credentials if
       * needed, queries the URL for a version and looks for an adapter: an exact key match wins,
       * otherwise the first factory whose canHandleVersion accepts the version, whose name then
       * becomes the version. For example, if "x" is detected, there is no key "x" and one factory
       * accepts it, the version becomes that factory's name. Without a match the user is asked for
       * a version; a null answer ends the loop and returns null.
       */
      private EFMServer findServer() throws Exception {
         EFMServerData data = serverItem.getServerData();
         if (credentials == null) {
            LoginDataProvider login = Lookup.getDefault().lookup(LoginDataProvider.class);
            credentials = login.getLoginData(data.getServername(), data.getUrl());
         }
         if (credentials != null) {
            ServerFinder finder = new ServerFinder(data, credentials);
            EFMServerManager mgr = Lookup.getDefault().lookup(EFMServerManager.class);
            Map<String, EFMServerFactory> factories = mgr.getAvailableServerAdapters();
            String version = finder.findVersion(data.getUrl());
            while (version != null) {
               EFMServerFactory factory = factories.get(version);
               if (factory != null) {
                  data.setVersion(version);
                  // The instance is read back from the item after the version is stored in its
                  // server data, rather than built here.
                  return serverItem.getServerInstance();
               } else {
                  Collection<EFMServerFactory> factoriesList = factories.values();
                  for ( EFMServerFactory f : factoriesList) {
                     if (f.canHandleVersion(version)) {
                        data.setVersion(f.getName());
                        return serverItem.getServerInstance();
                     }
                  }
               }
               // no version found, ask user what to do
               String msg = NbBundle.getMessage(LoginAction.class, "LoginAction.finderDialog.message", version);
               version = finder.askForVersion(msg);
            }
         } 
         return null;
      }
      
      /**
       * Logs off only when a server instance exists, always clears this run's credentials, and
       * logs the exception when one is given; it is called with null when the user cancels the
       * retry prompt.
       */
      private void logoutAndLog(EFMServer server, Exception ex) {
         if (server != null) {
            server.logoff();
         }
         credentials = null;
         if (ex != null) {
            log.log(Level.SEVERE, "Login runs into", ex);
         }
      }
   }

}

/*
 * Ends the session on a selected server node. createContextAwareInstance binds a copy to the node
 * and enables it only when the node is not connecting and its stored login response grants access.
 * actionPerformed then removes the server's permissions, logs off and empties the node before
 * notifying the user.
 */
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

import org.openide.awt.ActionID;
import org.openide.awt.ActionReference;
import org.openide.awt.ActionRegistration;
import org.openide.util.ContextAwareAction;
import org.openide.util.Lookup;
import org.openide.util.NbBundle;

/**
 * Logs off from the server and clears its subtree and permissions.
 *
 * Ends the session on the selected server, removes its permissions and clears every child from its
 * node.
 */
@ActionID(category = "Remote", id = "de.seldelia.idm.remote.server.actions.server.LogoffAction")
@ActionRegistration(displayName = "#LogoffAction.name", lazy = false)
@ActionReference(path = "Actions/Remote/Server/Child", position = 200)
public class LogoffAction extends AbstractAction implements
      ContextAwareAction {

   private EFMServerNavigationItem serverItem;
   
   public LogoffAction() {
      super(NbBundle.getMessage(LogoffAction.class, "LogoffAction.name"));
   }

   @Override
   public void actionPerformed(ActionEvent e) {
      PermissionHandler ph = PermissionHandlerFactory.getDefault();
      // Permissions are removed before the logoff call, so they are gone even if logoff throws.
      ph.removePermissions(serverItem.getServerData());
      // The enabled condition requires a server instance with a permitting response, so server is
      // non-null whenever the action is enabled.
      EFMServer server = serverItem.getServerInstance();
      server.logoff();
      // remove all children from the tree
      List<NavigationItem> children = new ArrayList<NavigationItem>(serverItem.getChildren());
      for (NavigationItem child : children) {
         serverItem.removeChild(child);
      }
      NotificationUtil.notifyInfoAutoClear(NbBundle.getMessage(LogoffAction.class, "LogoffAction.successful.title"), NbBundle.getMessage(LogoffAction.class, "LogoffAction.successful.msg", serverItem.getName()), 5000);
   }

   @Override
   public Action createContextAwareInstance(Lookup actionContext) {
      LogoffAction ret = new LogoffAction();
      EFMServerNavigationItem item = actionContext.lookup(EFMServerNavigationItem.class);
      EFMServer server = item.getServerInstance();
      IDMLoginResponse response = null;
      if (server != null) {
         response = server.getLoginResponse();
      }
      ret.serverItem = item;
      // This complements LoginAction's condition: while no login is running, this action is
      // enabled exactly when LoginAction is not.
      ret.setEnabled(!item.isConnecting() && response != null && response.isAccessPermitted());
      return ret;
   }

}

/*
 * Lets the user set the callback flag of one infoman unit on the server that owns it. The platform
 * calls createContextAwareInstance for a selection, and the resulting copy keeps the selection's
 * lookup and the owning EFMServer. Its actionPerformed later reads the RemoteInfoman from that
 * lookup and sends the request on a pooled thread while a progress indicator is shown.
 */
package de.seldelia.idm.remote.server.actions.infoman;

import de.seldelia.idm.core.gui.navigation.api.Capability;
import de.seldelia.idm.core.gui.navigation.api.NavigationItem;
import de.seldelia.idm.core.gui.navigation.api.impl.AbstractNavigationItem;
import de.seldelia.idm.core.gui.util.DialogUtil;
import de.seldelia.idm.core.util.ThreadPool;
import de.seldelia.idm.remote.server.api.EFMServer;
import de.seldelia.idm.remote.server.api.RemoteInfoman;
import de.seldelia.idm.remote.server.navigation.EFMServerNavigationItem;

import java.awt.event.ActionEvent;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;

import org.openide.awt.ActionID;
import org.openide.awt.ActionReference;
import org.openide.awt.ActionRegistration;
import org.netbeans.api.progress.ProgressHandle;
import org.netbeans.api.progress.ProgressHandleFactory;
import org.openide.util.ContextAwareAction;
import org.openide.util.Lookup;
import org.openide.util.NbBundle;

/**
 * Sets the callback flag for the selected infoman unit on its owning server.
 *
 * Context-aware action. createContextAwareInstance builds a copy bound to the selected node's
 * lookup and to the EFM server that owns that node.
 */
@ActionID(category = "Remote", id = "de.seldelia.idm.remote.server.actions.infoman.SetCallbackFlagAction")
@ActionRegistration(displayName = "#SetCallbackFlagAction.name", lazy = false)
@ActionReference(path = "Actions/Remote/Infoman/Callback", position = 100)
public class SetCallbackFlagAction extends AbstractAction implements ContextAwareAction {

   private static final Logger log = Logger.getLogger(SetCallbackFlagAction.class.getName());
   
   /**
    * Context of the selection, assigned only in createContextAwareInstance; an instance made by
    * the no-argument constructor leaves it null.
    */
   private Lookup lookup;
   
   /**
    * Server found by walking up from the selected node; stays null when no EFMServerNavigationItem
    * ancestor exists.
    */
   private EFMServer server;
   
   public SetCallbackFlagAction() {
      super(NbBundle.getMessage(SetCallbackFlagAction.class, "SetCallbackFlagAction.name"));
   }
   
   public void setServer(EFMServer server) {
      this.server = server;
   }
   
   @Override
   public void actionPerformed(final ActionEvent e) {
      final RemoteInfoman infoman = lookup.lookup(RemoteInfoman.class);
      // Copied into a final local so the anonymous Runnable captures the server held at click
      // time.
      final EFMServer efmServer = server;
      Runnable runner = new Runnable() {
         
         @Override
         public void run() {
            String displayName = NbBundle.getMessage(SetCallbackFlagAction.class, "SetCallbackFlagAction.progress.title", infoman.getName());
            ProgressHandle handle = ProgressHandleFactory.createHandle(displayName);
            handle.start();
            handle.switchToIndeterminate();
            try {
               // Any exception from the remote call is logged and shown in an error dialog; finish
               // in the finally block clears the progress indicator on both the success and the
               // failure path.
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
      ThreadPool.getInstance().execute(runner);
   }

   @Override
   public Action createContextAwareInstance(Lookup actionContext) {
      SetCallbackFlagAction ret = new SetCallbackFlagAction();
      ret.lookup = actionContext;
      // Walks from the selected item up through getParent until it reaches an
      // EFMServerNavigationItem or runs out of parents; for example, an infoman node directly
      // under a server node resolves to that server after one step.
      NavigationItem item = ret.lookup.lookup(AbstractNavigationItem.class);
      
      while ((item != null) && !(item instanceof EFMServerNavigationItem)) {
         item = item.getParent();
      }
      
      if (item != null) {
         EFMServer efmServer = ((EFMServerNavigationItem)item).getServerInstance();
         // Enabled only when the server reports the MANAGE_INFOMAN_CALLBACK capability; when no
         // server ancestor is found, this block is skipped and the enabled state stays as the
         // constructor left it.
         ret.setEnabled(efmServer.getCapabilities().contains(Capability.MANAGE_INFOMAN_CALLBACK));
         ret.setServer(efmServer);
      }
      return ret;
   }

}

/*
 * Wires the remote-server navigation into the platform's module lifecycle. On restore, one shared
 * RemoteNavigationNodeFactory is registered with the NavigationNodeFactoryManager for each remote
 * item type, and only then is the RemoteNavigationManager initialised. Uninstall deregisters the
 * same types, and close persists the navigation state through the same manager. Both managers are
 * fetched from the default Lookup on every call rather than held in fields.
 */
package de.seldelia.idm.remote.server;

import de.seldelia.idm.core.gui.navigation.api.RemoteNavigationItem;
import de.seldelia.idm.core.gui.navigation.api.RemoteNavigationManager;
import de.seldelia.idm.core.gui.navigation.api.impl.NavigationNodeFactoryManager;
import de.seldelia.idm.remote.server.api.RemoteInfoman;
import de.seldelia.idm.remote.server.api.ZeroConfUnit;
import de.seldelia.idm.remote.server.navigation.DatasyncResourceNavigationItem;
import de.seldelia.idm.remote.server.navigation.DatasyncTaskNavigationItem;
import de.seldelia.idm.remote.server.navigation.EFMServerNavigationItem;
import de.seldelia.idm.remote.server.navigation.OperatorGroupNavigationItem;
import de.seldelia.idm.remote.server.navigation.OperatorNavigationItem;
import de.seldelia.idm.remote.server.services.RemoteNavigationNodeFactory;

import java.util.logging.Logger;

import org.openide.modules.ModuleInstall;
import org.openide.util.Lookup;

public class Installer extends ModuleInstall {

   private static final Logger log = Logger.getLogger(Installer.class.getName());
   
   @Override
   public void restored() {
      log.info("Restoring Infoman Remote module ...");
      Lookup lookup = Lookup.getDefault();
      // The manager comes from the default Lookup and is used without a null check, so a provider
      // of NavigationNodeFactoryManager must be present when this module is restored.
      NavigationNodeFactoryManager nodeFactoryManager = lookup.lookup(NavigationNodeFactoryManager.class);
      // A single factory instance serves every type registered below, so any state it keeps is
      // shared across all of them.
      RemoteNavigationNodeFactory remoteNodeFactory = new RemoteNavigationNodeFactory();
      nodeFactoryManager.register(EFMServerNavigationItem.class, remoteNodeFactory);

      nodeFactoryManager.register(RemoteInfoman.class, remoteNodeFactory);
      
      nodeFactoryManager.register(DatasyncResourceNavigationItem.class, remoteNodeFactory);
      
      nodeFactoryManager.register(RemoteNavigationItem.class, remoteNodeFactory);
      
      nodeFactoryManager.register(DatasyncResourceNavigationItem.class, remoteNodeFactory);
      nodeFactoryManager.register(DatasyncTaskNavigationItem.class, remoteNodeFactory);
      nodeFactoryManager.register(ZeroConfUnit.class, remoteNodeFactory);
      nodeFactoryManager.register(OperatorNavigationItem.class, remoteNodeFactory);
      nodeFactoryManager.register(OperatorGroupNavigationItem.class, remoteNodeFactory);
      
      // The factories are registered before init is called, so they are already in place for
      // whatever init does with the navigation.
      RemoteNavigationManager navigationManager = lookup.lookup(RemoteNavigationManager.class);
      navigationManager.init();

      super.restored();
      log.info("Infoman Remote module restored.");
   }

   @Override
   public void uninstalled() {
      super.uninstalled();
      Lookup lookup = Lookup.getDefault();
      NavigationNodeFactoryManager nodeFactoryManager = lookup.lookup(NavigationNodeFactoryManager.class);
      // Each type registered in restored is removed here by its class alone; the factory instance
      // is not needed to deregister it.
      nodeFactoryManager.deregister(EFMServerNavigationItem.class);

      nodeFactoryManager.deregister(RemoteInfoman.class);

      nodeFactoryManager.deregister(DatasyncResourceNavigationItem.class);
      
      nodeFactoryManager.deregister(RemoteNavigationItem.class);
      nodeFactoryManager.deregister(DatasyncResourceNavigationItem.class);
      nodeFactoryManager.deregister(DatasyncTaskNavigationItem.class);
      nodeFactoryManager.deregister(ZeroConfUnit.class);
      nodeFactoryManager.deregister(OperatorNavigationItem.class);
      nodeFactoryManager.deregister(OperatorGroupNavigationItem.class);
   }
   
   @Override
   public void close() {
      Lookup lookUp = Lookup.getDefault();
      RemoteNavigationManager navigationManager = lookUp.lookup(RemoteNavigationManager.class);
      // Persists the navigation on shutdown, pairing with the init in restored; this runs before
      // super.close.
      navigationManager.store();
      log.info("Remote navigation stored.");
      super.close();
   }
}

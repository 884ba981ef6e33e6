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

/**
 * Module lifecycle hook: it wires the remote navigation into the shared node-factory registry and
 * saves the remote navigation tree on shutdown.
 */
public class Installer extends ModuleInstall {
	private static final Logger log = Logger.getLogger(Installer.class.getName());
	
	@Override
	public void restored() {
		// One RemoteNavigationNodeFactory instance serves every remote item type. Keep this list
		// identical to the one in uninstalled(), so that no type keeps a factory after the module
		// is gone.
		Lookup lookup = Lookup.getDefault();
		NavigationNodeFactoryManager nodeFactoryManager = lookup.lookup(NavigationNodeFactoryManager.class);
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
		
		// This runs after every factory is registered, so the factories are already in place for
		// anything init() creates.
		RemoteNavigationManager manager = lookup.lookup(RemoteNavigationManager.class);
		manager.init();
		
		super.restored();
	}
	
	/**
	 * Removes the factory for each type registered in restored(). Deregistering a type twice in a
	 * row is harmless here because both calls pass the same class.
	 */
	@Override
	public void uninstalled() {
		super.uninstalled();
		NavigationNodeFactoryManager nodeFactoryManager = Lookup.getDefault().lookup(NavigationNodeFactoryManager.class);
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
	
	/**
	 * Saves the remote navigation before the module shuts down, so servers added or changed in
	 * this session are kept. The log line is written only after store() returns without throwing.
	 */
	@Override
	public void close() {
		RemoteNavigationManager navigationManager = Lookup.getDefault().lookup(RemoteNavigationManager.class);
		navigationManager.store();
		log.info("Remote navigation stored.");
		super.close();
	}
	
}

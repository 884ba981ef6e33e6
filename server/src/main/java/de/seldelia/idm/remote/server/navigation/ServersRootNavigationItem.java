/*
 * The root node of the remote server tree, which takes its label from the resource bundle and is
 * bound to the server root action path.
 */
package de.seldelia.idm.remote.server.navigation;

import de.seldelia.idm.core.gui.navigation.api.RemoteNavigationItem;
import de.seldelia.idm.core.gui.navigation.api.ServerRoot;

import org.openide.util.NbBundle;

/**
 * Root navigation item.
 */
public class ServersRootNavigationItem extends RemoteNavigationItem implements ServerRoot {

  public ServersRootNavigationItem() {
    super(NbBundle.getMessage(ServersRootNavigationItem.class, "RemoteNavigationManager.node.root"));
    setActionPath("Actions/Remote/Server/Root");
  }
}

package de.seldelia.idm.remote.server.navigation;

import de.seldelia.idm.core.gui.navigation.api.EFMServerData;
import de.seldelia.idm.core.gui.navigation.api.InfomanDBEFMServerDecoratorFactory;
import de.seldelia.idm.core.gui.navigation.api.NavigationItem;
import de.seldelia.idm.core.gui.navigation.api.RemoteNavigationManager;
import de.seldelia.idm.core.gui.navigation.api.ServerNavigationItem;
import de.seldelia.idm.core.gui.navigation.api.impl.AbstractNavigationItem;
import de.seldelia.idm.remote.server.api.EFMServer;
import de.seldelia.idm.remote.server.api.EFMServerFactory;
import de.seldelia.idm.remote.server.api.EFMServerManager;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Map;

import org.openide.util.Lookup;

/**
 * This is the representation for a EFM server in the navigation area. Each {@code EFMServerNavigationItem} contains:
 * <ul>
 * <li>{@link EFMServer} instance which is backed by a {@link EFMServerFactory}</li>
 * <li>{@link EFMServerData} instance for storing server identification data</li>
 * </ul>
 *
 * <p>
 * The instance of {@link EFMServer} can also be decorated by a decorator
 * returned by a {@link InfomanDBEFMServerDecoratorFactory}.</p>
 *
 */
public class EFMServerNavigationItem extends AbstractNavigationItem implements ServerNavigationItem<EFMServer>,
    PropertyChangeListener {

  private EFMServerData data;
  /**
   * Not serialized; it is rebuilt lazily by getServerInstance.
   */
  private transient EFMServer server;
  /**
   * Plain flag for UI state, read and written without synchronization.
   */
  private boolean connecting = false;

  /**
   * Constructs a {@link EFMServerNavigationItem} without parent item.
   */
  public EFMServerNavigationItem(final EFMServerData data) {
    this(data, null);
  }

  /**
   * Constructs a {@link EFMServerNavigationItem} with parent item.
   */
  public EFMServerNavigationItem(final EFMServerData data, final NavigationItem parent) {
    super(data.getServername(), parent);
    this.data = data;
    // The item listens to its own data so edits reach the server instance.
    this.data.addPropertyChangeListener(this);
  }

  /**
   * The {@link EFMServerData} is only a wrapper for the basic server data.
   *
   * @return the server data
   */
  public EFMServerData getServerData() {
    return data;
  }

  /**
   * The real server instance returned by the server adapter (e.g. {@link EFMServerFactory}), which will be decorated
   * with a decorator created by {@link InfomanDBEFMServerDecoratorFactory}.
   *
   * @return the EFM server instance
   */
  @Override
  public synchronized EFMServer getServerInstance() {
    // Lazily created once. Synchronized so concurrent callers share one instance.
    if (server == null) {
      EFMServerManager manager = (EFMServerManager) Lookup.getDefault().lookup(EFMServerManager.class);
      Map<String, EFMServerFactory> adapters = manager.getAvailableServerAdapters();
      // The adapter is chosen by the data version. Without a matching adapter this returns null
      // and retries on the next call.
      EFMServerFactory factory = adapters.get(data.getVersion());

      if (factory != null) {
        EFMServer serverInstance = factory.createInstance();
        InfomanDBEFMServerDecoratorFactory infomanDBDecoratorFactory = (InfomanDBEFMServerDecoratorFactory) Lookup
            .getDefault().lookup(InfomanDBEFMServerDecoratorFactory.class);

        if (infomanDBDecoratorFactory != null) {
          try {
            // Decoration is optional: a null result or an exception falls back to the undecorated
            // instance.
            server = (EFMServer) infomanDBDecoratorFactory.decorate(serverInstance);

            if (server == null) {
              server = serverInstance;
            }
          } catch (Exception ex) {
            server = serverInstance;
          }
        } else {
          server = serverInstance;
        }
        initializeServer(server, data);
      }
    }
    return server;
  }

  /**
   * Sets the connecting status for indicating waiting symbols or progress bars.
   *
   * @param connecting indicates if the server item is currently connecting to the server.
   */
  public void setConnecting(final boolean connecting) {
    this.connecting = connecting;
  }

  /**
   * Checks if the target server represented by this serverItem is currently connecting.
   *
   * @return {@code true} if connecting, {@code false} else
   */
  public boolean isConnecting() {
    return connecting;
  }

  @Override
  public String getIconBaseWithExtension() {
    return "de/seldelia/idm/remote/server/resources/server.png";
  }

  /**
   * Synchronizes the changes of server data to server instance.
   */
  @Override
  public void propertyChange(final PropertyChangeEvent evt) {
    // Events from other sources are ignored. Persisting still runs when no server exists yet.
    if (evt.getSource() instanceof EFMServerData) {
      if (server != null) {
        boolean clearNavigation = false;

        String evtName = evt.getPropertyName();

        // Name and infoman tunnel are applied in place. Tunnel and URL changes log off and reset
        // the server.
        if (evtName.equals("EFMServerData.name")) {
          server.setName(data.getServername());
        } else if (evtName.equals("EFMServerData.tunnel")) {
          server.logoff();
          server.setTunnel(data.getTunnel());

          clearNavigation = true;
        } else if (evtName.equals("EFMServerData.tunnel.infoman")) {
          server.setInfomanTunnel(data.getInfomanTunnel());
        } else if (evtName.equals("EFMServerData.url")) {
          server.logoff();
          server.setURL(data.getUrl());

          clearNavigation = true;
        } else if (evtName.equals("EFMServerData.version")) {
          Object old = evt.getOldValue();

          // Changing the version away from "Auto" (any case) keeps the session. A null or other
          // old value forces a reset.
          if (old == null || !old.toString().equalsIgnoreCase("Auto")) {
            server.logoff();
            clearNavigation = true;
          }
        }

        if (clearNavigation) {
          // Iterates over a copy because removeChild modifies the children list.
          for (NavigationItem child : new ArrayList<NavigationItem>(getChildren())) {
            removeChild(child);
          }

          // The next getServerInstance builds a new server for the current version, discarding the
          // values just set.
          server = null;
        }
      }

      // Persists the navigation after every data change.
      RemoteNavigationManager mgr = (RemoteNavigationManager) Lookup.getDefault().lookup(RemoteNavigationManager.class);

      mgr.store();
    }
  }

  private static void initializeServer(final EFMServer server, final EFMServerData data) {
    server.setName(data.getServername());
    server.setURL(data.getUrl());
    server.setTunnel(data.getTunnel());
    server.setInfomanTunnel(data.getInfomanTunnel());
  }
}

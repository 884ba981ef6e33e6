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
 * <p>
 * The instance of {@link EFMServer} can also be decorated by a decorator
 * returned by a {@link InfomanDBEFMServerDecoratorFactory}.</p>
 *
 * Navigation item for one server. It creates the server instance lazily from its data and drops it
 * when connection settings change.
 */
public class EFMServerNavigationItem extends AbstractNavigationItem implements ServerNavigationItem<EFMServer>, PropertyChangeListener
{
    public static final String PROP_TREE_UPDATED = "EFMServerNavigationItem.treeUpdated";

    private EFMServerData data;
    /**
     * Transient and built lazily. It is null until first requested and is reset to null whenever
     * the connection settings change.
     */
    private transient EFMServer server;
    private boolean connecting = false;

    /**
     * Constructs a {@link EFMServerNavigationItem} without parent item.
     */
    public EFMServerNavigationItem(final EFMServerData data)
    {
        this(data, null);
    }

    /**
     * Constructs a {@link EFMServerNavigationItem} with parent item.
     */
    public EFMServerNavigationItem(final EFMServerData data, final NavigationItem parent)
    {
        super(data.getServername(), parent);
        this.data = data;
        // Registers for data changes so that edits to name, URL, tunnel or version reach the live
        // server instance.
        this.data.addPropertyChangeListener(this);
    }

    public void fireTreeUpdated()
    {
        pss.firePropertyChange(PROP_TREE_UPDATED, null, null);
    }

    /**
     * The {@link EFMServerData} is only a wrapper for the basic server data.
     *
     * @return the server data
     */
    public EFMServerData getServerData()
    {
        return data;
    }

    /**
     * The real server instance returned by the server adapter (e.g. {@link EFMServerFactory}), which will be decorated
     * with a decorator created by {@link InfomanDBEFMServerDecoratorFactory}.
     *
     * @return the EFM server instance
     */
    @Override
    public synchronized EFMServer getServerInstance()
    {
        if (server == null)
        {
            final EFMServerManager manager = Lookup.getDefault().lookup(EFMServerManager.class);
            final Map<String, EFMServerFactory> adapters = manager.getAvailableServerAdapters();
            // The adapter is chosen by the stored version string. If no adapter matches, this
            // returns null and the next call tries again.
            final EFMServerFactory factory = adapters.get(data.getVersion());
            if (factory != null)
            {
                final EFMServer serverInstance = factory.createInstance(data);
                final InfomanDBEFMServerDecoratorFactory infomanDBDecoratorFactory = Lookup.getDefault().lookup(
                        InfomanDBEFMServerDecoratorFactory.class);
                if (infomanDBDecoratorFactory != null)
                {
                    try
                    {
                        // Decoration is optional. A null result or any exception falls back to the
                        // undecorated instance, so a server is always set once a factory exists.
                        server = (EFMServer)infomanDBDecoratorFactory.decorate(serverInstance);
                        if (server == null)
                        {
                            server = serverInstance;
                        }
                    }
                    catch (final Exception ex)
                    {
                        server = serverInstance;
                    }
                }
                else
                {
                    server = serverInstance;
                }
            }
        }

        return server;
    }

    /**
     * Sets the connecting status for indicating waiting symbols or progress bars.
     *
     * @param connecting indicates if the server item is currently connecting to the server.
     */
    public void setConnecting(final boolean connecting)
    {
        this.connecting = connecting;
    }

    /**
     * Checks if the target server represented by this serverItem is currently connecting.
     *
     * @return {@code true} if connecting, {@code false} else
     */
    public boolean isConnecting()
    {
        return connecting;
    }

    @Override
    public String getIconBaseWithExtension()
    {
        return "de/seldelia/idm/remote/server/resources/server.png";
    }

    /**
     * Synchronizes the changes of server data to server instance.
     */
    @Override
    public void propertyChange(final PropertyChangeEvent evt)
    {
        if (evt.getSource() instanceof EFMServerData)
        {
            // Without a live instance only persistence is needed, because the next instance is
            // created from the current data.
            if (server != null)
            {
                boolean clearNavigation = false;
                final String evtName = evt.getPropertyName();
                if (evtName.equals("EFMServerData.name"))
                {
                    server.setName(data.getServername());
                }
                else if (evtName.equals("EFMServerData.tunnel"))
                {
                    server.logoff();
                    server.setTunnel(data.getTunnel());
                    clearNavigation = true;
                }
                else if (evtName.equals("EFMServerData.tunnel.infoman"))
                {
                    server.setInfomanTunnel(data.getInfomanTunnel());
                }
                else if (evtName.equals("EFMServerData.url"))
                {
                    server.logoff();
                    server.setURL(data.getUrl());
                    clearNavigation = true;
                }
                else if (evtName.equals("EFMServerData.version"))
                {
                    final Object old = evt.getOldValue();
                    // Leaving Auto keeps the session. Any other version change, including one with
                    // no old value, logs off and clears the children.
                    if ((old == null) || !old.toString().equalsIgnoreCase("Auto"))
                    {
                        server.logoff();
                        clearNavigation = true;
                    }
                }
                else if (evtName.equals("RemoteMapAdapter.mapType"))
                {
                    server.logoff();
                    clearNavigation = true;
                }

                // reset children and server instance if the connection settings changed
                if (clearNavigation)
                {
                    // Iterates over a copy so that removeChild cannot disturb the iteration.
                    for (NavigationItem child : new ArrayList<NavigationItem>(getChildren()))
                    {
                        removeChild(child);
                    }
                    // The next getServerInstance call builds a fresh instance from the updated
                    // data.
                    server = null;
                }
            }    
            // store data
            final RemoteNavigationManager mgr = Lookup.getDefault().lookup(RemoteNavigationManager.class);
            mgr.store();
        }
    }
}

/*
 * Keeps the list of configured remote servers and persists it in the module's preferences as a
 * Java-serialized list of EFMServerData. init adds a new ServersRootNavigationItem to the
 * navigation tree, deserializes the stored bytes through load and attaches one
 * EFMServerNavigationItem per entry as children of that root. store goes the other way: it clones
 * each server item's data and writes the list back under the same key through the byte-array store
 * overload. Both paths rebuild the servers field, which getServerItems exposes read-only, while
 * isAllowedInfomanNode filters navigation nodes by server credentials, item type and device type.
 */
package de.seldelia.idm.remote.server.services;

import de.seldelia.idm.core.gui.navigation.api.Device;
import de.seldelia.idm.core.gui.navigation.api.EFMServerData;
import de.seldelia.idm.core.gui.navigation.api.NavigationItem;
import de.seldelia.idm.core.gui.navigation.api.NavigationItemManager;
import de.seldelia.idm.core.gui.navigation.api.NavigationManager;
import de.seldelia.idm.core.gui.navigation.api.RemoteDevice;
import de.seldelia.idm.core.gui.navigation.api.RemoteNavigationItem;
import de.seldelia.idm.core.gui.navigation.api.RemoteNavigationManager;
import de.seldelia.idm.remote.server.api.EFMServer;
import de.seldelia.idm.remote.server.navigation.EFMServerNavigationItem;
import de.seldelia.idm.remote.server.navigation.ServersRootNavigationItem;
import de.seldelia.idm.remote.server.navigation.nodes.DatasyncTaskNode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.prefs.Preferences;

import org.openide.nodes.Node;
import org.openide.util.Exceptions;
import org.openide.util.Lookup;
import org.openide.util.NbPreferences;
import org.openide.util.lookup.ServiceProvider;
import org.openide.util.lookup.ServiceProviders;

/**
 * Registered for lookup under both the remote and the general navigation manager interfaces.
 */
@ServiceProviders({
    @ServiceProvider(service = RemoteNavigationManager.class),
    @ServiceProvider(service = NavigationManager.class)})
public class RemoteNavigationManagerImpl implements RemoteNavigationManager {
    // Obtained once from the default Lookup in the constructor; init and store both work through
    // it on the tree's top level.
    private final NavigationItemManager navigationItemManager;

    // Preferences key under which store writes and init reads the serialized server list.
    private static final String PREF_CONFIGURED_SERVERS_KEY = "configuredServers";

    // Cache of the server items last loaded or stored; load and store both clear and refill it.
    private final List<NavigationItem> servers = new ArrayList<NavigationItem>();

    public RemoteNavigationManagerImpl() {
        navigationItemManager = Lookup.getDefault().lookup(NavigationItemManager.class);
    }

    // Checks run in order and the first failing one returns false: datasync task nodes are
    // rejected, a server node whose server or IDM credentials are missing is rejected, a
    // RemoteNavigationItem of a type other than the two device types is rejected, and a remote
    // device of the wrong type is rejected. A node that passes every check, including one with
    // none of these lookups, is allowed.
    public boolean isAllowedInfomanNode(final Node node, Device.DeviceType deviceType) {
        if (node instanceof DatasyncTaskNode) {
            return false;
        }
        EFMServerNavigationItem efmServerNavigation = node.getLookup().lookup(EFMServerNavigationItem.class);
        if (efmServerNavigation != null) {
            final EFMServer efmServer = efmServerNavigation.getServerInstance();
            if (efmServer == null || efmServer.getIDMCredentials() == null) {
                return false;
            }
        }
        RemoteNavigationItem navigationItem = node.getLookup().lookup(RemoteNavigationItem.class);
        if (navigationItem != null) {
            final RemoteNavigationItem.Type type = navigationItem.getType();
            // A null type passes, so untyped remote items are allowed.
            if (type != null && type != RemoteNavigationItem.Type.INSTALLED_DEVICES && type != RemoteNavigationItem.Type.NOT_INSTALLED_DEVICES) {
                return false;
            }
        }
        RemoteDevice remoteInfoman = node.getLookup().lookup(RemoteDevice.class);
        if (remoteInfoman != null) {
            Device.DeviceType devType = remoteInfoman.getDeviceType();
            // A device without a type counts as INFOMAN, e.g. a request for INFOMAN accepts it
            // while a request for another concrete type rejects it.
            if (devType == null) {
                devType = Device.DeviceType.INFOMAN;
            }
            // ANY and UNKNOWN skip the comparison and accept every device.
            if (!deviceType.equals(Device.DeviceType.ANY) && !deviceType.equals(Device.DeviceType.UNKNOWN)) {
                if (!deviceType.equals(devType)) {
                    return false;
                }
            }
        }
        return true;
    }

    public void init() {
        final ServersRootNavigationItem root = new ServersRootNavigationItem();
        // The root is added before the stored data is read, so it is in the tree even when nothing
        // is stored or load throws.
        navigationItemManager.addTopLevel(root);
        Preferences preferences = NbPreferences.forModule(RemoteNavigationManagerImpl.class);
        byte[] in = preferences.getByteArray(PREF_CONFIGURED_SERVERS_KEY, null);
        // Nothing stored yet: the root stays without children.
        if (in == null) {
            return;
        }
        // Copied because load returns the servers field itself.
        List<NavigationItem> serverItems = new ArrayList(load(in));
        for (NavigationItem item : serverItems) {
            root.addChild(item);
        }
    }

    // Expects bytes written by the store(List) overload; a read failure or an object that is not a
    // List is rethrown as IllegalArgumentException. The cache is cleared before reading, so after
    // such a failure it is empty.
    protected List<NavigationItem> load(final byte[] in) {
        ByteArrayInputStream byteIn = new ByteArrayInputStream(in);
        List<EFMServerData> serverData = null;
        try {
            servers.clear();
            ObjectInputStream objIn = new ObjectInputStream(byteIn);
            serverData = (List<EFMServerData>)objIn.readObject();
        } catch (Exception ex) {
            throw new IllegalArgumentException(ex);
        }
        for (EFMServerData data : serverData) {
            EFMServerNavigationItem item = new EFMServerNavigationItem(data);
            servers.add(item);
        }
        return servers;
    }

    @Override
    public void store() {
        // The cache is rebuilt from the tree below, so servers removed from the tree drop out of
        // it.
        servers.clear();

        List<EFMServerData> data = new ArrayList<EFMServerData>();
        final List<NavigationItem> topLevel = navigationItemManager.getTopLevelNavigationItems();
        List<NavigationItem> remoteItems = new ArrayList<NavigationItem>();
        // If several top-level items are RemoteNavigationItem, only the children of the last one
        // are stored.
        for (final NavigationItem item : topLevel) {
            if (item instanceof RemoteNavigationItem) {
                remoteItems = ((RemoteNavigationItem) item).getChildren();
            }
        }
        for (NavigationItem item : remoteItems) {
            if (item instanceof EFMServerNavigationItem) {
                try {
                    EFMServerNavigationItem serverItem = (EFMServerNavigationItem)item;
                    EFMServerData sd = serverItem.getServerData();
                    // An item whose data cannot be cloned is left out of both the stored list and
                    // the cache, with only a printed stack trace.
                    data.add((EFMServerData)sd.clone());
                    servers.add(serverItem);
                } catch (CloneNotSupportedException ex) {
                    Exceptions.printStackTrace(ex);
                }
            }
        }
        ByteArrayOutputStream out = store(data);
        Preferences preferences = NbPreferences.forModule(RemoteNavigationManagerImpl.class);
        // Overwrites the previous list; an empty tree stores an empty list, which init then loads
        // as no servers.
        preferences.putByteArray(PREF_CONFIGURED_SERVERS_KEY, out.toByteArray());
    }

    // Serializes the whole list in one writeObject call, the format load reads back; an
    // IOException becomes IllegalArgumentException.
    protected ByteArrayOutputStream store(final List<EFMServerData> serverData) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ObjectOutputStream objOut = new ObjectOutputStream(out);
            objOut.writeObject(serverData);
        } catch (IOException ex) {
            throw new IllegalArgumentException(ex);
        }
        return out;
    }

    // The unmodifiable view is live, so it reflects later load and store calls.
    public List<NavigationItem> getServerItems() {
        if (servers == null) {
            return Collections.EMPTY_LIST;
        }
        return Collections.unmodifiableList(servers);
    }

}

/*
 * Builds a server's resources branch from one sorted map of device type to resource type to
 * resources, filled in two passes through the add and metainfo helpers. First the server's update
 * adapter is asked, device type by device type. Then every extension found in the default Lookup
 * merges its own map in under the same keys. TreeUtil turns the map into items, and if that yields
 * no item, orEmpty puts an empty placeholder where the server item still shows a resources branch.
 */
package de.seldelia.idm.remote.server.api.impl;

import de.seldelia.domain.values.datasync.DatasyncMetainfoValue;
import de.seldelia.domain.values.datasync.DatasyncResourceValue;
import de.seldelia.domain.values.infoman.MetaInfoKey;
import de.seldelia.idm.core.gui.navigation.api.Capability;
import de.seldelia.idm.core.gui.navigation.api.Device.DeviceType;
import de.seldelia.idm.core.gui.navigation.api.NavigationItem;
import de.seldelia.idm.core.gui.navigation.api.RemoteNavigationItem;
import de.seldelia.idm.remote.server.api.EFMServer;
import de.seldelia.idm.remote.server.api.RemoteUpdateAdapter;
import de.seldelia.idm.remote.server.api.ResourceServerFeatureExtension;
import de.seldelia.idm.remote.server.api.ServerFeatureProvider;
import de.seldelia.idm.remote.server.navigation.EFMServerNavigationItem;
import de.seldelia.idm.remote.server.util.TreeUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.netbeans.api.progress.ProgressHandle;
import org.openide.util.Lookup;
import org.openide.util.NbBundle;
import org.openide.util.lookup.ServiceProvider;

/**
 * The implementation of {@link ServerFeatureProvider} for the datasync resources of a server: a
 * folder per device type, in it a folder per resource type (the resource type meta info without
 * the device type in front, e.g. "Software" of "INFOMAN_EFMSoftware", else the type meta info,
 * e.g. "INFOMAN_CONFIG"). The parts of the registered {@link ResourceServerFeatureExtension}s are
 * added.
 */
@ServiceProvider(service = ServerFeatureProvider.class)
public class ResourcesServerFeatureProvider implements ServerFeatureProvider {

    /**
     * {@inheritDoc }
     */
    @Override
    public NavigationItem createItemForServerTree(ProgressHandle progressHandle, EFMServerNavigationItem serverItem) throws Exception {
        if (progressHandle != null) {
            progressHandle.setDisplayName(NbBundle.getMessage(ResourcesServerFeatureProvider.class, "ResourcesServerFeatureProvider.fetchingResources")); // NOI18N
        }
        EFMServer server = serverItem.getServerInstance();
        RemoteUpdateAdapter adapter = server.getRemoteUpdateAdapter();
        // The TreeMaps keep device type folders and resource type folders in natural String order,
        // whatever order the server or the extensions deliver them in.
        Map<String, Map<String, Collection<DatasyncResourceValue>>> tree = new TreeMap<>();
        for (DeviceType deviceType : DeviceType.values()) {
            // ANY and UNKNOWN are skipped, so the server is queried once per remaining device
            // type, and those two get no folder from this pass.
            if (deviceType != DeviceType.ANY && deviceType != DeviceType.UNKNOWN) {
                for (DatasyncResourceValue resource : adapter.getAvailableResources(deviceType, null)) {
                    // Strips the device type name from the front of the resource type. For a
                    // device type "X", "XFirmware" becomes "Firmware" and a value not starting
                    // with "X" stays as it is. "X" alone becomes the empty string, and a missing
                    // resource type stays null.
                    String resourceType = StringUtils.removeStart(metainfo(resource, MetaInfoKey.RESOURCE_TYPE), deviceType.toString());
                    // Only a null resource type falls back to the TYPE meta info, and to the empty
                    // string if that is missing too, so this pass never uses a null folder key.
                    add(tree, deviceType.toString(), ObjectUtils.defaultIfNull(resourceType, StringUtils.defaultString(metainfo(resource, MetaInfoKey.TYPE))), resource);
                }
            }
        }
        for (ResourceServerFeatureExtension extension : Lookup.getDefault().lookupAll(ResourceServerFeatureExtension.class)) {
            for (Map.Entry<String, Map<String, Collection<DatasyncResourceValue>>> deviceType : extension.createServerNavigationTreeMap(server).entrySet()) {
                for (Map.Entry<String, Collection<DatasyncResourceValue>> resourceType : deviceType.getValue().entrySet()) {
                    for (DatasyncResourceValue resource : resourceType.getValue()) {
                        // An extension resource whose device and resource type keys the server
                        // pass already filled lands in that same folder, after the server's
                        // resources.
                        add(tree, deviceType.getKey(), resourceType.getKey(), resource);
                    }
                }
            }
        }
        return TasksServerFeatureProvider.orEmpty(TreeUtil.createResourceNavigation(tree), serverItem,
                NbBundle.getMessage(TreeUtil.class, "TreeUtil.resources.name"), getRemoteNavigationItemType());
    }

    private static void add(Map<String, Map<String, Collection<DatasyncResourceValue>>> tree, String deviceType, String resourceType,
            DatasyncResourceValue resource) {
        // Creates the device folder and the resource list on first use. Resources within one
        // folder keep their insertion order, and duplicates are kept.
        tree.computeIfAbsent(deviceType, type -> new TreeMap<>()).computeIfAbsent(resourceType, type -> new ArrayList<>()).add(resource);
    }

    private static String metainfo(DatasyncResourceValue resource, MetaInfoKey key) {
        if (resource.getMetainfos() != null) {
            for (DatasyncMetainfoValue info : resource.getMetainfos()) {
                // The first meta info whose key equals the key's name wins. A null meta info list
                // gives null.
                if (key.toString().equals(info.getKey())) {
                    return info.getValue();
                }
            }
        }
        return null;
    }

    /**
     * {@inheritDoc }
     */
    @Override
    public RemoteNavigationItem.Type getRemoteNavigationItemType() {
        return RemoteNavigationItem.Type.RESOURCES;
    }

    /**
     * {@inheritDoc }
     */
    @Override
    public boolean isCapabilityFullfilled(Collection<Capability> capabilities) {
        return capabilities != null && capabilities.contains(Capability.RESOURCE_OVERVIEW);
    }
}

package de.seldelia.idm.remote.server.api;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.openide.util.Lookup;
import org.openide.util.lookup.ServiceProvider;

/**
 * Manager for server adapters for EFM
 */
@ServiceProvider(service = EFMServerManager.class)
public class EFMServerManager {

    public static final String AUTO_VERSION = "Auto";

    /**
     * Returns an unordered map with all server adapters as (name, factory) pairs.
     *
     * @return server factories
     */
    public Map<String, EFMServerFactory> getAvailableServerAdapters() {
        // Factories with the same name overwrite each other, and the last one found wins. HashMap
        // gives no defined order.
        Map<String, EFMServerFactory> serverFactories = new HashMap<>();
        Collection<? extends EFMServerFactory> factories = Lookup.getDefault().lookupAll(EFMServerFactory.class);
        if (factories != null) {
            for (EFMServerFactory factory : factories) {
                serverFactories.put(factory.getName(), factory);
            }
        }

        return serverFactories;
    }

    /**
     * Get all supported versions
     *
     * @param includeAuto whether to include "Auto" string as first element
     * @return supported EFM plugin versions
     */
    public List<String> getSupportedVersions(boolean includeAuto) {
        Map<String, EFMServerFactory> serverFactories = getAvailableServerAdapters();
        ArrayList<String> versions = new ArrayList<>();

        // "Auto" is added only when at least one adapter exists, and then it is always first. The
        // adapter names after it follow HashMap order, so they are neither sorted nor stable.
        if (includeAuto && !serverFactories.isEmpty()) {
            versions.add(AUTO_VERSION);
        }
        versions.addAll(serverFactories.keySet());

        return versions;
    }

    /**
     * Get all supported EFM versions. "Auto" version is the first element if any adapter is available.
     *
     * @return supported versions
     * @see #getSupportedVersions(boolean)
     */
    public List<String> getSupportedVersions() {
        return getSupportedVersions(true);
    }
}

package de.seldelia.idm.remote.server.api;

import de.seldelia.domain.values.datasync.DatasyncResourceValue;

import java.util.Collection;
import java.util.Map;

/**
 * Contract for creation of a part of the server tree navigation views map (mapping, see {@link de.seldelia.idm.remote.server.navigation.EFMServerNavigationItem}).
 * 
 * Can be used with Java annotation {@link org.openide.util.lookup.ServiceProvider}.
 * 
 */
public interface ResourceServerFeatureExtension {

    /**
     * Template method for creating dynamically the navigation views map.
     * 
     * The navigation views map for server navigation items has the following structure:
     *  A <code>Map<String, Map<String, Collection<DatasyncResourceValue>>></code>.
     *
     * @param server The server, to which the navigation tree map is related to.
     * @return A <code>Map<String, Map<String, Collection<DatasyncResourceValue>>></code> structure.
     * @throws Exception
     */
    public Map<String, Map<String, Collection<DatasyncResourceValue>>> createServerNavigationTreeMap(EFMServer server) throws Exception;
}

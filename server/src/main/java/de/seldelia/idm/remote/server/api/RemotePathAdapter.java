package de.seldelia.idm.remote.server.api;

import de.seldelia.domain.values.path.PathGraphValue;

import java.util.Collection;

/**
 * Provides path CRUD operations to the remote server.
 *
 */
public interface RemotePathAdapter {
    
    public String updateOrCreateGraph(PathGraphValue graphValue);
    
    public Collection<PathGraphValue> getGraphs();
    
    public PathGraphValue getGraph(int id);
    
}

/*
 * Forwards each path-graph call unchanged to the path web-service client of the EFMServer4_6, so
 * this adapter holds no state beyond the server reference.
 */
package de.seldelia.idm.remote.server.efm4_6.impl;

import de.seldelia.domain.values.path.PathGraphValue;
import de.seldelia.idm.remote.server.api.RemotePathAdapter;

import java.util.Collection;

/**
 * Path adapter implementation for EFM server version 4.6: the path REST service of the server.
 */
public class RemotePathAdapterImpl implements RemotePathAdapter {

    /**
     * The client is fetched from the server on every call, never cached here.
     */
    private final EFMServer4_6 server;

    public RemotePathAdapterImpl(EFMServer4_6 server) {
        this.server = server;
    }

    @Override
    public String updateOrCreateGraph(PathGraphValue graphValue) {
        return server.getPathWebServiceClient().updateOrCreateGraph(graphValue);
    }

    @Override
    public Collection<PathGraphValue> getGraphs() {
        return server.getPathWebServiceClient().getGraphs();
    }

    @Override
    public PathGraphValue getGraph(int id) {
        return server.getPathWebServiceClient().getGraph(id);
    }
}

/*
 * Forwards pick-me-up task creation to the routing web service of the given EFMServer4_6 and
 * returns the task value it answers with, adding no checks or error handling.
 */
package de.seldelia.idm.remote.server.efm4_6.impl;

import de.seldelia.domain.values.routing.PickMeUpRequestValue;
import de.seldelia.domain.values.routing.PickMeUpTaskValue;
import de.seldelia.idm.remote.server.api.RemoteRoutingAdapter;

/**
 * Routing adapter implementation for EFM server version 4.6.
 */
public class RemoteRoutingAdapterImpl implements RemoteRoutingAdapter  {

    private EFMServer4_6 server;

    public RemoteRoutingAdapterImpl(EFMServer4_6 server) {
        this.server = server;
    }

    @Override
    public PickMeUpTaskValue createPickMeUpTask(PickMeUpRequestValue value) {
        return server.getRoutingWebService().createPickMeUpTask(value);
    }
}

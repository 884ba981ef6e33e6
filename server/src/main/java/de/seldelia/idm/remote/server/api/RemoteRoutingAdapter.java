package de.seldelia.idm.remote.server.api;

import de.seldelia.domain.values.routing.PickMeUpRequestValue;
import de.seldelia.domain.values.routing.PickMeUpTaskValue;

/**
 * 
 * This is the routing adapter to perform routings on server
 * 
 * 
 */
public interface RemoteRoutingAdapter {

    /**
     * 
     * Creates a pick-me-up task on the server for the given request.
     * 
     * @param pickMeUpRequestValue
     *            value to create
     * 
     * @return the remote created instance
     */
    PickMeUpTaskValue createPickMeUpTask(PickMeUpRequestValue pickMeUpRequestValue);
}

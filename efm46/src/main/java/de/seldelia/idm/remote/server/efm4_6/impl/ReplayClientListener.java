/*
 * Receives pushed events for a server connection and passes them on. An event map is stored as
 * replay data in the map adapter. Each server time tick updates the clock of that adapter's server
 * and is counted as a ping.
 */
package de.seldelia.idm.remote.server.efm4_6.impl;

import de.seldelia.idm.remote.server.communication.api.ClientListener;
import de.seldelia.idm.remote.server.communication.api.ConnectionStatistics;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ReplayClientListener implements ClientListener {

    private static final Log log = LogFactory.getLog(ReplayClientListener.class);

    private RemoteMapAdapterImpl remoteMapAdapter;

    private ConnectionStatistics connectionStatistics;

    public ReplayClientListener(RemoteMapAdapterImpl remoteMapAdapter, ConnectionStatistics connectionStatistics) {
        this.remoteMapAdapter = remoteMapAdapter;
        this.connectionStatistics = connectionStatistics;
    }


    @Override
    public void onEvent(Map eventMap) {
        log.info("Received replay data.");
        remoteMapAdapter.setReplayData(eventMap);
    }

    @Override
    public void onServerTime(long serverTime) {
        remoteMapAdapter.getServer().updateServerTime(serverTime);
        // Statistics are optional; when they are null, only the clock is updated.
        if (connectionStatistics != null) {
            connectionStatistics.addPingEvent();
        }
    }

}

/*
 * Declares a push connection's lifecycle (starting, which may throw, then reconnecting and
 * stopping) and access to its connection statistics.
 */
package de.seldelia.idm.remote.server.push.api;

import de.seldelia.idm.remote.server.communication.api.ConnectionStatistics;

public interface PushConnection {

	public void startPushConnection() throws Exception;
	
	public void reconnectPushConnection();
	
	public void stopPushConnection();
	
	public ConnectionStatistics getConnectionStatistics();

}

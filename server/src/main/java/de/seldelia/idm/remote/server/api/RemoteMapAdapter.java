package de.seldelia.idm.remote.server.api;

import de.seldelia.client.configuration.api.Configuration;
import de.seldelia.idm.remote.server.communication.api.CommunicationConstants;
import de.seldelia.idm.remote.server.communication.api.ConnectionStatistics;
import de.seldelia.idm.remote.server.push.api.DataStorageProxy;
import de.seldelia.idm.remote.server.push.api.PushConnection;
import de.seldelia.util.date.DateUtil;

import java.io.IOException;
import java.util.Map;

import javax.security.auth.login.LoginException;

/**
 * 
 * This is the Map adapter to access server's map data
 * 
 * 
 */
public interface RemoteMapAdapter {

    /**
     * Property for the current mapType
     */
    public static final String PROP_MAP_TYPE = "RemoteMapAdapter.mapType";

    /**
     * Property for the connectionMode
     */
    public static final String PROP_CONNECTION_MODE = "RemoteMapAdapter.connectionMode";

    /**
     * 
     * Execute server URl call for given servlet path and parameters.
     * 
     * @see getServletParameters() in this interface
     * 
     * @param servlet	servlet path
     * @param param	server call parameters
     * @return	server call result string
     * @throws Exception
     */
    String executeServletCall(String servlet, Map<String, String> param) throws Exception;

    /**
     * 
     * Gets the result object from server after given call.
     * 
     * @see getServletParameters() in this interface
     * 
     * @param servelt	servlet call
     * @param param	parameters
     * @return	Object only
     * @throws Exception
     */
    Object executeServletCallObject(String servelt, Map<String, String> param) throws Exception;

    /**
     * 
     * Fetch ID of active airport
     * 
     * @param areaMode	{@link CommunicationConstants.AreaMode}
     * @return	id
     * @throws Throwable
     */
    Long getAirportId(CommunicationConstants.AreaMode areaMode) throws Throwable;

    /**
     * 
     * Remote map areas provider call
     * 
     * @param airportId	id of active airport
     * @param areaMode	{@link CommunicationConstants.AreaMode}
     * @param selected	whether area is selected
     * @return all available areas on server
     * @throws LoginException
     */
    Map<Integer, Map<String, Object>> getAreas(Long airportId, CommunicationConstants.AreaMode areaMode, boolean selected) throws IOException, LoginException;

    /**
     * 
     * get Client Date Util
     * 
     * @return	Date util on client
     */
    DateUtil getClientDateUtil();

    /**
     * 
     * get Socket Server Connection owned by this Map Adapter
     * 
     * @see PushConnection
     * 
     * @param dataStorageProvider	data storage provider proxy
     * @return	current server connection
     */
    PushConnection getPushConnection(DataStorageProxy dataStorageProvider);

    /**
     * 
     * get Map of RePlay data sent by server response
     * 
     * @param startTime	start of replay
     * @param endTime	end of replay
     * @param connectionStatistics	connection statistics
     * @return	map with replay data
     * @throws Exception
     */
    Map getReplayData(long startTime, long endTime, ConnectionStatistics connectionStatistics) throws Exception;

    /**
     * 
     * Fetch Tfm request parameters always sent along with HTTP call
     * 
     * @param configurationProvider	configuration provider for server
     * @param dateUtil	to use
     * @param url	server connection url
     * @param locale	active
     * @param pw	password
     * @return	tfm parameters
     */
    Map<String, String> getServletParameters(Configuration configurationProvider, DateUtil dateUtil, String url, String locale, char[] pw);

    /**
     * 
     * Local stored map associating XML Schema Sources by the map node
     * 
     * @return	map of source XML schema
     */
    Map<String, Map<String, String>> getXMLSchemasMap();

    
    /**
     * 
     * Remotely update areas on server
     * 
     * @param newAreas	new areas to update
     * @param airportId	id of airport
     * @throws IOException
     * @throws LoginException
     */
    void setAreas(Map<String, Map<String, Object>> newAreas, Long airportId) throws IOException, LoginException;
}

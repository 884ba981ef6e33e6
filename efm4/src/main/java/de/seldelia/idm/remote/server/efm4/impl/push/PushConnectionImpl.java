package de.seldelia.idm.remote.server.efm4.impl.push;

import de.seldelia.client.configuration.api.Configuration;
import de.seldelia.client.configuration.api.ConfigurationChangedListener;
import de.seldelia.client.configuration.api.ConfigurationParameters;
import de.seldelia.client.configuration.api.ConfigurationProvider;
import de.seldelia.client.configuration.api.parameter.Parameter;
import de.seldelia.idm.core.gui.navigation.api.Credentials;
import de.seldelia.idm.remote.server.api.EFMServer;
import de.seldelia.idm.remote.server.communication.api.ClientListener;
import de.seldelia.idm.remote.server.communication.api.CommunicationConstants;
import de.seldelia.idm.remote.server.communication.api.ConnectionStatistics;
import de.seldelia.idm.remote.server.communication.api.ServletConnection;
import de.seldelia.idm.remote.server.efm4.impl.RemoteMapAdapterImpl;
import de.seldelia.idm.remote.server.push.api.DataPreparationUtil;
import de.seldelia.idm.remote.server.push.api.DataStorage;
import de.seldelia.idm.remote.server.push.api.DataStorageProxy;
import de.seldelia.idm.remote.server.push.api.PushConnection;
import de.seldelia.util.concurrent.ExtConcurrentHashMap;
import de.seldelia.util.events.NotifyEvent;
import de.seldelia.util.unit.MapClientStampUtil;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.IOUtils;

/**
 * Implementation of the FoMa Quick Push connection
 */
public class PushConnectionImpl implements PushConnection, ClientListener, ConfigurationChangedListener, Observer {
	
	private static final Logger log = Logger.getLogger(PushConnectionImpl.class.getName());

	/**
	 * Waitetime for reconnecting after error
	 */
	private static final long RECONNECT_ERROR_WAITTIME = 120000; // in msecs
	
	/** Minimum time since the last successful connect for a normal reconnect */
	private static final long RECONNECT_MINIMUM_LAST_CONNECT = 1000 * 10; // in msecs
	
	/** Number of short reconnects before the long wait time is used */
	private static final int RECONNECT_MAXIMUM = 5;

	// **************************************************************************************************
	//
	// Private attributes
	//
	// **************************************************************************************************	
	private Map<String, String> servletParameters = null;
	
	private ConnectionStatistics connectionStatistics = null;
	
	private ServletConnection servletConnection = null;
	private ObjectInputStream objectInputStream = null;
	private ConnectionReader connectionReader = null;
	private ClientConnectionWatchdog watchdog = null;
	
	// reconnect stuff
	private volatile boolean reconnecting = false;
	private volatile boolean started = false;
	private long lastSuccessfulConnect = 0;
	private int reconnectTries = 0;
	// Time between to reconnects
	private long reconnectWaitTime = 1000;
	// Reconnect tries during ONE long time period
	private int reconnectLongTimePeriodeTries = 0;
	
	// the last known configuration
	private Configuration configuration = null;
	
	// *********************************************************************************************
	//
	// Injected attributes
	//
	// **********************************************************************************************
	private final RemoteMapAdapterImpl mapAdapter;
	private final DataStorageProxy dataStorageProxy;
	private final EFMServer server;
	
	public PushConnectionImpl(RemoteMapAdapterImpl mapAdapter, DataStorageProxy dataStorage) {
		this.mapAdapter = mapAdapter;
		this.dataStorageProxy = dataStorage;
		this.server = dataStorage.getServer();
		
		connectionStatistics = new ConnectionStatistics();
		
		ConfigurationProvider cp = server.getConfigurationProvider();
		configuration = cp.getActiveConfiguration();
	}

	/**
	 * Internal stop method
	 */
	private void _stopPushConnection() {
		if (connectionReader != null) {
			connectionReader.disconnect();
			connectionReader = null;
		}
		
		if (servletConnection != null) {
			servletConnection.close();
			servletConnection = null;
		}
	}

	/**
	 * Configuration was changed
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void configurationChanged(Configuration oldConfig, Configuration newConfig) {
		this.configuration = newConfig;
	}
	
	/**
	 * Create a new connection reader to read data from server
	 * 
	 * @param objectInputStream Stream to read objects from server
	 * @param clientListener Listener to observe the read progress
	 */
	private void createConnectionReader(ObjectInputStream objectInputStream, ClientListener clientListener) {
		if (connectionReader != null) {
			connectionReader.disconnect();
			connectionReader = null;
		}
		
		/** Create it only once */
		if (watchdog == null) {
			watchdog = new ClientConnectionWatchdog(this);		
			// register for connection status informations
			dataStorageProxy.getDataStorage().addPropertyChangeListener(watchdog);

			watchdog.start();
		}

		connectionReader = new ConnectionReader(this, objectInputStream, watchdog);
		if (clientListener != null) {
			connectionReader.addClientListener(clientListener);
		}
		connectionReader.start();
		
		lastSuccessfulConnect = System.currentTimeMillis();
	}
	
	public ConnectionStatistics getConnectionStatistics() {
		return connectionStatistics;
	}
	
	protected long getLastSuccessfulConnectionTimestamp() {
		return lastSuccessfulConnect;
	}

	/**
	 * Generates the topic selector string with the data types
	 * the consumers of the data storage are interested in.
	 *  
	 * @return Topic selector string
	 */
	private String getTopicSelectors() {
		
		String method = "getTopicSelectors(): ";
		
		// check topic selector settings
		String topicSelectors = "";
		
		Set<DataStorage.ConsumerInterest> interests = dataStorageProxy.getConsumersInterests();
		
		boolean topicSelectorUnits = interests.contains(DataStorage.ConsumerInterest.UNITS);
		boolean topicSelectorNotifies = interests.contains(DataStorage.ConsumerInterest.NOTIFIES);
		boolean topicSelectorUseEvents = interests.contains(DataStorage.ConsumerInterest.OPERATORS);
		boolean topicSelectorUnitsMessages = interests.contains(DataStorage.ConsumerInterest.UNITS_ADDITIONAL_DATA);
		
		if (!topicSelectorUnits && (topicSelectorNotifies || topicSelectorUseEvents || topicSelectorUnitsMessages)) {
			log.info("DataType units not selected but notifies, operators or unit messages are selected, also select units otherwise "+
					"this won't make any sense.");
			topicSelectorUnits = true;
		}
		
		if (topicSelectorUnits) {
			log.log(Level.FINE, "{0}Adding observable topic selector: units", method);
			topicSelectors = "units";
		}
		if (topicSelectorNotifies) {
			log.log(Level.FINE, "{0}Adding observable topic selector: notify_messages", method);
			if (topicSelectors.length() == 0) {
				topicSelectors = "notify_messages";
			}
			else {
				topicSelectors += ",notify_messages";
			}
		}
		if (topicSelectorUseEvents) {
			log.log(Level.FINE, "{0}Adding observable topic selector: use_messages", method);
			if (topicSelectors.length() == 0) {
				topicSelectors = "use_messages";
			}
			else {
				topicSelectors += ",use_messages";
			}
		}
		if (topicSelectorUnitsMessages) {
			log.log(Level.FINE, "{0}Adding observable topic selector: infoman_messages", method);
			if (topicSelectors.length() == 0) {
				topicSelectors = "infoman_messages";
			}
			else {
				topicSelectors += ",infoman_messages";
			}
		}
		boolean topicSelectorErrorMessages = interests.contains(DataStorage.ConsumerInterest.SERVER_ERROR_MESSAGES);
		if (topicSelectorErrorMessages) {
			log.log(Level.FINE, "{0}Adding observable topic selector: server_errors", method);
			if (topicSelectors.length() == 0) {
				topicSelectors = "server_errors";
			}
			else {
				topicSelectors += ",server_errors";
			}
		}
		boolean topicSelectorStands = interests.contains(DataStorage.ConsumerInterest.STANDS);
		if (topicSelectorStands) {
			log.log(Level.FINE, "{0}Adding observable topic selector: stands", method);
			if (topicSelectors.length() == 0) {
				topicSelectors = "stands";
			}
			else {
				topicSelectors += ",stands";
			}
		}
		if (topicSelectors.trim().length() == 0) {
			log.log(Level.WARNING, "{0}No observable topic selectors configured! You won''t receive any information!", method);
		}
		
		log.log(Level.INFO, "{0}Built topic selector: {1}", new Object[] { method, topicSelectors });
		return topicSelectors;
	}

	
	/**
	 * Initializes a complete new connection
	 * 
	 * @param servletParameters Map with all needed connection parameters
	 * @throws Exception
	 */
	private void initConnection(Map<String, String> servletParameters) throws Exception {
		final String method = "initConnection(): ";
		// prevent filling heap with non-closed connections!
		if (connectionReader != null) {
			connectionReader.disconnect();
		}
		if (servletConnection != null) {
			servletConnection.close();
		}
		
		URL serverURL = new URL(server.getURL());
		String protocol = serverURL.getProtocol();
		int port = serverURL.getPort();
		if ("https".equals(protocol) && 
				(port == CommunicationConstants.DEFAULT_HTTP_CONNECTION_PORT || port == CommunicationConstants.ALTERNATIVE_HTTP_CONNECTION_PORT)) {
			log.log(Level.WARNING, "{0}https (SSL) and port {1} are uncommon ! Mistake in properties ?", new Object[] { method, port });
		}
		
		String servletPath = "datain/observableClient";
		
		URL url = new URL(serverURL.getProtocol(), serverURL.getHost(), serverURL.getPort(), "/" + servletPath);
		servletConnection = new ServletConnection(url);
		servletConnection.connect();
		
		log.log(Level.INFO, "{0}setup ObjectInputStream with parameters for client side filter", method);
		objectInputStream = servletConnection.getObjectInputStream(servletParameters);
		// create reader
		createConnectionReader(objectInputStream, this);
	}

	/** 
	 * Callback from ConnectionReader
	 * 
	 * @param eventMap Event map received from server
	 */
	@Override
	@SuppressWarnings({ "unchecked" })
	public void onEvent(Map eventMap) {
		// Event from observable
		String method = "onEvent(): ";
		String dataType = (String) eventMap.get("DataType");
		if (dataType.equals("units")) {
			// information for ALL units
			log.log(Level.FINE, "{0}information for ALL units received", method);
			updateAllUnitsData(eventMap);
		} else if (dataType.equals("SingleUnitEvent")) {	
			log.log(Level.FINE, "{0}information for single unit received", method);
			updateSingleUnitEvent(eventMap);
		} else if (dataType.equals("unit")) {	
			log.log(Level.FINE, "{0}bulk information for single unit received (mini-bulk)", method);
			updateSingleUnitBulkEvent(eventMap);
		} else if (dataType.equals("data_type_stands")) {
			log.log(Level.FINE, "{0}information for all stands received", method);
			updateAllStandsData(eventMap);
		} else if (dataType.equals("data_type_SingleStandEvent")) {
			log.log(Level.FINE, "{0}Incoming single stand event", method);
			updateSingleStandData(eventMap);
		} else if (dataType.equals("data_type_SinglGSEAllocationEventUPDATE")) {
			log.log(Level.FINE, "{0}Incoming single GSE update event", method);
			updateSingleStandData(eventMap);
		} else if (dataType.equals("data_type_SinglGSEAllocationEventDELETE")) {
			log.log(Level.FINE, "{0}Incoming single GSE delete event", method);
			updateSingleStandData(eventMap);
		} else if (dataType.equals("data_type_SinglStaffAllocationEventUPDATE")) {
			log.log(Level.FINE, "{0}Incoming single staff update event", method);
			updateSingleStandData(eventMap);
		} else if (dataType.equals("data_type_SinglStaffAllocationEventDELETE")) {
			log.log(Level.FINE, "{0}Incoming single staff delete event", method);
			updateSingleStandData(eventMap);
		} else if (dataType.equals("data_type_server_errors")) {
			log.log(Level.FINE, "{0}Incoming general error event", method);
			updateGeneralErrors(eventMap);
		} else if (dataType.equals("data_type_server_messages")) {
			log.log(Level.FINE, "{0}Incoming server message", method);
			updateServerMessages(eventMap);
		} else {
			log.log(Level.WARNING, "{0}received unknown data type: ''{1}'' !", new Object[] { method, dataType });
		}
	}
	
	/** Callback on server time */
	@Override
	public void onServerTime(long serverTime) {
		server.updateServerTime(serverTime);
		connectionStatistics.addPingEvent();
	}
	
	/**
	 * Reconnect procedure<br>
	 * <br>
	 * This reconnect procedure works carefully to not reconnect too
	 * often.
	 * 
	 */
	public void reconnectPushConnection() {
		String method = "reconnectPushConnection(): ";
		if (reconnecting) {
			// Only ONCE !
			log.log(Level.INFO, "{0}reconnect is already running, break.", method);
			return;
		}
		
		reconnecting = true;
		
		///////////////////////////
		// Stop it ...
		///////////////////////////
		_stopPushConnection();
		
		if (!started) {
			// If connection stopped because of reconnection not being possible, then don't reconnect
			// anymore for now
			reconnecting = false;
			dataStorageProxy.setConnectionStatus(CommunicationConstants.ConnectionStatus.NOT_CONNECTED);
			log.log(Level.INFO, "{0}Connection was stopped, stop trying to reconnect!", method);
			return;
		}
		
		dataStorageProxy.setConnectionStatus(CommunicationConstants.ConnectionStatus.WAITING_FOR_RECONNECT);
		
		long now = System.currentTimeMillis();
		/** Normal reconnect. We use this after a while ... it looks like something was interrupting our connection */
		// 1st: Check if some time since last reconnect has passed
		if (now - lastSuccessfulConnect > PushConnectionImpl.RECONNECT_MINIMUM_LAST_CONNECT) {
			log.log(Level.INFO, "{0}Normal reconnect: Last successful reconnect was {1}s ago.", new Object[] { method, ((now - lastSuccessfulConnect) / 1000) });
			// 2nd: If yes, then we may try to reconnect with minimum wait time
			if (reconnectTries > 1) {
				// Only of a reconnect was before
				reconnectWaitTime = 1000;
			}
			reconnectTries = 0;
		}
		else {
			/** Critical reconnect. The last successful connect was only a short time ago */
			// 1st: Check the last successful connect
			if (lastSuccessfulConnect == 0) {
				log.log(Level.WARNING, "{0}Critical reconnect: Never ever had a successful connection!!! {1} " +
						"reconnect(s) till a long time period for the next reconnect!",
						new Object[] { method, (RECONNECT_MAXIMUM - reconnectTries) });
			}
			else if (RECONNECT_MAXIMUM - reconnectTries > 0) {
				log.log(Level.WARNING, "{0}Critical reconnect: Last successful connect was {1}s ago! {2} " +
						"reconnect(s) till a long time period for the next reconnect!",
						new Object[] { method, ((now - lastSuccessfulConnect) / 1000), (RECONNECT_MAXIMUM - reconnectTries) });
			}
			// 2nd: Wait one second longer with every try for next reconnect ...
			reconnectWaitTime = (reconnectTries + 1) * 1000;
		}
		
		if (reconnectTries != 0 || reconnectWaitTime != 1000) {
			// RECONNECT_FAILED shows / logs only restart tries, not the first one
			dataStorageProxy.setConnectionStatus(CommunicationConstants.ConnectionStatus.RECONNECT_FAILED);
		}
		
		reconnectTries++;
		
		if (RECONNECT_MAXIMUM - reconnectTries <= 0) {
			// Only if previous reconnects was short time
			log.log(Level.WARNING, "{0}Could not get a connection after {1} reconnects. Set reconnect " +
					"wait time to {2}!",
					new Object[] { method, (RECONNECT_MAXIMUM + reconnectLongTimePeriodeTries), (120L) });
			reconnectLongTimePeriodeTries++;
			reconnectWaitTime = RECONNECT_ERROR_WAITTIME;
		}
		else {
			reconnectLongTimePeriodeTries = 0;
		}
		
		// Wait
		log.log(Level.INFO, "{0}trying to reconnect in {1}s ...", new Object[] { method, (reconnectWaitTime / 1000) });
		/** RESTART OBSERVATION */
		try {
			try {
				Thread.sleep(reconnectWaitTime);
				
				if (reconnectWaitTime < 60000) {
					reconnectWaitTime = reconnectWaitTime + 1000;
				}
			} catch (InterruptedException ie) {
			}
			
			dataStorageProxy.setConnectionStatus(CommunicationConstants.ConnectionStatus.RECONNECTING);
			
			Credentials credentials = this.server.getIDMCredentials();
			servletParameters = mapAdapter.getServletParameters(configuration,
					server.getRemoteMapAdapter().getClientDateUtil(), getTopicSelectors(),
					credentials.getUsername(), credentials.getPassword());
			servletParameters.put("reconnectTries", Long.toString(connectionStatistics.getServerReconnects()));
			long timestamp = System.currentTimeMillis();
			servletParameters.put("reconnectTime", Long.toString(timestamp));
			servletParameters.put("reconnectTimeHumanReadable", server.getRemoteMapAdapter().getClientDateUtil().getDateTime(timestamp));
			// ok jetzt neue connection
			if (started) {
				initConnection(servletParameters);
				
				log.log(Level.INFO, "{0}reconnect successful.", method);
				
				dataStorageProxy.setConnectionStatus(CommunicationConstants.ConnectionStatus.RECONNECTED);
				
				// reset default reconnect times
				reconnectWaitTime = 1000;
			}
			else {
				dataStorageProxy.setConnectionStatus(CommunicationConstants.ConnectionStatus.NOT_CONNECTED);
				log.log(Level.INFO, "{0}Connection was stopped, stop trying to reconnect!", method);
				return;
			}
		} catch (Exception e) {
			log.log(Level.SEVERE, method + "reconnect NOT successful! Runs into:", e);
			dataStorageProxy.setConnectionStatus(CommunicationConstants.ConnectionStatus.RECONNECT_FAILED);
		} finally {
			reconnecting = false;
			
			// check if we were able to succesfully connect and monitor connection data
			if (started && (connectionReader == null || !connectionReader.isAlive())) {
				createConnectionReader(objectInputStream, this);
			}
		}
		
		log.log(Level.INFO, "{0}ServletConnection created.", method);
	}
	
	/**
	 * Starts the push connection to server. The topics are built
	 * from the interests of the data storage consumers.
	 * 
	 * @throws Exception
	 */
	public void startPushConnection() throws Exception {
		String method = "startPushConnection(): ";
		// OK, running connection must be stopped before starting a new one
		stopPushConnection();
		
		started = true;
		
		// Now we're waiting for notifies of configuration changed && active configuration changed !
		ConfigurationProvider cp = server.getConfigurationProvider();
		// After an active configuration change, configuration will be set
		cp.addConfigurationChangedListener(this);
		// PropertiesObserver on current configuration
		cp.addConfigurationObserver(this);
		
		configuration = cp.getActiveConfiguration();
		
		Credentials credentials = this.server.getIDMCredentials();
		// request the response parameter set to be used for server-side data filtering
		servletParameters = mapAdapter.getServletParameters(configuration,
				server.getRemoteMapAdapter().getClientDateUtil(), getTopicSelectors(),
				credentials.getUsername(), credentials.getPassword());
		
		initConnection(servletParameters);
		
		dataStorageProxy.setConnectionStatus(CommunicationConstants.ConnectionStatus.CONNECTED);
				
		log.log(Level.INFO, "{0}ServletConnection created.", method);
	}
	
	
	/**
	 * Stop connection and log out from server
	 */
	public void stopPushConnection() {

		started = false;

		// Remove registered connection watch dog
		if (watchdog != null) {
			dataStorageProxy.getDataStorage().removePropertyChangeListener(watchdog);
			watchdog.cancel(true);
			watchdog = null;
		}
		
		// unregister from configuration provider
		ConfigurationProvider cp = server.getConfigurationProvider();
		cp.removeConfigurationChangedListener(this);
		cp.removeConfigurationObserver(this);
		
		/** Logout from server if not already done. Remove temporary used credentials from map side */
		Credentials credentials = this.server.getIDMCredentials();
		String clientId = configuration.getValue(ConfigurationParameters.PARAM_TEMP_WWT_CLIENT_ID);
		if (servletConnection != null && credentials != null && 
				clientId != null && clientId.trim().length() != 0) {
			Map<String, String> parameters = new HashMap<String, String>();
			parameters.put("username", credentials.getUsername());
			parameters.put("password", new String(credentials.getPassword()));
			parameters.put("clientId", clientId);
			parameters.put("jaas", "true");
			parameters.put("logout", "true");
			try {
				String path = "datain/login";
				if (!path.startsWith("/")) {
					path = "/" + path;
				}
				Object response = server.getRemoteMapAdapter().executeServletCallObject(path, parameters);
				if (response == null) {
					log.warning("JAAS logout response is empty!");
				}
				else {
					String xmlResponse = response.toString().trim();
					if (xmlResponse.length() == 0) {
						log.warning("JAAS logout response is empty!");
					}
					else {
						log.log(Level.FINE, "Logout response content: {0}", xmlResponse);
						ByteArrayInputStream in = null;
						try {
							in = new ByteArrayInputStream(xmlResponse.getBytes("utf-8"));
							HashMap responseMap = (HashMap)DataPreparationUtil.readXml(in);
							if (responseMap == null) {
								log.warning("Could not get the logout HashMap!");
							}
							else {
								log.info("Received a new logout response.");
								if (responseMap.isEmpty()) {
									log.warning("Logout Response (HashMap) does not contain any data.");
								}
								else if (responseMap.containsKey("LogoutSuccessful")) {
									boolean logoutSuccess = (Boolean)responseMap.get("LogoutSuccessful");
									if (logoutSuccess) {
										log.info("Successfully logged out map client from server.");
									}
									else {
										log.warning("Logging out map client from server failed.");
									}
								}
							}
						} catch (Exception ex) {
							log.log(Level.WARNING, "Could not deserialize logout response", ex);
						}
						finally {
							IOUtils.closeQuietly(in);
						}
					}
				}
			}
			catch(Exception ex) {
				log.log(Level.WARNING, "Logout for map runs into", ex);
			}
		} 
		
		// And now stop all
		_stopPushConnection();
		
		dataStorageProxy.setConnectionStatus(CommunicationConstants.ConnectionStatus.NOT_CONNECTED);
		
		lastSuccessfulConnect = 0;
		servletParameters = null;
		connectionStatistics.reset();
		
		server.resetServerTime();
	}
	
	/**
	 * Called when a parameter of the observed configuration changed
	 */
    @Override
    public void update(Observable o, Object arg) {
    	if (arg != null && arg instanceof Parameter) {
    		// Here we get configuration values
			Parameter param = (Parameter)arg;
			if (param.equals(ConfigurationParameters.PARAM_UNIT_LOCAL_KEEPALIVE_TIMEOUT)) {
				long keepaliveTimeout = configuration.getValue(ConfigurationParameters.PARAM_UNIT_LOCAL_KEEPALIVE_TIMEOUT);
				long tmpKeepaliveTimeout;
				if (keepaliveTimeout > 0) {
					if (log.isLoggable(Level.INFO)) {
						log.log(Level.INFO, "Custom keepalive timeout found of {0} minutes found", keepaliveTimeout);
					}
					// custom timeout
					tmpKeepaliveTimeout = keepaliveTimeout * 60 * 1000;
				}
				else {
					if (log.isLoggable(Level.INFO)) {
						log.info("No custom keepalive timeout found, use server-side definition");
					}
					// server timeout
					tmpKeepaliveTimeout = configuration.getValue(ConfigurationParameters.PARAM_TEMP_SERVER_INFOMAN_KEEPALIVE_TIMEOUT);
				}
				
				// and set it
				configuration.setValue(ConfigurationParameters.PARAM_TEMP_KEEPALIVE_TIMEOUT, tmpKeepaliveTimeout);
			}
    	}
    }
	
    	
	/**
	 * Update with a new stand mini bulk containing the current data of all stands
	 * 
	 * @param allStandEventsMap bulk data map with all stands
	 */
	@SuppressWarnings({ "unchecked" })
	private synchronized void updateAllStandsData(Map<String, Map<String, Object>> allStandEventsMap) {
		String method = "updateAllStandsData(): ";
		
		updateServerConfiguration(allStandEventsMap);
		
		/** Data storage with all stands which was received */
		ExtConcurrentHashMap<String, Map<String, Object>> receivedStandsData;
		
		/** Get the map with the complete data */
		Object tmpAllStandsData = allStandEventsMap.get("ALL_STANDS"); 
		if (tmpAllStandsData != null && tmpAllStandsData instanceof Map) {
			receivedStandsData = new ExtConcurrentHashMap<String, Map<String, Object>>((Map<String, Map<String, Object>>)tmpAllStandsData);
		}
		else {
			receivedStandsData = new ExtConcurrentHashMap<String, Map<String, Object>>();
		}
		
		if (receivedStandsData.isEmpty()) {
			log.log(Level.WARNING, "{0}received empty stands list from server.", method);
		}
		else if (log.isLoggable(Level.FINE)) {
			log.log(Level.FINE, "{0}received a new complete stands list from observer. (size {1})", new Object[] { method, receivedStandsData.size() });
		}

		List<Map<String, Object>> dataList = new ArrayList<Map<String, Object>>();
		Iterator<String> ite = receivedStandsData.keySet().iterator();
		while (ite.hasNext()) {
			String standId = ite.next();
			Map<String, Object> standData = receivedStandsData.get(standId);
			dataList.add(standData);
		}
		
		dataStorageProxy.setData(DataStorage.DataType.STAND, dataList);
				
		this.connectionStatistics.addAllStandsEvent();
	}
    
	
	/**
	 * Update with new unit complete bulk data
	 * 
	 * @param allUnitEventsMap bulk data map with all units
	 */
	@SuppressWarnings({ "unchecked" })
	private synchronized void updateAllUnitsData(Map allUnitEventsMap) {
		String method = "updateAllUnitsData(): ";
		
		updateServerConfiguration(allUnitEventsMap);
		
		Map<String, Map<String, String>> requestedSchemas = mapAdapter.getXMLSchemasMap();
		
		Iterator<String> schemasIte = requestedSchemas.keySet().iterator();
		while (schemasIte.hasNext()) {
			String xml = null;
			String schema = schemasIte.next();
			if (allUnitEventsMap.containsKey(schema)) {
				xml = (String)allUnitEventsMap.get(schema);
			}
			if (xml != null) {
				if (log.isLoggable(Level.INFO)) {
					log.log(Level.INFO, "{0}Got xml schema ''{1}''", new Object[] { method, schema });
				}
				// process xml data
				if (schema.equals("http://seldelia.de/xml/fleet-management/statemodel-1.0")) {
					// state models
					dataStorageProxy.updateStatusModels(xml);
				}
				else if (schema.equals("http://seldelia.de/xml/fleet-management/statemodel-layer-mapping-1.0")) {
					// mapping of states to SVG layers
					dataStorageProxy.updateStatusModelSVGMapping(xml);
				}
				else if (schema.equals("http://seldelia.de/xml/fleet-management/measurement-1.0")) {
					// measurements
					dataStorageProxy.updateMeasurements(xml);
				}
				else {
					log.log(Level.WARNING, "Received xml for unknown schema: {0}", schema);
				}
			}
			else {
				log.log(Level.WARNING, "{0}bulk data does not contain xml for schema ''{1}''", new Object[] { method, schema });
			}
		}
		
		/** Data storage with all units which was received */
		ExtConcurrentHashMap<Long, Map<String, Object>> receivedUnitData;
		
		/** Get the map with the complete data */
		Object tmpAllStamps = allUnitEventsMap.get("Stamps"); 
		if (tmpAllStamps != null && tmpAllStamps instanceof Map) {
			receivedUnitData = new ExtConcurrentHashMap<Long, Map<String, Object>>((Map<Long, Map<String, Object>>)tmpAllStamps);
		}
		else {
			receivedUnitData = new ExtConcurrentHashMap<Long, Map<String, Object>>();
		}
		
		
		// updates unit tree
		String unitTreeXML = (String) allUnitEventsMap.get("unitTreeXML");
		if (unitTreeXML != null) {
			Map unitTreeMap = DataPreparationUtil.createUnitTreeMapFromXml(unitTreeXML);
			if (unitTreeMap != null) {
				
				List<Map<String, Object>> unitData = dataStorageProxy.getDataStorage().getBulkData(DataStorage.DataType.UNIT);
				// Fire the tree update only if unit data is already present
				if (unitData != null && !unitData.isEmpty()) {
					dataStorageProxy.fireTreeUpdated(unitTreeMap);
				}
			}
		}
		else {
			log.log(Level.WARNING, "{0}bulk data does not contain an unit tree.", method );
		}
		
		if (log.isLoggable(Level.INFO)) {
			log.log(Level.INFO, "{0}received data for {1} units.", new Object[] { method, receivedUnitData.size() });
		}

		/** Here we'll save all units we've got by the quick push / bulk data operation */
		List<Map<String, Object>> unitDataList = new ArrayList<Map<String, Object>>();
		Iterator<Long> ite = receivedUnitData.keySet().iterator();
		while (ite.hasNext()) {
			Long unitId = ite.next();
			Map<String, Object> unitData = receivedUnitData.get(unitId);
			// Check consistency
			long stampUnitId = MapClientStampUtil.getUnitId(unitData);
			if (stampUnitId != unitId) {
				// this should not be possible atm
				log.log(Level.WARNING, "{0}Unit ID in data and the one given as the key are not the same!!! Data={1}/Key={2}. "+
						"Unit data will not be added to complete data!", new Object[] { method, stampUnitId, unitId });
			}
			else {
				TreeMap<Long, NotifyEvent> stampNotifies = DataPreparationUtil.prepareNotifyEvents(unitId, unitData);
				MapClientStampUtil.setNotifys(unitData, stampNotifies);
				ExtConcurrentHashMap<String, Object> concurrentUnitData = new ExtConcurrentHashMap<String, Object>(unitData);
				unitDataList.add(concurrentUnitData);
			}
		}
		receivedUnitData.clear();
		
		// finally fill in data
		dataStorageProxy.setData(DataStorage.DataType.UNIT, unitDataList);
		
		this.connectionStatistics.addAllUnitsEvent();
	}


	/**
	 * Update general server errors
	 * 
	 * @param eventMap Map with general error event
	 */
	@SuppressWarnings("unchecked")
	private synchronized void updateGeneralErrors(Map eventMap) {		
		dataStorageProxy.updateData(DataStorage.DataType.SERVER_ERROR_MSG, eventMap);

		this.connectionStatistics.addGeneralErrorEvent();
	}
	
	
	/**
	 * Updates server settings within a bulk data map
	 * 
	 * @param bulkDataMap
	 */
	@SuppressWarnings({ "unchecked" })
	private synchronized void updateServerConfiguration(Map bulkDataMap) {
		String method = "updateServerConfiguration(): ";
		
		// Get RTS version
		if (bulkDataMap.containsKey("RTS_Version")) {
			connectionStatistics.setServerVersion((String)bulkDataMap.get("RTS_Version"));
		}
		
		// Get Java version
		if (bulkDataMap.containsKey("Java_Version")) {
			connectionStatistics.setServerJavaVersion((String)bulkDataMap.get("Java_Version"));
		}
		
		// Server may override...
		long serversideKeepaliveTimeout;
		
		if (bulkDataMap.containsKey("ServerInfomanKeepaliveTimeout")) {
			serversideKeepaliveTimeout = (Long)bulkDataMap.get("ServerInfomanKeepaliveTimeout");
			if (log.isLoggable(Level.INFO)) {
				log.log(Level.INFO, "{0}eventMap of all units contains server-side infomanKeepaliveTimeout definition: {1}", new Object[] { method, serversideKeepaliveTimeout });
			}
		}
		else {
			log.log(Level.WARNING, "{0}eventMap of all units does not contain server-side infomanKeepaliveTimeout definition!", method);
			serversideKeepaliveTimeout = 10800000L;
		}
		
		// save server parameter
		configuration.setValue(ConfigurationParameters.PARAM_TEMP_SERVER_INFOMAN_KEEPALIVE_TIMEOUT, serversideKeepaliveTimeout);
		
		// get custom / local timeout
		long customKeepaliveTimeout = configuration.getValue(ConfigurationParameters.PARAM_UNIT_LOCAL_KEEPALIVE_TIMEOUT);
		long tmpKeepaliveTimeout;
		if (customKeepaliveTimeout > 0) {
			if (log.isLoggable(Level.INFO)) {
				log.log(Level.INFO, "{0}custom keepalive timeout found of {1} minutes found", new Object[] { method, customKeepaliveTimeout });
			}
			// custom timeout
			tmpKeepaliveTimeout = customKeepaliveTimeout * 60 * 1000;
		}
		else {
			if (log.isLoggable(Level.INFO)) {
				log.log(Level.INFO, "{0}no custom keepalive timeout found, use server-side definition", new Object[] { method });
			}
			// server timeout
			tmpKeepaliveTimeout = serversideKeepaliveTimeout;
		}
		
		// and set it
		configuration.setValue(ConfigurationParameters.PARAM_TEMP_KEEPALIVE_TIMEOUT, tmpKeepaliveTimeout);
		
		long observableNotifiesMaximumPerUnitPerDay;
		if (bulkDataMap.containsKey("ServerObservableNotifiesMaximumPerUnitPerDay")) {
			observableNotifiesMaximumPerUnitPerDay = ((Integer)bulkDataMap.get("ServerObservableNotifiesMaximumPerUnitPerDay")).intValue();
			if (log.isLoggable(Level.INFO)) {
				log.log(Level.INFO, "{0}eventMap of all units contains observable notifies maximumPerUnitPerDay definition: {1}", new Object[] { method, observableNotifiesMaximumPerUnitPerDay });
			}
		}
		else {
			log.log(Level.WARNING, "{0}eventMap of all units does not contain observable notifies maximumPerUnitPerDay definition!", method);
			observableNotifiesMaximumPerUnitPerDay = ConfigurationParameters.PARAM_TEMP_SERVER_OBSERVABLE_NOTIFIES_MAXIMUM_PER_UNIT_PER_DAY.getDefaultValue();
		}
		
		// Save data
		configuration.setValue(ConfigurationParameters.PARAM_TEMP_SERVER_OBSERVABLE_NOTIFIES_MAXIMUM_PER_UNIT_PER_DAY, observableNotifiesMaximumPerUnitPerDay);
	}
	
	
	/**
	 * Update Server messages
	 * 
	 * @param eventMap
	 */
	@SuppressWarnings("unchecked")
	private synchronized void updateServerMessages(Map eventMap) {
		String method = "updateServerMessages(): ";
		
		// sanity check
		if (!eventMap.containsKey("ServerMessage")) {
			log.log(Level.WARNING, "{0}received event type 'SERVER_MESSAGE' does not contain key ''{1}''! Break.", new Object[] { method, "ServerMessage" });
			return;
		}
		// hand the message over to the data storage
		dataStorageProxy.updateData(DataStorage.DataType.SERVER_ERROR_MSG, eventMap);
		
		this.connectionStatistics.addServerMessageEvent();
	}
	
	
	/**
	 * Updates data of a single stand event and puts it into the stand
	 * data storage.
	 * 
	 * @param eventMap Single stand data map
	 */
	@SuppressWarnings("unchecked")
	private synchronized void updateSingleStandData(Map eventMap) {
		String method = "updateSingleStandData(): ";
		
		dataStorageProxy.updateData(DataStorage.DataType.STAND, eventMap);

		this.connectionStatistics.addSingleStandEvent();
	}
	
	
	/**
	 * Update a single unit from a bulk event
	 * 
	 * @param eventMap
	 */
	private void updateSingleUnitBulkEvent(Map eventMap) {
		String method = "updateSingleUnitBulkEvent(): ";
		
		Map dataMap = (Map)eventMap.get("Stamp");
		if (dataMap != null) {
			// Mini bulk events does not have a type
			if (dataMap.get("EventType") == null) {
				dataMap.put("EventType", "unit");
			}
			updateSingleUnitEvent(dataMap);
		}
		else {
			Long unitId = null;
			Object tmp = eventMap.get("UnitId");
			if (tmp != null) {
				unitId = (Long)tmp;
			}
			log.log(Level.INFO, "{0}received single unit bulk event does not contain data! "+
					"Removing unit with unitId ''{1}'' ...", new Object[] { method, unitId });
			if (unitId != null) {
				dataStorageProxy.removeDataByIdentifier(DataStorage.DataType.UNIT, Long.toString(unitId));
			
				this.connectionStatistics.addSingleUnitEvent();
			}
			else {
				log.log(Level.WARNING, "{0}Could not remove single unit, because no unitId in stamp found!", method);
			}
		}
		
		// updates unit tree
		String unitTreeXML = (String) eventMap.get("unitTreeXML");
		if (unitTreeXML != null) {
			Map unitTreeMap = DataPreparationUtil.createUnitTreeMapFromXml(unitTreeXML);
			if (unitTreeMap != null) {
				
				List<Map<String, Object>> unitData = dataStorageProxy.getDataStorage().getBulkData(DataStorage.DataType.UNIT);
				
				// Fire the tree update only if unit data is already present
				if (unitData != null && !unitData.isEmpty()) {
					dataStorageProxy.fireTreeUpdated(unitTreeMap);
				}
			}
		}
		else {
			log.log(Level.WARNING, "{0}single unit bulk event does not contain an unit tree!", method);
		}
	}
	
	
	/**
	 * Updates data of a single unit stamp and puts it into the existing
	 * stamp data.
	 * 
	 * @param eventMap Single unit payload map
	 */
	private void updateSingleUnitEvent(Map eventMap) {		
		String method = "updateSingleUnitEvent(): ";
		String eventType = (String)eventMap.get("EventType");
		if (eventType == null) {
			// no event type attached, break
			log.log(Level.WARNING, "{0}received single event does not contain an event type!", method );
			return;
		}
		
		boolean notifyEvent = eventType.equals("data_type_notification_event");
		if (notifyEvent) {
			// add nessecary attributes to event map of notify
			eventMap = DataPreparationUtil.prepareNotifyEvent(eventMap);
			this.connectionStatistics.addInfomanAlertEvent();
		}
		
		dataStorageProxy.updateData(DataStorage.DataType.UNIT, eventMap);
		
		this.connectionStatistics.addSingleUnitEvent();
	}
}

package de.seldelia.idm.remote.server.push.api;

import de.seldelia.client.configuration.ui.util.MeasurementsHelper;
import de.seldelia.client.configuration.ui.util.StatusModelSVGMapping;
import de.seldelia.client.configuration.ui.util.StatusModels;
import de.seldelia.idm.remote.server.communication.api.CommunicationConstants;
import de.seldelia.idm.remote.server.communication.api.ConnectionStatistics;

import java.beans.PropertyChangeListener;
import java.util.List;
import java.util.Map;

/**
 * Interface for a storage instance holding data received from a push service. It allows single/multiple
 * {@link DataConsumer}s to register to notifications about new data or updates of the current data, based on their
 * {@link ConsumerInterest}. <br>
 * It also provides the connection status with the server application and details about the connection itself (see
 * {@link #getConnectionStatus()} and {@link #getConnectionStatistics()}).
 */
public interface DataStorage {

	/**
	 * Different 'interests' to which a {@link DataConsumer registrated consumer} can state, it wants to receive updates of
	 * the particular data.
	 * 
	 */
	public static enum ConsumerInterest {
		UNITS, UNITS_ADDITIONAL_DATA, OPERATORS, NOTIFIES, STANDS, SERVER_ERROR_MESSAGES,
	}

	public static enum DataType {
		UNIT("UnitId", ConsumerInterest.UNITS, ConsumerInterest.UNITS_ADDITIONAL_DATA, ConsumerInterest.OPERATORS,
				ConsumerInterest.NOTIFIES),
		STAND("fstd", ConsumerInterest.STANDS),
		SERVER_ERROR_MSG(null, ConsumerInterest.SERVER_ERROR_MESSAGES);

		private ConsumerInterest[] interests;
		private String identifier;

		private DataType(String identifier, ConsumerInterest... interests) {
			this.identifier = identifier;
			this.interests = interests;
		}

		public String getIdentifier() {
			return identifier;
		}

		public ConsumerInterest[] getInterests() {
			return interests;
		}
	}

	public static final String PROP_CONNECTION_STATUS = "DataStorageImpl.connectionStatus";

	public CommunicationConstants.ConnectionStatus getConnectionStatus();

	public void registerConsumer(DataConsumer consumer) throws Exception;

	public void deregisterConsumer(DataConsumer consumer);

	/**
	 * Re-establishes the connection to the push service.
	 */
	public void reconnect();

	public void addPropertyChangeListener(PropertyChangeListener l);

	public void removePropertyChangeListener(PropertyChangeListener l);

	/**
	 * @return measurements, returning the data directly, no copy created. <br>
	 *         Arrangement of measurements in the measurements map has form: <br>
	 * 
	 * 
	 *         <code><m_aabbcc>, where m_aabbcc is the rec name<br>&#9;{ "obis" : aabbcc,<br>
	 * &#9;&nbsp;&nbsp;"uic": uic <br>
	 * 		  "value": value<br>
	 * &#9;&nbsp;&nbsp;"fsid" : fsid<br>
	 * &#9;&nbsp;&nbsp;"unit": unit<br>
	 * &#9;}</code>
	 */
	public MeasurementsHelper getMeasurements();

	/**
	 * @return the status models that were previously stored, a {@code null} return value means that this push service does not
	 *         support status models to view
	 */
	public StatusModels getStatusModels();

	/**
	 * @return the svg model mapping the server was delivering. A {@code null} return value means that rendering SVGs is not
	 *         supported by this push service
	 */
	public StatusModelSVGMapping getStatusModelSvgMapping();

	/**
	 * Returns (if it exists) the previously stored data for the {@code dataType} key, a {@code null} return value
	 * means that there is no data yet for the given type.
	 * <p>
	 * Creates a copy for each data type list to prevent modification on data of storage, but returns a list with the same
	 * Map objects inside as these are large objects. The list that is returned is distinct for each consumer that calls
	 * this method.
	 * 
	 * @param dataType
	 *            the type of the requested data
	 * @return the stored data of the given type
	 */
	public List<Map<String, Object>> getBulkData(DataType dataType);

	public ConnectionStatistics getConnectionStatistics();

}

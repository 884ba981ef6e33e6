package de.seldelia.idm.remote.server.push.api;

import java.util.List;
import java.util.Map;

/**
 * Interface for objects along application components (typically in client modules) that want to connect to the
 * {@link DataStorage} to receive data provided there. <br>
 * When new data for the set {@link DataStorage.ConsumerInterest}s are received by the {@link DataStorage} for a consumer
 * implementing this interface, the consumer is notified via separate method calls for single events or bulk data. <br>
 * <br>
 * <b>Note:</b> The consumers that connect to the {@link DataStorage} should avoid to alter the data objects they receive,
 * since they may be the same objects as in the storage. Data types not connected with
 * {@link DataStorage.ConsumerInterest}s (see e. g. {@link #statusModelsUpdated(String)} or
 * {@link #measurementsUpdated(String)}) are received as xml strings.
 */
public interface DataConsumer {

	/**
	 * Method called to update the consumer with a single new or updated unit, stand or error message data set.
	 * 
	 * @param key
	 *            {@link DataStorage.DataType} of data received (unit, stand or error message)
	 * @param newData
	 *            new or updated unit, stand or error message data as java.util.Map
	 */
	public void singleEventReceived(DataStorage.DataType key, Map<String, Object> newData);

	/**
	 * Method called to push a list of new or updated units, stands or error messages.
	 * 
	 * @param key
	 *            {@link DataStorage.DataType} of data received (unit, stand or error message)
	 * @param newData
	 *            list of new or updated unit, stand or error message data as java.util.Maps
	 */
	public void bulkDataReceived(DataStorage.DataType key, List<Map<String, Object>> newData);

	/**
	 * Returns the list of interests of this consumer, i.e. to which <br>
	 * - units <br>
	 * - units additional data <br>
	 * - operators <br>
	 * - notifies of units <br>
	 * - stands <br>
	 * - server error messages <br>
	 * this consumer wants to listen.
	 * 
	 * @return the interests of this consumer
	 */
	public List<DataStorage.ConsumerInterest> getInterests();

	/**
	 * Method called to provide <b>measurements</b> received (or updated) for the consumer.
	 * 
	 * @param newMeasurements
	 *            xml String of measurements
	 */
	public void measurementsUpdated(String newMeasurements);

	/**
	 * Method called to provide <b>status models</b> received (or updated) for the consumer.
	 * 
	 * @param newStatusModels
	 *            xml String of status models
	 */
	public void statusModelsUpdated(String newStatusModels);

	/**
	 * Will provide the <b>status model svg mapping</b> as a xml string for the consumer.
	 * 
	 * @param usedStatusModelSVG
	 *            xml String of status model svg mapping
	 */
	public void statusModelSVGMappingUpdated(String usedStatusModelSVG);

}

package de.seldelia.idm.remote.server.push.api;

import de.seldelia.idm.remote.server.api.EFMServer;
import de.seldelia.idm.remote.server.communication.api.CommunicationConstants;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Interface of the server proxy feeding a {@link DataStorage}: new or updated event data are passed in via the specific
 * update methods and set in the associated {@link DataStorage}, where they can be accessed by the {@link DataConsumer}s.
 * 
 */
public interface DataStorageProxy {

	public DataStorage getDataStorage();

	public void updateData(DataStorage.DataType dataType, Map<String, Object> data);

	/**
	 * Adds/updates the {@code events} of the given data type.
	 * 
	 * @param dataType
	 *            the type of the events
	 * @param events
	 *            the new or updated events
	 */
	public void setData(DataStorage.DataType dataType, List<Map<String, Object>> events);

	public void removeDataByIdentifier(DataStorage.DataType dataType, String identifier);

	public void setConnectionStatus(CommunicationConstants.ConnectionStatus newConnectionStatus);

	public Set<DataStorage.ConsumerInterest> getConsumersInterests();

	/**
	 * @return the server
	 */
	public EFMServer getServer();

	/**
	 * Updates the status model svg mapping from a xml input string.
	 * 
	 * @param mappingXml
	 *            xml String of the status model svg mapping
	 */
	public void updateStatusModelSVGMapping(String mappingXml);

	/**
	 * Updates the status models from a xml input string.
	 * 
	 * @param statusModels
	 *            xml String of status models
	 */
	public void updateStatusModels(String statusModels);

	/**
	 * Updates the measurements from a xml input string.
	 * 
	 * @param measurements
	 *            xml String of measurements
	 */
	public void updateMeasurements(String measurements);

	public void fireTreeUpdated(Map tree);

}

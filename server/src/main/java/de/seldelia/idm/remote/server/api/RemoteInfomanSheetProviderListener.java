package de.seldelia.idm.remote.server.api;

/**
 * 
 * Listener for Remote Sheet Data Storage
 * 
 * @see RemoteSheetDataStorage
 * 
 */
public interface RemoteInfomanSheetProviderListener {

    /**
     * 
     * RemoteSheetDataStorage constructed a new storage after clearing previous items.
     * 
     * @see RemoteSheetDataStorage
     * 
     */
    void sheetDataPresent();

    /**
     * 
     * Informed Listener that storage has been cleared and initiated some processes. Useful, to clean up.
     * 
     */
    void sheetDataUnloaded();

    /**
     * 
     * Update sheet property value
     * 
     * @param propertyName
     *            name of property to update
     * @param value
     *            value of property (could be null if not present any more)
     * @param eventObj
     *            event payload object (like property change events)
     */
    void sheetPropertyChanged(String propertyName, Object value, Object eventObj);

}

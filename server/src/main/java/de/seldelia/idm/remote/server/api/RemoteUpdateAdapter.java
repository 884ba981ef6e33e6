package de.seldelia.idm.remote.server.api;

import de.seldelia.domain.values.datasync.DatasyncResourceValue;
import de.seldelia.domain.values.datasync.DatasyncStatusValue;
import de.seldelia.domain.values.datasync.DatasyncTaskValue;
import de.seldelia.idm.core.gui.navigation.api.Device;

import java.beans.PropertyChangeListener;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.ws.rs.PathParam;

/**
 * Provides datasync CRUD operations to the remote server
 */
public interface RemoteUpdateAdapter {
    
    /** All supported resource types. */
    public final String[] RESOURCE_TYPES = {"Software", "Telit Modem Firmware", "NoMo Firmware"};
    
    /** <code>Software</code> resource type. */
    public final String RESOURCE_TYPE_SOFTWARE = "Software";
    /** <code>Telit Modem Firmware</code> resource type. */
    public final String RESOURCE_TYPE_TELIT_MODEM_FIRMWARE = "Telit Modem Firmware";
    /** <code>NoMo Firmware</code> resource type. */
    public final String RESOURCE_TYPE_NOMO_FIRMWARE = "NoMo Firmware";
    /** <code>Software</code> task info type. */
    public final String TASK_INFO_SOFTWARE = "softwareUpdate";
    /** <code>Telit Modem Firmware</code> task info type. */
    public final String TASK_INFO_TELIT_MODEM_FIRMWARE = "telitModemFirmwareUpdate";
    
    /** <code>PROP_TASK_CREATED</code> property indicating that a new task was created. */
    public final String PROP_TASK_CREATED = "RemoteUpdateAdapter.task.create";
    /** <code>PROP_TASK_CANCELLED</code> property indicating that an existing task was cancelled. */
    public final String PROP_TASK_CANCELLED = "RemoteUpdateAdapter.task.cancel";
    /** <code>PROP_TASK_EDITED</code> property indicating that an existing task was edited. */
    public final String PROP_TASK_EDITED = "RemoteUpdateAdapter.task.edit";
    
    public DatasyncTaskValue createTask(Device.DeviceType deviceType, DatasyncTaskValue task) throws Exception;
    public List<DatasyncTaskValue> createTasks(Device.DeviceType deviceType, List<DatasyncTaskValue> values, DatasyncResourceValue resource) throws Exception;
    public DatasyncStatusValue cancelTask(DatasyncTaskValue task, String reason) throws Exception;
    public void editTask(DatasyncTaskValue task) throws Exception;
    
    public void addPropertyChangeListener(PropertyChangeListener listener);
    public void removePropertyChangeListener(PropertyChangeListener listener);
    
    /**
     * Indicates if there are unfinished update tasks.
     *
     * @return <code>true</code> if there are unfinished update tasks. <code>false</code> otherwise.
     */
    public boolean hasTasks();
    
    /**
     * Returns an unmodifiable <code>Map</code> with all the update tasks the server has for the units it runs
     * for.
     *
     * @return An unmodifiable <code>Map</code> with all the update tasks the server has for the units in it.
     * @throws java.lang.Exception if any network error occurs.
     */
    public Map<RemoteDeviceId, Collection<DatasyncTaskValue>> getTasks() throws Exception;
    
    public Collection<DatasyncResourceValue> getAvailableSoftware() throws Exception;
    public Collection<DatasyncResourceValue> getAvailableSoftware(Device.DeviceType deviceType) throws Exception;
    
    /**
     * Returns all available resources of given type and connected to a certain device type on the server.
     *
     * @param devType Device type. Can be <code>null</code>
     * @param resourceType Resource type. Can be <code>null</code>
     * @return
     * @throws Exception
     */
    public Collection<DatasyncResourceValue> getAvailableResources(Device.DeviceType devType, String resourceType) throws Exception;
    
    /**
     * Returns all available resources of given type on the server.
     *
     * @param resourceType Resource type in String format. Can be <code>null</code>
     * @return
     * @throws Exception
     */
    public Collection<DatasyncResourceValue> getAvailableResources(String resourceType) throws Exception;
    
    public Collection<DatasyncResourceValue> getAvailableDatasyncResources() throws Exception;
    
    public Collection<DatasyncTaskValue> getTasks(RemoteDeviceId deviceId) throws Exception;
    public DatasyncTaskValue getTask(long taskId) throws Exception;
    
    public DatasyncStatusValue getTaskStatus(long taskId);
    
    public byte[] getResourceContent(@PathParam("rid") long resourceId) throws Exception;

    public DatasyncResourceValue uploadResource(String path, DatasyncResourceValue resource) throws Exception;
    
    public DatasyncResourceValue updateResource(DatasyncResourceValue resource) throws Exception;
}

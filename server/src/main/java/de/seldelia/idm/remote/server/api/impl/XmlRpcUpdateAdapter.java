/*
 * Serves the update adapter interface for older servers through one abstract hook. Every server
 * request is made by executeCall with a method name and a map of named parameters, and subclasses
 * decide how that reaches the server. Task creation, the task check and the task and software
 * queries build their parameter maps here and cast the untyped result. One PropertyChangeSupport
 * holds the listeners, and createTask is the only method that fires an event.
 */
package de.seldelia.idm.remote.server.api.impl;

import de.seldelia.domain.values.datasync.DatasyncResourceValue;
import de.seldelia.domain.values.datasync.DatasyncStatusValue;
import de.seldelia.domain.values.datasync.DatasyncTaskValue;
import de.seldelia.idm.core.gui.navigation.api.Device;
import de.seldelia.idm.remote.server.api.RemoteDeviceId;
import de.seldelia.idm.remote.server.api.RemoteUpdateAdapter;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Update adapter of the EFM servers before 4.6 (3.x and 4.0-4.4), over the XML-RPC calls
 * "GetTasks", "CreateTask" and "GetAvailableSoftware". These servers have no resource overview,
 * batch tasks or task editing; those calls are not supported. Created tasks are announced to the
 * listeners with the task as new value.
 */
public abstract class XmlRpcUpdateAdapter implements RemoteUpdateAdapter {

    private static final Logger log = Logger.getLogger(XmlRpcUpdateAdapter.class.getName());

    /**
     * Fires events with this adapter as their source. The add and remove methods below register
     * listeners on it.
     */
    private final PropertyChangeSupport changes = new PropertyChangeSupport(this);

    /**
     * Executes the XML-RPC call on the server, with the credentials of the login added in the form
     * the server version expects.
     */
    protected abstract Object executeCall(String method, Map<String, Object> callValues) throws Exception;

    @Override
    public DatasyncTaskValue createTask(Device.DeviceType deviceType, DatasyncTaskValue task) throws Exception {
        // A fresh parameter map is built for each call. The device type travels in its toString
        // form and the task object as it is.
        Map<String, Object> callValues = new HashMap<String, Object>();
        callValues.put("deviceType", deviceType.toString());
        callValues.put("task", task);
        // A result of another type throws ClassCastException here, before any listener hears of
        // it. A failing call likewise fires nothing.
        DatasyncTaskValue created = (DatasyncTaskValue) executeCall("CreateTask", callValues);
        // With null as the old value, PropertyChangeSupport always fires, so listeners are told of
        // every created task, even a null one.
        changes.firePropertyChange(PROP_TASK_CREATED, null, created);
        return created;
    }

    @Override
    public List<DatasyncTaskValue> createTasks(Device.DeviceType deviceType, List<DatasyncTaskValue> values,
            DatasyncResourceValue resource) throws Exception {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public DatasyncStatusValue cancelTask(DatasyncTaskValue task, String reason) throws Exception {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void editTask(DatasyncTaskValue task) throws Exception {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        changes.addPropertyChangeListener(listener);
    }

    @Override
    public void removePropertyChangeListener(PropertyChangeListener listener) {
        changes.removePropertyChangeListener(listener);
    }

    /**
     * Asks the server; a failure to ask counts as no tasks.
     */
    @Override
    public boolean hasTasks() {
        try {
            // Calls GetTasks with an empty parameter map. A null result, or one that is not a
            // Collection, throws inside the try and so also ends in false.
            return !((Collection<?>) executeCall("GetTasks", new HashMap<String, Object>())).isEmpty();
        } catch (Exception ex) {
            log.log(Level.INFO, "Could not fetch the tasks", ex);
            return false;
        }
    }

    @Override
    public Map<RemoteDeviceId, Collection<DatasyncTaskValue>> getTasks() throws Exception {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    @SuppressWarnings("unchecked")
    public Collection<DatasyncResourceValue> getAvailableSoftware() throws Exception {
        // This is an unchecked cast. Only the collection itself is checked here; its elements are
        // checked only when a caller reads them.
        return (Collection<DatasyncResourceValue>) executeCall("GetAvailableSoftware", new HashMap<String, Object>());
    }

    @Override
    public Collection<DatasyncResourceValue> getAvailableSoftware(Device.DeviceType deviceType) throws Exception {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Collection<DatasyncResourceValue> getAvailableResources(Device.DeviceType devType, String resourceType) throws Exception {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Collection<DatasyncResourceValue> getAvailableResources(String resourceType) throws Exception {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Collection<DatasyncResourceValue> getAvailableDatasyncResources() throws Exception {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    @SuppressWarnings("unchecked")
    public Collection<DatasyncTaskValue> getTasks(RemoteDeviceId deviceId) throws Exception {
        Map<String, Object> callValues = new HashMap<String, Object>();
        // Makes the same GetTasks call as hasTasks, but narrowed to one unit by the "unitId"
        // parameter taken from the device id.
        callValues.put("unitId", deviceId.getUnitId());
        return (Collection<DatasyncTaskValue>) executeCall("GetTasks", callValues);
    }

    @Override
    public DatasyncTaskValue getTask(long taskId) throws Exception {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public DatasyncStatusValue getTaskStatus(long taskId) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public byte[] getResourceContent(long resourceId) throws Exception {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public DatasyncResourceValue uploadResource(String path, DatasyncResourceValue resource) throws Exception {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public DatasyncResourceValue updateResource(DatasyncResourceValue resource) throws Exception {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}

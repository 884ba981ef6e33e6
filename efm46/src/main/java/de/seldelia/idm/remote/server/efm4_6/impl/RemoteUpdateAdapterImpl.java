/*
 * Adapts the datasync REST client of an EFMServer4_6 to the RemoteUpdateAdapter interface. Most
 * calls forward directly, with device types sent as their toString form. The task-changing calls
 * (create, bulk create, cancel, edit) first finish on the server and only then fire an event
 * through the shared PropertyChangeSupport. Listeners therefore hear nothing of a change that the
 * server rejected with an exception. getTasks() regroups the server's flat task list by unit.
 */
package de.seldelia.idm.remote.server.efm4_6.impl;

import de.seldelia.domain.values.datasync.DatasyncResourceValue;
import de.seldelia.domain.values.datasync.DatasyncStatusValue;
import de.seldelia.domain.values.datasync.DatasyncTaskValue;
import de.seldelia.idm.core.gui.navigation.api.Credentials;
import de.seldelia.idm.core.gui.navigation.api.Device;
import de.seldelia.idm.remote.server.api.RemoteDeviceId;
import de.seldelia.idm.remote.server.api.RemoteUpdateAdapter;
import de.seldelia.idm.remote.server.api.impl.RemoteDeviceIdImpl;
import de.seldelia.util.rest.interfaces.DatasyncWebServiceClient;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Update adapter implementation for EFM server version 4.6: the datasync REST service of the
 * server. Created, cancelled and edited tasks are announced to the listeners with the task as new
 * value.
 */
public class RemoteUpdateAdapterImpl implements RemoteUpdateAdapter {

    private static final Logger log = Logger.getLogger(RemoteUpdateAdapterImpl.class.getName());

    private final EFMServer4_6 server;
    /**
     * Every event here has a null old value. PropertyChangeSupport suppresses an event only when
     * old and new values are both non-null and equal, so no task event is ever dropped as
     * unchanged.
     */
    private final PropertyChangeSupport changes = new PropertyChangeSupport(this);

    /**
     * The credentials are those of the login; the REST client of the server carries them, so they
     * are not kept here.
     */
    public RemoteUpdateAdapterImpl(EFMServer4_6 server, Credentials credentials) {
        this.server = server;
    }

    /**
     * Looked up through the server on each call, so whatever client the server currently returns
     * is the one used.
     */
    private DatasyncWebServiceClient datasync() {
        return server.getDatasyncWebServiceClient();
    }

    @Override
    public DatasyncTaskValue createTask(Device.DeviceType deviceType, DatasyncTaskValue task) throws Exception {
        DatasyncTaskValue created = datasync().createTask(deviceType.toString(), task);
        // Fires with the task the server returned, not the argument, so listeners see fields the
        // server filled in, such as the task id the tests read back.
        changes.firePropertyChange(PROP_TASK_CREATED, null, created);
        return created;
    }

    /**
     * The resource must be one the server holds (e.g. from {@link #getAvailableSoftware()}); it is
     * sent once, by its id, for all tasks.
     */
    @Override
    public List<DatasyncTaskValue> createTasks(Device.DeviceType deviceType, List<DatasyncTaskValue> values,
            DatasyncResourceValue resource) throws Exception {
        // The caller's list is copied into a fresh ArrayList before it is handed over. One event
        // then fires per task the server returns, in the server's order.
        List<DatasyncTaskValue> created = datasync().createTasks(deviceType.toString(), resource.getResourceId(),
                new ArrayList<DatasyncTaskValue>(values));
        for (DatasyncTaskValue task : created) {
            changes.firePropertyChange(PROP_TASK_CREATED, null, task);
        }
        return created;
    }

    @Override
    public DatasyncStatusValue cancelTask(DatasyncTaskValue task, String reason) throws Exception {
        DatasyncStatusValue status = datasync().cancelTask(task.getTaskId(), reason);
        // Unlike creation, the event carries the task as passed in rather than the returned
        // status. It fires only if the cancel call returned without throwing.
        changes.firePropertyChange(PROP_TASK_CANCELLED, null, task);
        return status;
    }

    @Override
    public void editTask(DatasyncTaskValue task) throws Exception {
        datasync().editTask(task);
        // editTask returns nothing, so listeners get the caller's own task object.
        changes.firePropertyChange(PROP_TASK_EDITED, null, task);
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
            // Uses unit id 0 and a null serial, the same arguments getTasks() uses to list the
            // tasks it groups by unit.
            return !datasync().getTasks(0, null).isEmpty();
        } catch (Exception ex) {
            log.log(Level.INFO, "Could not fetch the tasks", ex);
            return false;
        }
    }

    @Override
    public Map<RemoteDeviceId, Collection<DatasyncTaskValue>> getTasks() throws Exception {
        // LinkedHashMap keeps units in the order their first task appears. For example, tasks for
        // units A, B, A give keys A then B, and A's list holds both of its tasks in server order.
        Map<RemoteDeviceId, Collection<DatasyncTaskValue>> tasks = new LinkedHashMap<RemoteDeviceId, Collection<DatasyncTaskValue>>();
        for (DatasyncTaskValue task : datasync().getTasks(0, null)) {
            // A new id object is built per task, so two tasks share a list only when their ids are
            // equal by equals and hashCode.
            RemoteDeviceId id = new RemoteDeviceIdImpl(task.getClientId(), task.getClientSerialNumber());
            if (!tasks.containsKey(id)) {
                tasks.put(id, new ArrayList<DatasyncTaskValue>());
            }
            tasks.get(id).add(task);
        }
        // The map itself is read-only, but the lists inside it are still the mutable ArrayLists
        // built above.
        return Collections.unmodifiableMap(tasks);
    }

    @Override
    public Collection<DatasyncResourceValue> getAvailableSoftware() throws Exception {
        return getAvailableResources(null, RESOURCE_TYPE_SOFTWARE);
    }

    @Override
    public Collection<DatasyncResourceValue> getAvailableSoftware(Device.DeviceType deviceType) throws Exception {
        return getAvailableResources(deviceType, RESOURCE_TYPE_SOFTWARE);
    }

    @Override
    public Collection<DatasyncResourceValue> getAvailableResources(Device.DeviceType devType, String resourceType) throws Exception {
        // A null device type is forwarded as null rather than converted, which the overloads below
        // rely on when they pass no device type.
        return datasync().getResources(devType == null ? null : devType.toString(), resourceType);
    }

    @Override
    public Collection<DatasyncResourceValue> getAvailableResources(String resourceType) throws Exception {
        return getAvailableResources(null, resourceType);
    }

    @Override
    public Collection<DatasyncResourceValue> getAvailableDatasyncResources() throws Exception {
        return getAvailableResources(null, null);
    }

    @Override
    public Collection<DatasyncTaskValue> getTasks(RemoteDeviceId deviceId) throws Exception {
        // Unlike getTasks(), the server filters this query by the unit's id and serial number, and
        // the client's collection is returned as is, ungrouped.
        return datasync().getTasks(deviceId.getUnitId(), deviceId.getSerialNumber());
    }

    @Override
    public DatasyncTaskValue getTask(long taskId) throws Exception {
        return datasync().getTask(taskId);
    }

    @Override
    public DatasyncStatusValue getTaskStatus(long taskId) {
        // The only query in this adapter that declares no checked exception.
        return datasync().getTaskStatus(taskId);
    }

    @Override
    public byte[] getResourceContent(long resourceId) throws Exception {
        return datasync().getResourceContent(resourceId);
    }

    @Override
    public DatasyncResourceValue uploadResource(String path, DatasyncResourceValue resource) throws Exception {
        return datasync().uploadResource(path, resource);
    }

    @Override
    public DatasyncResourceValue updateResource(DatasyncResourceValue resource) throws Exception {
        return datasync().updateResource(resource);
    }
}

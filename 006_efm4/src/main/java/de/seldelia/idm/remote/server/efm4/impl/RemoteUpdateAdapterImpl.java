package de.seldelia.idm.remote.server.efm4.impl;

import de.seldelia.domain.values.datasync.DatasyncResourceValue;
import de.seldelia.domain.values.datasync.DatasyncStatusValue;
import de.seldelia.domain.values.datasync.DatasyncTaskValue;
import de.seldelia.idm.core.gui.navigation.api.Device;
import de.seldelia.idm.remote.server.api.RemoteDeviceId;
import de.seldelia.idm.remote.server.api.RemoteUpdateAdapter;

import java.beans.PropertyChangeListener;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Update adapter of a 4.0-4.4 server. These servers are reached through XML-RPC calls that hold no
 * datasync service: there are no tasks to show, and creating tasks or reading resources is not
 * supported.
 */
public class RemoteUpdateAdapterImpl implements RemoteUpdateAdapter {

    public RemoteUpdateAdapterImpl(EFMServer4 server) {
    }

    @Override
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        // no task is ever created, cancelled or edited here, so there is nothing to announce
    }

    @Override
    public void removePropertyChangeListener(PropertyChangeListener listener) {
    }

    @Override
    public boolean hasTasks() {
        return false;
    }

    @Override
    public Map<RemoteDeviceId, Collection<DatasyncTaskValue>> getTasks() {
        return Collections.emptyMap();
    }

    @Override
    public Collection<DatasyncTaskValue> getTasks(RemoteDeviceId deviceId) {
        return Collections.emptyList();
    }

    @Override
    public DatasyncTaskValue createTask(Device.DeviceType deviceType, DatasyncTaskValue task) {
        throw unsupported();
    }

    @Override
    public List<DatasyncTaskValue> createTasks(Device.DeviceType deviceType, List<DatasyncTaskValue> values, DatasyncResourceValue resource) {
        throw unsupported();
    }

    @Override
    public DatasyncStatusValue cancelTask(DatasyncTaskValue task, String reason) {
        throw unsupported();
    }

    @Override
    public void editTask(DatasyncTaskValue task) {
        throw unsupported();
    }

    @Override
    public Collection<DatasyncResourceValue> getAvailableSoftware() {
        throw unsupported();
    }

    @Override
    public Collection<DatasyncResourceValue> getAvailableSoftware(Device.DeviceType deviceType) {
        throw unsupported();
    }

    @Override
    public Collection<DatasyncResourceValue> getAvailableResources(Device.DeviceType devType, String resourceType) {
        throw unsupported();
    }

    @Override
    public Collection<DatasyncResourceValue> getAvailableResources(String resourceType) {
        throw unsupported();
    }

    @Override
    public Collection<DatasyncResourceValue> getAvailableDatasyncResources() {
        throw unsupported();
    }

    @Override
    public DatasyncTaskValue getTask(long taskId) {
        throw unsupported();
    }

    @Override
    public DatasyncStatusValue getTaskStatus(long taskId) {
        throw unsupported();
    }

    @Override
    public byte[] getResourceContent(long resourceId) {
        throw unsupported();
    }

    @Override
    public DatasyncResourceValue uploadResource(String path, DatasyncResourceValue resource) {
        throw unsupported();
    }

    @Override
    public DatasyncResourceValue updateResource(DatasyncResourceValue resource) {
        throw unsupported();
    }

    private static UnsupportedOperationException unsupported() {
        return new UnsupportedOperationException("Not supported by this server version");
    }
}

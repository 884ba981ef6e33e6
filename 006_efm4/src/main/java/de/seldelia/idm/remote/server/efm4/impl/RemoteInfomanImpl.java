package de.seldelia.idm.remote.server.efm4.impl;

import de.seldelia.domain.values.datasync.DatasyncResourceValue;
import de.seldelia.idm.core.gui.navigation.api.Device;
import de.seldelia.idm.core.gui.navigation.api.exceptions.VersionNotPresentException;
import de.seldelia.idm.remote.server.api.AbstractRemoteInfoman;
import de.seldelia.idm.remote.server.api.EFMServer;
import de.seldelia.idm.remote.server.api.impl.RemoteDeviceIdImpl;

import java.util.SortedMap;

/**
 * A unit of a 4.0-4.4 server. The unit tree of these servers gives id and name only, and their
 * units are Infomans; setup, environment and software version are not offered by this adapter.
 */
public class RemoteInfomanImpl extends AbstractRemoteInfoman {

    private final EFMServer4 server;

    public RemoteInfomanImpl(EFMServer4 server, long unitId, String name) {
        super(name);
        this.server = server;
        this.deviceType = Device.DeviceType.INFOMAN;
        this.id = new RemoteDeviceIdImpl(unitId);
    }

    @Override
    public AbstractRemoteInfoman clone() throws CloneNotSupportedException {
        RemoteInfomanImpl clone = new RemoteInfomanImpl(server, getUnitId(), name);
        clone.actionPath = actionPath;
        clone.description = description;
        clone.iconBase = iconBase;
        return clone;
    }

    @Override
    public EFMServer getServer() {
        return server;
    }

    @Override
    public SortedMap<String, Object> getEnv() throws Exception {
        throw new UnsupportedOperationException("Not supported by this server version");
    }

    @Override
    public DatasyncResourceValue getConfiguration() throws Exception {
        throw new UnsupportedOperationException("Not supported by this server version");
    }

    @Override
    public String getSoftwareVersion() throws VersionNotPresentException {
        throw new VersionNotPresentException("Not supported by this server version");
    }

    @Override
    public void forceACLUpdate() throws Exception {
        throw new UnsupportedOperationException("Not supported by this server version");
    }
}

/*
 * Represents one unit of a 4.0-4.4 server as an Infoman device. All data comes from EFMServer4's
 * setup lookup for this unit's id, which is repeated on every getEnv, getConfiguration and
 * getSoftwareVersion call. The derived values are returned as new objects, and nothing is kept in
 * this object between calls.
 */
package de.seldelia.idm.remote.server.efm4.impl;

import de.seldelia.domain.values.datasync.DatasyncResourceValue;
import de.seldelia.idm.core.gui.navigation.api.Device;
import de.seldelia.idm.core.gui.navigation.api.exceptions.NotConnectedException;
import de.seldelia.idm.core.gui.navigation.api.exceptions.VersionNotPresentException;
import de.seldelia.idm.remote.server.api.AbstractRemoteInfoman;
import de.seldelia.idm.remote.server.api.EFMServer;
import de.seldelia.idm.remote.server.api.impl.RemoteDeviceIdImpl;

import de.seldelia.wwt.logic.ejb.general.infoman.setup.CurrentInfomanSetupValue;

import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;

/**
 * A unit of a 4.0-4.4 server. The unit tree of these servers gives id and name only, and their
 * units are Infomans; their setup comes from "GetCurrentInfomanSetup".
 */
public class RemoteInfomanImpl extends AbstractRemoteInfoman {

    /**
     * Owning 4.x server, returned by getServer and queried for every setup.
     */
    private final EFMServer4 server;

    public RemoteInfomanImpl(EFMServer4 server, long unitId, String name) {
        super(name);
        this.server = server;
        this.deviceType = Device.DeviceType.INFOMAN;
        // Setup requests are keyed by getUnitId(), which all three getters use.
        this.id = new RemoteDeviceIdImpl(unitId);
    }

    @Override
    public AbstractRemoteInfoman clone() throws CloneNotSupportedException {
        // Rebuilt through the constructor, so type and id are set exactly as for a fresh unit. Of
        // the other inherited values, only actionPath, description and iconBase are carried over.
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
    public synchronized SortedMap<String, Object> getEnv() throws Exception {
        // A sorted copy per call; changing it leaves the setup untouched.
        TreeMap<String, Object> map = new TreeMap<String, Object>();
        CurrentInfomanSetupValue setup = server.getSetupForInfoman(getUnitId());
        // A null environment gives an empty map to callers.
        if (setup.getEnvironment() != null) {
            map.putAll(setup.getEnvironment());
        }
        return map;
    }

    @Override
    public DatasyncResourceValue getConfiguration() throws Exception {
        CurrentInfomanSetupValue setup = server.getSetupForInfoman(getUnitId());
        DatasyncResourceValue configuration = new DatasyncResourceValue();
        // Only resource and resource name come from the setup; every other field of the value
        // stays at its default.
        configuration.setResource(setup.getConfiguration());
        configuration.setResourceName(setup.getConfigurationName());
        return configuration;
    }

    @Override
    public String getSoftwareVersion() throws NotConnectedException, VersionNotPresentException {
        try {
            // Drops a single leading V or v, so V2.0.1 becomes 2.0.1. A version with no such
            // prefix is returned as is, and null stays null.
            return StringUtils.removeStartIgnoreCase(server.getSetupForInfoman(getUnitId()).getSoftwareVersion(), "V");
        } catch (Exception ex) {
            // Every failure while fetching the setup, whatever its type, becomes
            // VersionNotPresentException with the original cause attached.
            throw new VersionNotPresentException("Could not fetch version of Infoman", ex);
        }
    }

    @Override
    public void forceACLUpdate() throws Exception {
        // Always throws for 4.0-4.4 units.
        throw new UnsupportedOperationException("Not supported by this server version");
    }
}

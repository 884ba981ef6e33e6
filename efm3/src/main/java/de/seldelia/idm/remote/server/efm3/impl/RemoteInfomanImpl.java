/*
 * Models one Infoman unit of a 3.x server for the navigation tree. Each getter asks the owning
 * EFMServer3 for the unit's current setup by unit id and derives the environment, configuration or
 * software version from it. Nothing is stored in this object between calls, so every getter call
 * fetches the setup again.
 */
package de.seldelia.idm.remote.server.efm3.impl;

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
 * An Infoman unit of an EFM 3.x server. The 3.x unit tree names neither serial number nor device
 * type, so the unit is an INFOMAN known by its id; its setup comes from "GetCurrentInfomanSetup".
 */
public class RemoteInfomanImpl extends AbstractRemoteInfoman {

    /**
     * Owning 3.x server, used both for every setup lookup and by getServer.
     */
    private final EFMServer3 server;

    public RemoteInfomanImpl(EFMServer3 server, long unitId, String name) {
        super(name);
        this.server = server;
        this.deviceType = Device.DeviceType.INFOMAN;
        // The device id wraps the unit id from the tree, and getUnitId() is the key every setup
        // request here passes to the server.
        this.id = new RemoteDeviceIdImpl(unitId);
    }

    @Override
    public AbstractRemoteInfoman clone() throws CloneNotSupportedException {
        // The copy is built through the constructor instead of super.clone(), so server, unit id,
        // name, type and id are set as for a new unit. Only actionPath, description and iconBase
        // are carried over; any other field set on the original is not copied.
        RemoteInfomanImpl clone = new RemoteInfomanImpl(server, getUnitId(), name);
        clone.actionPath = actionPath;
        clone.description = description;
        clone.iconBase = iconBase;
        return clone;
    }

    @Override
    public synchronized SortedMap<String, Object> getEnv() throws Exception {
        // A new TreeMap on each call gives callers the keys in sorted order and a map they can
        // change without touching the setup.
        TreeMap<String, Object> map = new TreeMap<String, Object>();
        CurrentInfomanSetupValue setup = server.getSetupForInfoman(getUnitId());
        // A setup without an environment yields an empty map, not null.
        if (setup.getEnvironment() != null) {
            map.putAll(setup.getEnvironment());
        }
        return map;
    }

    @Override
    public DatasyncResourceValue getConfiguration() throws Exception {
        CurrentInfomanSetupValue setup = server.getSetupForInfoman(getUnitId());
        DatasyncResourceValue configuration = new DatasyncResourceValue();
        // Only the resource and its name are filled; all other fields of the value keep their
        // defaults.
        configuration.setResource(setup.getConfiguration());
        configuration.setResourceName(setup.getConfigurationName());
        return configuration;
    }

    @Override
    public String getSoftwareVersion() throws NotConnectedException, VersionNotPresentException {
        try {
            // Removes one leading V of either case, so V1.12.3 and v1.12.3 both give 1.12.3. A
            // version without the prefix comes back unchanged, and a null version stays null.
            return StringUtils.removeStartIgnoreCase(server.getSetupForInfoman(getUnitId()).getSoftwareVersion(), "V");
        } catch (Exception ex) {
            // Any failure of the setup fetch is reported as a missing version, with the cause
            // attached.
            throw new VersionNotPresentException("Could not fetch version of Infoman", ex);
        }
    }

    @Override
    public EFMServer getServer() {
        return server;
    }

    @Override
    public void forceACLUpdate() throws Exception {
        // Always throws, so no ACL refresh can be requested for a 3.x unit.
        throw new UnsupportedOperationException("Not supported yet.");
    }
}

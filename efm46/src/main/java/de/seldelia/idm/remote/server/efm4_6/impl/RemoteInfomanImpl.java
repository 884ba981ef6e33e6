/*
 * Represents one remote unit of a 4.6 server, holding the server, unit id, serial number and
 * device type, and answers its queries by calling the server with the unit id. The environment,
 * configuration and software version all come from the unit setup, which getSetup fetches from the
 * server on each call and which is read through InfomanSetupValueAdapter.
 */
package de.seldelia.idm.remote.server.efm4_6.impl;

import de.seldelia.domain.values.datasync.DatasyncMetainfoValue;
import de.seldelia.domain.values.datasync.DatasyncResourceValue;
import de.seldelia.domain.values.infoman.InfomanSetupValue;
import de.seldelia.idm.core.gui.navigation.api.Connectable;
import de.seldelia.idm.core.gui.navigation.api.Device;
import de.seldelia.idm.core.gui.navigation.api.exceptions.NotConnectedException;
import de.seldelia.idm.core.gui.navigation.api.exceptions.VersionNotPresentException;
import de.seldelia.idm.remote.server.api.AbstractRemoteInfoman;
import de.seldelia.idm.remote.server.api.EFMServer;
import de.seldelia.idm.remote.server.api.impl.RemoteDeviceIdImpl;

import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;

public class RemoteInfomanImpl extends AbstractRemoteInfoman implements Connectable {

    public RemoteInfomanImpl(EFMServer4_6 server, long unitId, String name, String serialNo, Device.DeviceType deviceType) {
        super(name);
        this.server = server;
        this.deviceType = deviceType;
        this.id = new RemoteDeviceIdImpl(unitId, serialNo);
    }

    @Override
    public AbstractRemoteInfoman clone() throws CloneNotSupportedException {
        // The copy is made through the constructor rather than super.clone(), then the three
        // presentation fields are copied over.
        RemoteInfomanImpl clone = new RemoteInfomanImpl(server, getUnitId(), name, getSerialNumber(), getDeviceType());
        clone.actionPath = actionPath;
        clone.description = description;
        clone.iconBase = iconBase;
        return clone;
    }

    @Override
    public synchronized SortedMap<String, Object> getEnv() throws Exception {
        TreeMap<String, Object> map = new TreeMap<String, Object>();

        InfomanSetupValue value = getSetup();
        InfomanSetupValueAdapter adapter = new InfomanSetupValueAdapter(value);
        List<DatasyncMetainfoValue> metaInfos = adapter.getMetainfos(); 
        for (DatasyncMetainfoValue info : metaInfos) {
            map.put(info.getKey(), info.getValue());            
        }
        return map;
    }

    @Override
    public DatasyncResourceValue getConfiguration() throws Exception {
        return new InfomanSetupValueAdapter(getSetup());
    }

    @Override
    public String getSoftwareVersion() throws NotConnectedException, VersionNotPresentException {
        try {
            String softwareVersion = getSetup().getSoftwareVersion();
            // Strips one leading V in either case, e.g. "V4.6" or "v4.6" becomes "4.6"; a null
            // version is returned as null.
            if (softwareVersion != null && StringUtils.startsWithIgnoreCase(softwareVersion, "V")) {
                softwareVersion = StringUtils.removeStartIgnoreCase(softwareVersion, "V");
            }
            return softwareVersion;
        } catch (Exception ex) {
            // Every failure of the fetch, including one from not being connected, is reported as
            // VersionNotPresentException.
            throw new VersionNotPresentException("Could not fetch version of Infoman", ex);
        }
    }

    public EFMServer getServer() {
        return server;
    }

    private synchronized InfomanSetupValue getSetup() throws Exception {
        // Nothing is cached, so each caller sees the server's current setup; being synchronized,
        // fetches for one instance run one at a time.
        return server.getConfiguration(getUnitId());
    }

    /**
     * Assigned only in the constructor; getServer hands it out typed as EFMServer.
     */
    private EFMServer4_6 server;

    @Override
    public void forceACLUpdate() throws Exception {
        server.forceAclUpdate(getUnitId());
    }

    @Override
    public String getIPAddress() throws Exception {
        return server.getIpAddress(getUnitId());
    }

}

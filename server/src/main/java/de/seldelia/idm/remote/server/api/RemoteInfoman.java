package de.seldelia.idm.remote.server.api;

import de.seldelia.domain.values.datasync.DatasyncResourceValue;
import de.seldelia.idm.core.gui.navigation.api.NavigationItem;
import de.seldelia.idm.core.gui.navigation.api.RemoteDevice;

/**
 * Server unit contract for interacting with <code>Infoman</code> for EFM.
 */
public interface RemoteInfoman extends RemoteDevice, NavigationItem {

    public RemoteDeviceId getId();

    public DatasyncResourceValue getConfiguration() throws Exception;

    /**
     * Returns the EFM server that contains this Unit.
     *
     * @return the EFM server that contains this unit.
     */
    public EFMServer getServer();

    public void forceACLUpdate() throws Exception;
}

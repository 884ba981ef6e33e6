package de.seldelia.idm.core.util;

import de.seldelia.idm.core.gui.navigation.api.Device;
import de.seldelia.idm.core.gui.navigation.api.RemoteDevice;

import java.util.Map;

/**
 * Sends new configurations to several remote devices at once.
 */
public interface RemoteUpdateHelper {

    /**
     * @param datasyncAllowed whether the update may be made as a datasync task
     * @param groupName the name of the group the devices belong to
     * @param deviceType the type of the devices
     * @param configurations the new configuration of each device
     */
    void updateRemoteDevices(boolean datasyncAllowed, String groupName, Device.DeviceType deviceType,
            Map<RemoteDevice, Configuration> configurations) throws Exception;
}

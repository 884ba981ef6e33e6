package de.seldelia.idm.remote.server.api;

import de.seldelia.idm.core.gui.navigation.api.NavigationItem;
import de.seldelia.idm.core.gui.navigation.api.RemoteDevice;

/**
 * Contract for interaction with zero conf units coming from <code>Infoman</code>
 * for EFM.
 */
public interface ZeroConfUnit extends RemoteDevice, NavigationItem {

    public static final String FIRST_MSG_TIMESTAMP = "firstMessageTimestamp";
    public static final String LAST_MSG_TIMESTAMP = "lastMessageTimestamp";
    public static final String DESCRIPTION = "description";
    public static final String DEVICE_TYPE = "deviceType";
    public static final String NAME = "name";
    public static final String PRIMARY_KEY = "primaryKey";
    public static final String FIRST_MSG_RECEIVE_TIMESTAMP = "firstMessageReceiveTimestamp";
    public static final String LAST_MESSAGE_RECEIVE_TIMESTAMP = "lastMessageReceiveTimestamp";
    public static final String PRODUCT_SERIAL_NUMBER = "productSerialNumber";
    public static final String HARDWARE_SERIAL_NUMBER = "hardwareSerialNumber";
    public static final String ZEROCONF_ID = "zeroconfId";

    /**
     * Returns the EFM server that contains this Unit.
     *
     * @return the EFM server that contains this Unit.
     */
    public EFMServer getEFMServer();

    public RemoteDeviceId getId();
}

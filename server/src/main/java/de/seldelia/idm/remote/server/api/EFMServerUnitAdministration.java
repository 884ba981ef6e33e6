/*
 * Declares operations that set a device's IMEI, serial number, unit assignment and callback flag,
 * each addressed by a database id.
 */
package de.seldelia.idm.remote.server.api;

import de.seldelia.idm.core.gui.navigation.api.Device;

public interface EFMServerUnitAdministration
{
    public void setIMEI(long seldeliaDatabaseId, String imeiNumber);
    public void setSerialNumber(long seldeliaDatabaseId, String serialNumber);
    public void assignToUnit(Device.DeviceType type, String hwId, long seldeliaDatabaseId);
    public void setCallbackFlag(long seldeliaDatabaseId);
}

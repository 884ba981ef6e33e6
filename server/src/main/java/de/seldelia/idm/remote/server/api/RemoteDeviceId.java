package de.seldelia.idm.remote.server.api;

/**
 * EFM device id contract
 */
public interface RemoteDeviceId {

    public long getUnitId();

    public String getSerialNumber();
}

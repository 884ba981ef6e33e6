package de.seldelia.idm.remote.server.api.impl;

import de.seldelia.idm.remote.server.api.RemoteDeviceId;

/**
 * The default implementation of {@link RemoteDeviceId}.
 * 
 */
public class RemoteDeviceIdImpl implements RemoteDeviceId {
    
    /**
     * -1 marks an id without a unit id; equals also treats 0 as unset.
     */
    private long unitId = -1;
    private String serial;
    
    
    public RemoteDeviceIdImpl(long unitId) {
        this(unitId, null);
    }
    
    public RemoteDeviceIdImpl(String serial) {
        this(-1, serial);
    }
    
    public RemoteDeviceIdImpl(long unitId, String serial) {
        this.unitId = unitId;
        this.serial = serial;
    }
    
    @Override
    public long getUnitId() {
        return unitId;
    }

    @Override
    public String getSerialNumber() {
        return serial;
    }

    
    @Override
    public boolean equals(Object obj) {
        // Ids match when the serials are set and equal, or when both unit ids are set, meaning
        // neither 0 nor -1, and are equal.
        if (obj instanceof RemoteDeviceIdImpl) {
            RemoteDeviceIdImpl other = (RemoteDeviceIdImpl) obj;
            
            // Check serial numbers and ids
            String otherSerial = other.getSerialNumber();
            boolean isSerialEqual = serial != null && serial.equals(otherSerial);
            long otherUnitId = other.getUnitId();
            boolean isUnitIdEqual = unitId != 0 && unitId != -1 && otherUnitId != 0 && otherUnitId != -1 && unitId == otherUnitId;
            
            return isSerialEqual || isUnitIdEqual;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Ids equal by serial alone or by unit id alone, so neither may feed the hash.
        return 0;
    }
}

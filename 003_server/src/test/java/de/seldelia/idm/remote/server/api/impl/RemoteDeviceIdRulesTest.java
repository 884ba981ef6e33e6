package de.seldelia.idm.remote.server.api.impl;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The rule by which the tasks of the server are matched to the units: the same unit id, or the
 * same serial number.
 */
public class RemoteDeviceIdRulesTest {

    @Test
    public void idsWithoutSerialNumberAreOneUnitOnlyWithOneUnitId() {
        assertFalse(new RemoteDeviceIdImpl(4).equals(new RemoteDeviceIdImpl(5)));
        assertTrue(new RemoteDeviceIdImpl(4).equals(new RemoteDeviceIdImpl(4, "IM-4")));
        assertTrue(new RemoteDeviceIdImpl("IM-4").equals(new RemoteDeviceIdImpl(4, "IM-4")));
    }
}

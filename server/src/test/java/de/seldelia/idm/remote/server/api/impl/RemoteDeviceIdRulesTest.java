package de.seldelia.idm.remote.server.api.impl;

import de.seldelia.domain.values.datasync.DatasyncTaskValue;
import de.seldelia.idm.remote.server.navigation.DatasyncTaskNavigationItem;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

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

    /** Hash sets and maps find what equals matches: a unit's id, and a task reloaded with other values. */
    @Test
    public void hashSetsFindTheIdsAndTaskItemsThatEqualsMatches() {
        Set<RemoteDeviceIdImpl> ids = new HashSet<>(List.of(new RemoteDeviceIdImpl(4, "IM-4")));
        assertTrue(ids.contains(new RemoteDeviceIdImpl("IM-4")));

        DatasyncTaskValue task = new DatasyncTaskValue();
        task.setTaskId(8);
        task.setTaskInfo("softwareUpdate");
        DatasyncTaskValue reloaded = new DatasyncTaskValue();
        reloaded.setTaskId(8);
        reloaded.setTaskInfo("telitModemFirmwareUpdate");
        assertTrue(new HashSet<>(List.of(new DatasyncTaskNavigationItem(task))).contains(new DatasyncTaskNavigationItem(reloaded)));
    }
}

/*
 * Builds Datasync task values for remote device updates, mostly by letting a user pick a resource
 * and a start time in a modal dialog. The create and update overloads take device details either
 * from a RemoteInfoman or as explicit arguments. They decide from the device type and software
 * version whether datasync and additional uploads are possible, then call selectResource.
 * selectResource loads the available resources through the RemoteUpdateAdapter, configures a
 * TimeResourceSelectorPanel and repeats the dialog until the user cancels or makes a valid choice,
 * and the chosen resource's valid-from time becomes the task's start time. Hardware platform
 * helpers read the "hardware" entry of a device's environment to check whether several devices
 * share one platform and to drop firmware that does not match an EFM device.
 */
package de.seldelia.idm.remote.server.util;

import de.seldelia.domain.values.datasync.DatasyncMetainfoValue;
import de.seldelia.domain.values.datasync.DatasyncResourceValue;
import de.seldelia.domain.values.datasync.DatasyncTaskValue;
import de.seldelia.domain.values.infoman.MetaInfoKey;
import de.seldelia.idm.core.gui.navigation.api.Device;
import de.seldelia.idm.core.gui.navigation.api.RemoteDevice;
import de.seldelia.idm.core.gui.util.DialogUtil;
import de.seldelia.idm.core.util.VersionsCompareUtil;
import de.seldelia.idm.remote.server.api.RemoteInfoman;
import de.seldelia.idm.remote.server.api.RemoteUpdateAdapter;
import de.seldelia.idm.remote.server.gui.TimeResourceSelectorPanel;
import de.seldelia.idm.software.archive.api.Resource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.openide.NotifyDescriptor;
import org.openide.util.NbBundle;

/**
 * Create Datasync task for remote update
 */
public class RemoteUpdateHandler {

    /**
     * Shared logger for unknown resource types and for failed resource or environment loads.
     */
    private static final Logger log = Logger.getLogger(RemoteUpdateHandler.class.getName());

    /**
     * Marker searched in a device's hardware string; extractHardwarePlatform returns the text from
     * this marker up to the next space or hyphen.
     */
    private static final String HW_PLATFORM_KEY = "GenLoc";

    /**
     * Create Datasync task for remote update of software
     */
    public static DatasyncTaskValue createDatasyncTask(boolean datasyncAllowed, boolean softwareNeeded, boolean softwareSelectionPossible, RemoteInfoman infoman, String resourceType) throws Exception {
        // The infoman supplies the unit id, serial, version and type, and its server supplies the
        // adapter and time zone; the infoman itself is also passed on as the RemoteDevice.
        return createDatasyncTask(datasyncAllowed, softwareNeeded, softwareSelectionPossible,
                infoman.getUnitId(), infoman.getSerialNumber(), infoman.getSoftwareVersion(), infoman.getDeviceType(),
                resourceType, infoman.getServer().getRemoteUpdateAdapter(), infoman.getServer().getTimeZoneID(), infoman);
    }

    /**
     * Create Datasync task for remote update of software
     */
    public static DatasyncTaskValue createDatasyncTask(boolean datasyncAllowed, boolean softwareNeeded, boolean softwareSelectionPossible, long unitId, String infomanSerialNumber, String infomanSoftwareVersion, Device.DeviceType deviceType,
            String resourceType, RemoteUpdateAdapter remoteUpdateAdapter, String timeZoneId, RemoteDevice remoteDevice) throws Exception {
        // A null device type is treated as INFOMAN, so the version gate below applies to it.
        if (deviceType == null) //TODO: No automatic detection of EFM device or/and not infoman yet
        {
            deviceType = Device.DeviceType.INFOMAN;
        }
        // A required resource must be selectable, so softwareNeeded overrides
        // softwareSelectionPossible.
        if (softwareNeeded) {
            softwareSelectionPossible = true;
        }
        boolean additionalResourceUploadEnabled = true;
        // Only INFOMAN devices are gated by version; other types keep datasyncAllowed as passed
        // and keep additional upload enabled.
        if (deviceType.equals(Device.DeviceType.INFOMAN)) {
            boolean versionGreaterOrEqualToDatasyncVersion = false;
            // A null version counts as too old. For example "1.11.5" gives false, which turns off
            // both datasync and additional upload, while "1.12.0" gives true and leaves
            // datasyncAllowed as the caller passed it.
            if (infomanSoftwareVersion != null) {
                versionGreaterOrEqualToDatasyncVersion = VersionsCompareUtil.isVersionGreaterOrEqual(infomanSoftwareVersion, "1.12.0");
            }
            if (!versionGreaterOrEqualToDatasyncVersion) {
                datasyncAllowed = false;
            }
            // By this point datasyncAllowed is already false for old versions, so additional
            // upload ends up disabled whenever datasync is off, whether the caller or the version
            // check turned it off.
            if (!(datasyncAllowed && versionGreaterOrEqualToDatasyncVersion)) {
                additionalResourceUploadEnabled = false;
            }
        }
        // A null result means the user cancelled or left the dialog without an acceptable
        // selection, so no task is created.
        DatasyncResourceValue updateResource = selectResource(datasyncAllowed, softwareNeeded, softwareSelectionPossible, additionalResourceUploadEnabled, deviceType, resourceType, remoteUpdateAdapter, timeZoneId, null, remoteDevice);
        if (updateResource == null) {
            return null;
        }
        // The time is read before the resource may be cleared, because even the empty placeholder
        // resource carries the scheduled time.
        long scheduledUpdateTime = updateResource.getValidFrom();
        String resName = updateResource.getResourceName();
        // A resource without a name is the placeholder that the private selectResource builds when
        // selection was optional and nothing was chosen; it is dropped so the task gets an empty
        // resource list.
        if (resName == null) // new resource
        {
            updateResource = null; //if software needed, this ends the selection
        }
        //create task
        DatasyncTaskValue task = new DatasyncTaskValue();
        task.setClientId(unitId);
        task.setClientSerialNumber(infomanSerialNumber);
        // Software identifiers are used here whatever resourceType was passed; only the
        // non-interactive overloads give modem firmware its own identifier and task info.
        task.setIdentifier("REMOTE_UPDATE");
        task.setTaskInfo("softwareUpdate");
        task.setValidFrom(scheduledUpdateTime);
        ArrayList<DatasyncResourceValue> taskResources = new ArrayList<>();
        if (updateResource != null) {
            taskResources.add(updateResource);
        }
        task.setResources(taskResources);
        // The task is built first and then discarded when a resource was required but only the
        // placeholder came back.
        if (softwareNeeded && updateResource == null) {
            return null;
        }
        return task;
    }

    /**
     * Create Datasync task for remote update of the given resource type
     */
    public static DatasyncTaskValue createDatasyncTask(RemoteInfoman infoman, String resourceType, DatasyncResourceValue updateResource, long scheduledUpdateTime) throws Exception {
        // Non-interactive variant: no dialog is shown, and the resource and start time come from
        // the caller.
        return createDatasyncTask(infoman.getUnitId(), infoman.getSerialNumber(), resourceType, updateResource, scheduledUpdateTime);
    }

    /**
     * Create Datasync task for remote update of the given resource type
     */
    public static DatasyncTaskValue createDatasyncTask(long unitId, String infomanSerialNumber, String resourceType, DatasyncResourceValue updateResource, long scheduledUpdateTime) throws Exception {
        //create task
        DatasyncTaskValue task = new DatasyncTaskValue();
        task.setClientId(unitId);
        task.setClientSerialNumber(infomanSerialNumber);
        // These resourceType strings map to identifier and taskInfo; updateDatasyncTask maps
        // taskInfo back to a resourceType, so the two mappings must stay in step.
        if ("Telit Modem Firmware".equals(resourceType)) {
            task.setIdentifier("TELIT_MODEM_UPDATE");
            task.setTaskInfo("telitModemFirmwareUpdate");
        } else if ("Software".equals(resourceType)) {
            task.setIdentifier("REMOTE_UPDATE");
            task.setTaskInfo("softwareUpdate");
        } else {
            // Unknown or null types fall back to the software identifiers after a warning instead
            // of failing.
            log.log(Level.WARNING, "Unknown resource type: {0}. Use software identifiers.", resourceType);
            task.setIdentifier("REMOTE_UPDATE");
            task.setTaskInfo("softwareUpdate");
        }
        task.setValidFrom(scheduledUpdateTime);
        ArrayList<DatasyncResourceValue> taskResources = new ArrayList<>();
        // A null resource still yields a non-null, empty resource list on the task.
        if (updateResource != null) {
            taskResources.add(updateResource);
        }
        task.setResources(taskResources);
        return task;
    }

    /**
     * Result of getHardwarePlatformConsistancy; UNKOWN covers both an empty device collection and
     * a device whose platform cannot be read.
     */
    public static enum HardwarePlatformConsistentCheck {CONSISTENT,
        NOT_CONSISTENT, UNKOWN};

    /**
     * Returns at the first device with an unknown platform or the first mismatch, so when both
     * occur the device order decides the answer. For example, platforms "GenLoc53e" and
     * "GenLoc53e" give CONSISTENT, "GenLoc53e" then "GenLoc54e" gives NOT_CONSISTENT, and a device
     * without a hardware entry gives UNKOWN.
     */
    public static HardwarePlatformConsistentCheck getHardwarePlatformConsistancy(Collection<RemoteDevice> devices) {
        String hardwarePlatformCommon = null;
        for (RemoteDevice device : devices) {
            String hardwarePlatform = getHardwarePlatform(device);
            if (hardwarePlatform == null) {
                return HardwarePlatformConsistentCheck.UNKOWN;
            }
            if (hardwarePlatformCommon == null) {
                // The first readable platform becomes the reference that every later device is
                // compared to.
                hardwarePlatformCommon = hardwarePlatform; //any hardware platform
                continue;
            }
            if (!hardwarePlatform.equals(hardwarePlatformCommon)) {
                return HardwarePlatformConsistentCheck.NOT_CONSISTENT;
            }
        }
        // hardwarePlatformCommon can only still be null here when the collection was empty.
        if (hardwarePlatformCommon == null) {
            return HardwarePlatformConsistentCheck.UNKOWN;
        }
        return HardwarePlatformConsistentCheck.CONSISTENT;
    }

    /**
     * Opens a dialog to select a time and a resource
     */
    public static DatasyncResourceValue selectResource(boolean datasyncAllowed, boolean softwareNeeded, boolean softwareSelectionPossible, boolean additionalResourceUploadEnabled, Device.DeviceType deviceType,
            String resourceType, RemoteUpdateAdapter remoteUpdateAdapter, String timeZoneId, DatasyncResourceValue softwareResource) {
        // Delegates without a remote device, so EFM resources are not filtered by hardware
        // platform.
        return selectResource(datasyncAllowed, softwareNeeded, softwareSelectionPossible, additionalResourceUploadEnabled, deviceType, resourceType, remoteUpdateAdapter, timeZoneId, softwareResource, null);
    }

    /**
     * Opens a dialog to select a time and a resource
     */
    public static DatasyncResourceValue selectResource(boolean datasyncAllowed, boolean softwareNeeded, boolean softwareSelectionPossible, boolean additionalResourceUploadEnabled, Device.DeviceType deviceType,
            String resourceType, RemoteUpdateAdapter remoteUpdateAdapter, String timeZoneId, DatasyncResourceValue softwareResource, RemoteDevice remoteDevice) {
        // Same defaults as in createDatasyncTask, repeated because this method is public and can
        // be called directly.
        if (deviceType == null) //TODO: No automatic detection of EFM device or/and not infoman yet
        {
            deviceType = Device.DeviceType.INFOMAN;
        }
        if (softwareNeeded) {
            softwareSelectionPossible = true;
        }
        TimeResourceSelectorPanel panel = new TimeResourceSelectorPanel(deviceType, resourceType, -1l, timeZoneId);
        // Resource selection is always enabled when softwareNeeded, and it is optional only when
        // software is not needed; the private dialog loop enforces the optional flag.
        panel.setResourceSelectionEnabled(softwareSelectionPossible);
        panel.setResourceSelectionOptional(!softwareNeeded);
        panel.setAdditionalResourceUploadEnabled(additionalResourceUploadEnabled);

        Collection<DatasyncResourceValue> resources;
        // A failed load degrades to an empty list, so the dialog still opens, just without
        // resources to pick.
        try {
            resources = remoteUpdateAdapter.getAvailableResources(deviceType, resourceType);
        } catch (Exception ex) {
            //resources not available
            log.log(Level.WARNING, "Loading the available resources runs into", ex);
            resources = new ArrayList<>();
        }

        if (deviceType.equals(Device.DeviceType.INFOMAN)) {
            if (datasyncAllowed) {
                if ("Software".equals(resourceType)) {
                    // For INFOMAN with datasync, the accepted archive types depend on
                    // resourceType; the panel and the resource list are already prepared before an
                    // unsupported type throws.
                    panel.setAcceptedResourceTypes(Resource.ResourceType.INFOMAN_INSTALL_ARCHIVE, Resource.ResourceType.INFOMAN_UPDATE_ARCHIVE);
                } else if ("Telit Modem Firmware".equals(resourceType)) {
                    panel.setAcceptedResourceTypes(Resource.ResourceType.MODEM_FIRMWARE);
                } else {
                    throw new UnsupportedOperationException("Unsupported resource type for device type '" + deviceType + "': " + resourceType);
                }
            } else {
                //update without datasync
                try {
                    // Without datasync, the list from getAvailableResources is replaced by the
                    // adapter's software list, no accepted types are set, and additional upload is
                    // forced off whatever the argument said.
                    resources = remoteUpdateAdapter.getAvailableSoftware();
                } catch (Exception ex) {
                    //resources not available
                    log.log(Level.WARNING, "Loading the available software runs into", ex);
                    resources = new ArrayList<>();
                }
                panel.setAdditionalResourceUploadEnabled(false);
            }
        } else if (deviceType.equals(Device.DeviceType.INFOMAN_EFM)) {
            // Removes, in place from the adapter's collection, every resource whose firmware
            // platform differs from the device's; nothing is removed when the device or its
            // platform is unknown.
            filterResources(resources, remoteDevice);
            if ("Software".equals(resourceType)) {
                panel.setAcceptedResourceTypes(Resource.ResourceType.APPLICATION_BOOT, Resource.ResourceType.APPLICATION);
            } else {
                throw new UnsupportedOperationException("Unsupported resource type for device type '" + deviceType + "': " + resourceType);
            }
        } else {
            throw new UnsupportedOperationException("Device type '" + deviceType + "' not supported yet");
        }
        // Resources are added after filtering, so the panel only shows the remaining ones; an
        // existing resource is preselected when a task is being updated.
        panel.addResources(resources);
        if (softwareResource != null) {
            panel.setSelectedResource(softwareResource);
        }
        return selectResource(panel);
    }

    /**
     * Shows the dialog repeatedly. OK without a resource while selection is required shows an
     * error and reopens the same panel. Any other option returns null. Otherwise it returns the
     * chosen resource, or a new empty placeholder when selection was optional, with validFrom set
     * to the scheduled time.
     */
    private static DatasyncResourceValue selectResource(TimeResourceSelectorPanel panel) {
        long scheduledUpdateTime = 0l;
        DatasyncResourceValue updateResource = null;
        Object option = null;
        do {
            // The title is taken from the bundle with the panel's resource type in lower case.
            option = DialogUtil.showMessageDialog(panel, NbBundle.getMessage(RemoteUpdateHandler.class, "RemoteUpdateHandler.title", panel.getResourceType().toLowerCase()), true, NotifyDescriptor.PLAIN_MESSAGE, NotifyDescriptor.OK_CANCEL_OPTION);
            if (DialogUtil.OK_OPTION.equals(option)) {
                scheduledUpdateTime = panel.getScheduledUpdateTime();
                updateResource = panel.getSelectedResource();
                // OK is accepted when selection is optional or a resource was chosen; only this
                // path leaves the loop while the option is still OK.
                if (panel.isResourceSelectionOptional() || updateResource != null) {
                    break;
                }
                String errorMessage = NbBundle.getMessage(RemoteUpdateHandler.class, "RemoteUpdateHandler.error.nosoftware", panel.getResourceType().toLowerCase());
                DialogUtil.showErrorDialog(errorMessage);
            }
        } while (DialogUtil.OK_OPTION.equals(option));
        // Cancel or any other non-OK result discards the panel's values.
        if (!DialogUtil.OK_OPTION.equals(option)) {
            return null;
        }
        // Given the loop above, a null resource can only reach here when selection is optional;
        // the inner check keeps the rule explicit.
        if (updateResource == null) {
            if (!panel.isResourceSelectionOptional()) {
                return null;
            }
            updateResource = new DatasyncResourceValue(); //empty resource carrying only the scheduled time
        }
        // validFrom is set on the object the panel returned, so a preselected resource passed in
        // by the caller is changed as well.
        updateResource.setValidFrom(scheduledUpdateTime);
        return updateResource;
    }

    /**
     * Builds one task per device without a dialog, all with the same start time and an empty
     * resource list, keyed by unit id; a later device with the same unit id replaces the earlier
     * entry.
     */
    public static Map<Long, DatasyncTaskValue> createDatasyncTasks(boolean softwareNeeded, List<RemoteDevice> infomans, String resourceType, long updateTime) throws Exception {
        Map<Long, DatasyncTaskValue> ret = new HashMap<>();
        for (RemoteDevice infoman : infomans) {
            long unitId = infoman.getUnitId();
            String serialNumber = infoman.getSerialNumber();
            //create task
            DatasyncTaskValue task = new DatasyncTaskValue();
            task.setClientId(unitId);
            task.setClientSerialNumber(serialNumber);
            if ("Telit Modem Firmware".equals(resourceType)) {
                task.setIdentifier("TELIT_MODEM_UPDATE");
                task.setTaskInfo("telitModemFirmwareUpdate");
            } else if ("Software".equals(resourceType)) {
                task.setIdentifier("REMOTE_UPDATE");
                task.setTaskInfo("softwareUpdate");
            } else {
                log.log(Level.WARNING, "Unknown resource type: {0}. Use software identifiers.", resourceType);
                task.setIdentifier("REMOTE_UPDATE");
                task.setTaskInfo("softwareUpdate");
            }
            task.setValidFrom(updateTime);
            task.setResources(new ArrayList<>());
            ret.put(unitId, task);
        }
        return ret;
    }

    /**
     * Convenience overload that takes the device details from the infoman and its server, as the
     * first createDatasyncTask does.
     */
    public static DatasyncTaskValue updateDatasyncTask(DatasyncTaskValue task, RemoteInfoman infoman) throws Exception {
        return updateDatasyncTask(task, infoman.getUnitId(), infoman.getSerialNumber(), infoman.getSoftwareVersion(), infoman.getDeviceType(),
                infoman.getServer().getRemoteUpdateAdapter(), infoman.getServer().getTimeZoneID());
    }

    /**
     * Re-opens the dialog for an existing task and returns a new task carrying its id; the passed
     * task is not changed. Returns null on cancel or when a required resource was not chosen, and
     * throws for a null or unknown taskInfo.
     */
    public static DatasyncTaskValue updateDatasyncTask(DatasyncTaskValue task, long unitId, String infomanSerialNumber, String infomanSoftwareVersion, Device.DeviceType deviceType, RemoteUpdateAdapter remoteUpdateAdapter,
            String timeZoneId) throws Exception {
        if (deviceType == null) //TODO: No automatic detection of EFM device or/and not infoman yet
        {
            deviceType = Device.DeviceType.INFOMAN;
        }
        String taskInfo = task.getTaskInfo();
        List<DatasyncResourceValue> currentResources = task.getResources();
        String resourceType = null;
        DatasyncResourceValue softwareResource = null;
        boolean softwareNeeded = false;
        boolean softwareSelectionPossible = false;
        if (taskInfo != null) {
            if (taskInfo.equals("telitModemFirmwareUpdate")) {
                resourceType = "Telit Modem Firmware";
                // The expected RESOURCE_TYPE metainfo value is the device type's string form
                // followed by the resource type with spaces removed, here "TelitModemFirmware".
                String remoteResourceType = deviceType.toString() + StringUtils.remove(resourceType, ' ');
                softwareNeeded = true;
                softwareSelectionPossible = true;
                // The first resource whose RESOURCE_TYPE metainfo matches becomes the preselected
                // resource; the inner break only leaves that resource's metainfo list.
                for (DatasyncResourceValue value : currentResources) {
                    List<DatasyncMetainfoValue> metaInfos = value.getMetainfos();
                    for (DatasyncMetainfoValue meta : metaInfos) {
                        if (meta.getKey().equals(MetaInfoKey.RESOURCE_TYPE.toString())) {
                            if (meta.getValue().equals(remoteResourceType)) {
                                softwareResource = value;
                                break;
                            }
                        }
                    }
                    if (softwareResource != null) {
                        break;
                    }
                }
            } else if (taskInfo.equals("softwareUpdate")) {
                resourceType = "Software";
                String remoteResourceType = deviceType.toString() + StringUtils.remove(resourceType, ' ');
                softwareNeeded = true;
                softwareSelectionPossible = true;
                // An INFOMAN_CONFIG TYPE entry on any resource makes software optional. The outer
                // loop stops only once both a config entry and a matching resource have been seen,
                // so until then a later matching resource replaces an earlier one.
                for (DatasyncResourceValue value : currentResources) {
                    List<DatasyncMetainfoValue> metaInfos = value.getMetainfos();
                    for (DatasyncMetainfoValue meta : metaInfos) {
                        if (meta.getKey().equals(MetaInfoKey.TYPE.toString())) {
                            if (meta.getValue().equals("INFOMAN_CONFIG")) {
                                softwareNeeded = false;
                                break;
                            }
                        } else if (meta.getKey().equals(MetaInfoKey.RESOURCE_TYPE.toString())) {
                            if (meta.getValue().equals(remoteResourceType)) {
                                softwareResource = value;
                                break;
                            }
                        }
                    }
                    if (!softwareNeeded && softwareResource != null) {
                        break;
                    }
                }
            } else {
                throw new UnsupportedOperationException("Cannot update '" + taskInfo + "' task!");
            }
            if (softwareNeeded) {
                softwareSelectionPossible = true;
            }
            boolean additionalResourceUploadEnabled = true;
            // Unlike task creation, datasync is never disabled here and true is passed below; the
            // version only decides whether additional upload is allowed.
            if (deviceType.equals(Device.DeviceType.INFOMAN)) {
                boolean versionGreaterOrEqualToDatasyncVersion = false;
                if (infomanSoftwareVersion != null) {
                    versionGreaterOrEqualToDatasyncVersion = VersionsCompareUtil.isVersionGreaterOrEqual(infomanSoftwareVersion, "1.12.0");
                }
                if (!versionGreaterOrEqualToDatasyncVersion) {
                    additionalResourceUploadEnabled = false;
                }
            }
            // The existing resource is preselected, and no remote device is passed, so EFM
            // resources are not filtered.
            DatasyncResourceValue updateResource = selectResource(true, softwareNeeded, softwareSelectionPossible, additionalResourceUploadEnabled, deviceType, resourceType, remoteUpdateAdapter, timeZoneId, softwareResource, null);
            if (updateResource == null) {
                return null;
            }
            // As in createDatasyncTask, the time is read before a nameless placeholder resource is
            // discarded.
            long scheduledUpdateTime = updateResource.getValidFrom();
            String resName = updateResource.getResourceName();
            if (resName == null) { // new resource
                updateResource = null; //if software needed, this ends the selection
            }
            //update task
            DatasyncTaskValue updatedTask = new DatasyncTaskValue();
            // Task id, identifier and taskInfo are kept from the original task; client id and
            // serial come from the arguments, and the start time and resource come from the
            // dialog.
            updatedTask.setTaskId(task.getTaskId());
            updatedTask.setClientId(unitId);
            updatedTask.setClientSerialNumber(infomanSerialNumber);
            updatedTask.setIdentifier(task.getIdentifier());
            updatedTask.setTaskInfo(taskInfo);
            updatedTask.setValidFrom(scheduledUpdateTime);
            ArrayList<DatasyncResourceValue> taskResources = new ArrayList<>();
            if (updateResource != null) {
                taskResources.add(updateResource);
            }
            updatedTask.setResources(taskResources);
            // A required resource that was not chosen discards the rebuilt task, matching
            // createDatasyncTask.
            if (softwareNeeded && updateResource == null) {
                return null;
            }
            return updatedTask;
        } else {
            throw new UnsupportedOperationException("Cannot update task without TaskInfo!");
        }
    }

    /**
     * Returns null for a null device, a failing getEnv (logged as severe), a null environment, a
     * missing or blank "hardware" entry, or a string without the platform marker.
     */
    protected static String getHardwarePlatform(RemoteDevice remoteDevice) {
        if (remoteDevice == null) {
            return null;
        }
        Map<String, Object> env;
        try {
            env = remoteDevice.getEnv();
        } catch (Exception ex) {
            log.log(Level.SEVERE, "Runs for " + remoteDevice.getName() + " into", ex);
            return null;
        }
        if (env == null) {
            return null;
        }
        // trimToNull turns a missing or blank hardware value into null, so whitespace counts as
        // unknown.
        String hwPlatformStr = StringUtils.trimToNull((String) env.get("hardware"));
        if (hwPlatformStr == null) {
            return null;
        }
        return extractHardwarePlatform(hwPlatformStr);
    }

    /**
     * Works through the iterator, so the caller's collection itself shrinks. A resource is kept
     * only when the platform derived from its name equals the device's; names with an unrecognised
     * suffix map to null and are removed.
     */
    protected static void filterResources(Collection<DatasyncResourceValue> resources, RemoteDevice remoteDevice) {
        if (remoteDevice == null) {
            return;
        }
        String hardwarePlatform = getHardwarePlatform(remoteDevice);
        if (hardwarePlatform != null) {
            Iterator<DatasyncResourceValue> it = resources.iterator();
            while (it.hasNext()) {
                DatasyncResourceValue resource = it.next();
                String platform = getHardwarePlatformOfFirmware(resource.getResourceName());
                if (!hardwarePlatform.equals(platform)) {
                    it.remove();
                }
            }
        }
    }

    /**
     * Example: "Board GenLoc53e-rev2" gives a reduced string "GenLoc53e-rev2", indexOfAny finds
     * the '-' at index 9, and the result is "GenLoc53e". Without a following space or hyphen the
     * rest of the string is returned, and without the marker the result is null.
     */
    protected static String extractHardwarePlatform(String hardware) {
        String hwPlatform = null;
        int beginIndex = hardware.indexOf(HW_PLATFORM_KEY);
        if (beginIndex > -1) {
            String hardwareReduced = hardware.substring(beginIndex);
            int endIndex = StringUtils.indexOfAny(hardwareReduced, ' ', '-');
            if (endIndex > -1) {
                hwPlatform = hardwareReduced.substring(0, endIndex);
            } else {
                hwPlatform = hardwareReduced;
            }
        }
        return hwPlatform;
    }

    /**
     * Maps a firmware file name suffix to a platform name. The returned names are compared with
     * extractHardwarePlatform results, so they must use that same marker-based form, and any other
     * suffix or a null path gives null.
     */
    protected static String getHardwarePlatformOfFirmware(String softwareFilePath) {
        if (softwareFilePath == null) {
            return null;
        }
        if (softwareFilePath.endsWith("_boot.bin")) {
            return "GenLoc53e";
        }
        if (softwareFilePath.endsWith("_boot_sdram_lzo.bin") || softwareFilePath.endsWith("_boot_sdram_none.bin")) {
            return "GenLoc54e";
        }
        
        return null;
    }

}

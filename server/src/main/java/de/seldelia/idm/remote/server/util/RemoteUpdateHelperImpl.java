/*
 * Schedules configuration updates for a group of remote devices through a server's remote update
 * adapter, optionally together with a software resource. updateRemoteDevices runs on the calling
 * thread: it finds a server and time zone from the devices, checks the server's capability and the
 * hardware-platform consistency, gets a resource from RemoteUpdateHandler.selectResource and
 * builds datasync tasks for the devices. It then hands everything to
 * ScheduleConfigurationUpdatesTask on a new thread. That task attaches each unit's configuration
 * file, or only its changed lines, as a resource. It sends the tasks to the server in one batch
 * call or one at a time, and reports the outcome in dialogs.
 */
package de.seldelia.idm.remote.server.util;

import de.seldelia.domain.values.datasync.DatasyncMetainfoValue;
import de.seldelia.domain.values.datasync.DatasyncResourceValue;
import de.seldelia.domain.values.datasync.DatasyncTaskValue;
import de.seldelia.idm.core.gui.navigation.api.Capability;
import de.seldelia.idm.core.gui.navigation.api.Device.DeviceType;
import de.seldelia.idm.core.gui.navigation.api.RemoteDevice;
import de.seldelia.idm.core.gui.util.DialogUtil;
import de.seldelia.idm.core.util.Configuration;
import de.seldelia.idm.core.util.RemoteUpdateHelper;
import de.seldelia.idm.remote.server.api.EFMServer;
import de.seldelia.idm.remote.server.api.RemoteInfoman;
import de.seldelia.idm.software.archive.api.AbstractInfomanEFMSoftwareBundle;
import de.seldelia.idm.software.archive.api.InfomanSoftwareArchiveManager;
import de.seldelia.idm.software.archive.util.ChecksumUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.netbeans.api.progress.ProgressHandle;
import org.netbeans.api.progress.ProgressHandleFactory;
import org.openide.util.Lookup;
import org.openide.util.NbBundle;
import org.openide.util.lookup.ServiceProvider;

/**
 * <p>Helper implementation for updating devices on remotes.</p>
 *
 */
@ServiceProvider(service = RemoteUpdateHelper.class)
public class RemoteUpdateHelperImpl implements RemoteUpdateHelper {
    /**
     * Static logger shared by the outer class and the inner task, which reports per-unit failures
     * and the diff-update choice through it.
     */
    private static final Logger log = Logger.getLogger(RemoteUpdateHelperImpl.class.getName());
    
    /**
     * Needs at least one RemoteInfoman key whose getServer() is non-null, or it throws
     * IllegalArgumentException. Each other stop ends quietly after a dialog or user choice: a
     * missing capability, an inconsistent platform, a declined question, or no selected resource.
     * It returns as soon as the worker thread starts, so callers never see whether scheduling
     * worked; the thread reports that in dialogs.
     */
    @Override
    public void updateRemoteDevices(final boolean datasyncAllowed, final String groupName, final DeviceType deviceType,
            final Map<RemoteDevice, Configuration> devicesConfigurationsMap) throws Exception{
        //Calculate the time zone to be used
        EFMServer server = null;
        // Starts with the local default zone, but a server's getTimeZoneID() replaces it below
        // even when that is null, so the fallback is applied again further down.
        String timeZoneId = TimeZone.getDefault().getID();
        // Copied into a list once so the same device order feeds both the server search and
        // createDatasyncTasks.
        final List<RemoteDevice> devices = new ArrayList<>(devicesConfigurationsMap.keySet());
        // Stops at the first server that reports a non-null time zone id; server keeps whatever
        // the last RemoteInfoman returned, and devices of other types are ignored.
        for (final RemoteDevice device : devices) {
            if (device instanceof RemoteInfoman) {
                server = ((RemoteInfoman) device).getServer();
                if (server == null) {
                    continue;
                }
                timeZoneId = server.getTimeZoneID();
                if (timeZoneId != null) {
                    break;
                }
            }
        }
        // Reached with server null when no key is a RemoteInfoman or the last one read had no
        // server.
        if (server == null) {
            throw new IllegalArgumentException("No server found in given devices");
        }
        //Check if possible for given device type
        if (deviceType.equals(DeviceType.INFOMAN_EFM)) {
            if (!server.getCapabilities().contains(Capability.INFOMANEFM_CONFIG_UPDATE)) {
                DialogUtil.showErrorDialog(NbBundle
                        .getMessage(RemoteUpdateHelperImpl.class, "RemoteUpdateHelperImpl.updateRemoteDevices.server"));
                return;
            }
        }
        //Ensure consistent hardware platform
        switch (RemoteUpdateHandler.getHardwarePlatformConsistancy(devicesConfigurationsMap.keySet())) {
            case NOT_CONSISTENT: {
                DialogUtil.showErrorDialog(NbBundle
                        .getMessage(RemoteUpdateHelperImpl.class,
                                "RemoteUpdateHelperImpl.updateRemoteDevices.hardwarPlatformNotConsistent"));
                return;
            }
            case UNKOWN: {
                // Any answer other than OK, including closing the dialog, counts as a refusal.
                final Object option = DialogUtil
                        .showOkCancelQuestionDialog(NbBundle
                                .getMessage(RemoteUpdateHelperImpl.class,
                                        "RemoteUpdateHelperImpl.updateRemoteDevices.couldNotDetermine"));
                if (!DialogUtil.OK_OPTION.equals(option)) {
                    //User did not want to update
                    return;
                }
                break;
            }
            default: {
                //All fine
            }
        }
        // Covers the case where the loop above took a null time zone id from a server and never
        // found a non-null one.
        if (timeZoneId == null) {
            timeZoneId = TimeZone.getDefault().getID();
        }
        //Schedule an update
        final boolean canCreateBatchTasks =
                datasyncAllowed && server.getCapabilities().contains(Capability.CREATE_BATCH_TASK);
        // A null result means no resource was chosen, and nothing is scheduled.
        DatasyncResourceValue updateResource = RemoteUpdateHandler.selectResource(datasyncAllowed, false, true,
                canCreateBatchTasks, deviceType, "Software", server.getRemoteUpdateAdapter(), timeZoneId, null, null);
        if (updateResource == null) {
            return;
        }
        // The valid-from time is read before the name check, so it is still used as the schedule
        // time when the resource itself is dropped.
        final long scheduledUpdateTime = updateResource.getValidFrom();
        final String resName = updateResource.getResourceName();
        // A resource without a name is treated as no software resource. The worker then takes the
        // one-task-at-a-time path and appends no software resource.
        if (resName == null) {
            updateResource = null;
        }
        // The resulting tasks carry the client ids that the worker later looks up as unit ids. A
        // null or empty result schedules nothing and shows no dialog.
        final Map<Long, DatasyncTaskValue> tasks =
                RemoteUpdateHandler.createDatasyncTasks(false, devices, "Software", scheduledUpdateTime);
        if (tasks != null && !tasks.isEmpty()) {
            final Runnable updateConfigurationTask =
                    new ScheduleConfigurationUpdatesTask(deviceType, groupName, server, scheduledUpdateTime,
                            new ArrayList<>(tasks.values()), updateResource, devicesConfigurationsMap);
            // Runs on its own thread so the calling thread is not held up by file reading, diffing
            // and server calls. The name carries the group and server so the thread can be
            // identified in thread dumps.
            final Thread thread = new Thread(updateConfigurationTask);
            thread.setName("Group Configuration Update Task (GroupName: " + groupName + "/ServerName:"
                    + server.getName() + ")");
            thread.start();
        }
        
    }
    
    /**
     * Worker that turns the prepared tasks into server-side tasks. All state is fixed in the
     * constructor, and run is meant to execute once on the thread started above.
     */
    private class ScheduleConfigurationUpdatesTask implements Runnable {
        private final DeviceType deviceType;
        private final String groupName;
        private final EFMServer server;
        /**
         * Its size drives the determinate progress bar and decides whether "all failed" or "some
         * failed" is reported.
         */
        private final List<DatasyncTaskValue> tasks;
        /**
         * May be null. When it is null the batch path is never used.
         */
        private final DatasyncResourceValue softwareResource;
        /**
         * Keyed by unit id. If two devices share a unit id, the later one in iteration order wins.
         */
        private final Map<Long, RemoteDevice> devicesMap;
        /**
         * Keyed by unit id. A task whose client id has no entry here is counted as failed.
         */
        private final Map<Long, Configuration> configurationsMap;
        /**
         * Only shown to the user, as a Date, in the success dialog.
         */
        private final long scheduledUpdateTime;
        /**
         * Written only in the constructor. It decides whether the diff-update question is asked at
         * all.
         */
        private volatile boolean containsInfomanEFM = false;
        
        /**
         * Re-keys the device-to-configuration map by unit id so each task's client id can find its
         * configuration and device. While doing so it records whether any device is an
         * INFOMAN_EFM.
         */
        public ScheduleConfigurationUpdatesTask(final DeviceType deviceType, final String groupName,
                final EFMServer server, final long scheduledUpdateTime, final List<DatasyncTaskValue> tasks,
                final DatasyncResourceValue softwareResource,
                final Map<RemoteDevice, Configuration> devicesConfigurationsMap) {
            this.deviceType = deviceType;
            this.groupName = groupName;
            this.server = server;
            this.tasks = tasks;
            this.softwareResource = softwareResource;
            this.scheduledUpdateTime = scheduledUpdateTime;
            this.configurationsMap = new HashMap<>();
            Iterator<RemoteDevice> ite = devicesConfigurationsMap.keySet().iterator();
            while (ite.hasNext()) {
                final RemoteDevice device = ite.next();
                final long unitId = device.getUnitId();
                this.configurationsMap.put(unitId, devicesConfigurationsMap.get(device));
            }
            this.devicesMap = new HashMap<>();
            ite = devicesConfigurationsMap.keySet().iterator();
            while (ite.hasNext()) {
                final RemoteDevice device = ite.next();
                final long unitId = device.getUnitId();
                this.devicesMap.put(unitId, device);
                if (!this.containsInfomanEFM && ObjectUtils.equals(DeviceType.INFOMAN_EFM, device.getDeviceType())) {
                    this.containsInfomanEFM = true;
                }
            }
        }
        
        /**
         * The outcome lists are filled per unit, and the finally block always ends the progress
         * handle and picks the closing dialog from them, even after a cancel or an unexpected
         * exception.
         */
        @Override
        public void run() {
            //Progress bar
            final String displayName =
                    NbBundle.getMessage(RemoteUpdateHelperImpl.class,
                            "RemoteUpdateHelperImpl.ScheduleSoftwareUpdatesTask.progressHandle.name", this.deviceType,
                            this.groupName, this.server.getName());
            final ProgressHandle handle = ProgressHandleFactory.createHandle(displayName);
            handle.start();
            handle.switchToIndeterminate();
            //Update
            final List<Long> failedTasks = new ArrayList<>();
            final List<Long> successfulTasks = new ArrayList<>();
            try {
                // Yes turns diffs on and Cancel ends the run with no tasks and no dialog. Any
                // other answer, such as No or closing the dialog, means full updates.
                boolean performDiffUpdates = false;
                //Ask user if diff should be created
                if (this.containsInfomanEFM) {
                    final Object answer =
                            DialogUtil
                                    .showYesNoCancelQuestionDialog(
                                            NbBundle.getMessage(
                                                    RemoteUpdateHelperImpl.class,
                                                    "RemoteUpdateHelperImpl.ScheduleSoftwareUpdatesTask.performDiffUpdate.msg"),
                                            NbBundle.getMessage(
                                                    RemoteUpdateHelperImpl.class,
                                                    "RemoteUpdateHelperImpl.ScheduleSoftwareUpdatesTask.performDiffUpdate.title"));
                    if (DialogUtil.YES_OPTION.equals(answer)) {
                        log.info("Performing diff updates if possible.");
                        performDiffUpdates = true;
                    } else if (DialogUtil.CANCEL_OPTION.equals(answer)) {
                        log.info("User canceled configuration update.");
                        return;
                    } else {
                        log.info("Performing full updates.");
                    }
                }
                // One progress unit per task.
                handle.switchToDeterminate(this.tasks.size());
                // The batch path needs both the server capability and a software resource.
                // Otherwise each task is created separately below.
                if (this.server.getCapabilities().contains(Capability.CREATE_BATCH_TASK) && this.softwareResource
                        != null) {
                    final List<DatasyncTaskValue> preparedTasks = new ArrayList<>();
                    for (int i = 0; i < this.tasks.size(); i++) {
                        final DatasyncTaskValue task = this.tasks.get(i);
                        handle.progress(NbBundle.getMessage(
                                RemoteUpdateHelperImpl.class,
                                "RemoteUpdateHelperImpl.ScheduleSoftwareUpdatesTask.prepare.progress.msg",
                                task.getClientId()));
                        // The task's client id is used as a unit id, so it must match
                        // device.getUnitId() of the device it was built for.
                        final long unitId = task.getClientId();
                        try {
                            final Configuration configuration = this.configurationsMap.get(unitId);
                            if (configuration == null) {
                                // Thrown into the catch below so the unit is logged and counted as
                                // failed, not silently skipped.
                                throw new UnsupportedOperationException("Could not find a configuration for unit "
                                        + unitId);
                            }
                            File configurationFile = configuration.getFile();
                            // Taken before any diff swap, so the resource keeps the original file
                            // name even when a temporary diff file is sent.
                            final String configurationFileName = configurationFile.getName();
                            // Diffs apply only to INFOMAN_EFM devices. For other types the full
                            // file is sent even when diffs were chosen.
                            if (performDiffUpdates) {
                                final RemoteDevice device = this.devicesMap.get(unitId);
                                if (device != null) {
                                    final DeviceType devType = device.getDeviceType();
                                    if (ObjectUtils.equals(DeviceType.INFOMAN_EFM, devType)) {
                                        try {
                                            final String swVersion = device.getSoftwareVersion();
                                            // Stays null when no bundle from the archive has
                                            // exactly the device's software version; it is passed
                                            // to openConfiguration in either case.
                                            AbstractInfomanEFMSoftwareBundle bundle = null;
                                            final InfomanSoftwareArchiveManager manager =
                                                    Lookup.getDefault().lookup(InfomanSoftwareArchiveManager.class);
                                            final Collection<AbstractInfomanEFMSoftwareBundle> bundles =
                                                    manager.findInfomanEFMBundle(swVersion);
                                            for (final AbstractInfomanEFMSoftwareBundle b : bundles) {
                                                if (b.getVersion().equals(swVersion)) {
                                                    bundle = b;
                                                    break;
                                                }
                                            }
                                            final Configuration currentConfig = device.openConfiguration(bundle);
                                            final File currentConfigFile = currentConfig.getFile();
                                            final List<String> atCmds = FileUtils.readLines(configurationFile);
                                            final List<String> currentATcmds = FileUtils.readLines(currentConfigFile);
                                            final List<String> diffATcmds = new ArrayList<>();
                                            // Only lines containing "=" can enter the diff, and a
                                            // line is kept unless the identical line exists in the
                                            // device's current file. Example: new lines AT+A=1,
                                            // AT+B=2 and ATZ against current lines AT+A=1 and
                                            // AT+B=3 give the diff AT+B=2.
                                            for (final String cmd : atCmds) {
                                                if (cmd.contains("=")) {
                                                    boolean cmdEqual = false;
                                                    // StringUtils.split drops empty tokens, so a line
                                                    // made only of "=" signs yields an empty array. The
                                                    // index then throws and lands in the catch below,
                                                    // which falls back to the full file.
                                                    final String key = StringUtils.split(cmd, "=")[0];
                                                    for (final String currentCmd : currentATcmds) {
                                                        if (currentCmd.startsWith(key) && currentCmd.equals(cmd)) {
                                                            cmdEqual = true;
                                                            break;
                                                        }
                                                    }
                                                    if (!cmdEqual) {
                                                        diffATcmds.add(cmd);
                                                    }
                                                }
                                            }
                                            // With nothing changed the unit is skipped entirely.
                                            // No task is prepared and it is counted neither failed
                                            // nor successful.
                                            if (diffATcmds.isEmpty()) {
                                                continue;
                                            }
                                            // The prefix always has at least three characters
                                            // because of "_diff", as createTempFile requires. The
                                            // suffix has no dot, so the name simply ends in
                                            // "iefm".
                                            final File tmpDiffConfigFile =
                                                    File.createTempFile(configurationFileName + "_diff", "iefm");
                                            // The temporary file is deleted when the JVM exits,
                                            // not after upload, so its contents stay readable
                                            // until then.
                                            FileUtils.forceDeleteOnExit(tmpDiffConfigFile);
                                            FileUtils.writeLines(tmpDiffConfigFile, diffATcmds);
                                            configurationFile = tmpDiffConfigFile;
                                        } catch (final Exception ex) {
                                            // Any failure while building the diff, such as a
                                            // missing archive manager, an unreadable file or a
                                            // failed openConfiguration, only logs and keeps the
                                            // full configuration file.
                                            log.log(Level.INFO, "Diff update not possible, because", ex);
                                        }
                                        
                                    }
                                }
                            }
                            // Copied before adding, so the list getResources returned is not
                            // changed in place.
                            List<DatasyncResourceValue> resources = task.getResources();
                            if (resources == null) {
                                resources = new ArrayList<>();
                            } else {
                                resources = new ArrayList<>(resources);
                            }
                            // Reading or checksumming failures land in the catch below and count
                            // the unit as failed.
                            final byte[] config = fileToByteArray(configurationFile);
                            final String checksum = ChecksumUtil.generateSHA1Checksum(config);
                            final DatasyncResourceValue resource = new DatasyncResourceValue();
                            resource.setResource(config);
                            resource.setResourceName(configurationFileName);
                            resource.setChecksum(checksum);
                            // Five entries describe the attached file: checksum type, checksum,
                            // original file name, content type and resource type.
                            final ArrayList<DatasyncMetainfoValue> metaInfos = new ArrayList<>();
                            DatasyncMetainfoValue info = new DatasyncMetainfoValue();
                            info.setKey(de.seldelia.domain.values.infoman.MetaInfoKey.CHECKSUM_TYPE.toString());
                            info.setValue("SHA1");
                            metaInfos.add(info);
                            info = new DatasyncMetainfoValue();
                            info.setKey(de.seldelia.domain.values.infoman.MetaInfoKey.CHECKSUM.toString());
                            info.setValue(checksum);
                            metaInfos.add(info);
                            info = new DatasyncMetainfoValue();
                            info.setKey(de.seldelia.domain.values.infoman.MetaInfoKey.FILE_NAME.toString());
                            info.setValue(configurationFileName);
                            metaInfos.add(info);
                            info = new DatasyncMetainfoValue();
                            info.setKey(de.seldelia.domain.values.infoman.MetaInfoKey.CONTENT_TYPE.toString());
                            info.setValue("text/plain");
                            metaInfos.add(info);
                            info = new DatasyncMetainfoValue();
                            info.setKey(de.seldelia.domain.values.infoman.MetaInfoKey.TYPE.toString());
                            info.setValue("INFOMAN_CONFIG");
                            metaInfos.add(info);
                            resource.setMetainfos(metaInfos);
                            // The configuration goes first, ahead of any resources the task
                            // already had. In this path the software resource is not attached per
                            // task.
                            resources.add(0, resource);
                            task.setResources(resources);
                            preparedTasks.add(task);
                        } catch (final Exception ex) {
                            log.log(Level.WARNING,
                                    "Failed to prepare configuration update task for unit " + unitId, ex);
                            failedTasks.add(unitId);
                        }
                    }
                    // Sending the batch has no per-unit progress, so the bar goes back to
                    // indeterminate.
                    handle.switchToIndeterminate();
                    handle.progress(NbBundle.getMessage(
                            RemoteUpdateHelperImpl.class,
                            "RemoteUpdateHelperImpl.ScheduleSoftwareUpdatesTask.create.progress.msg"));
                    // All prepared tasks go to the server in one call, with the software resource
                    // given once for the batch rather than added to each task. A unit counts as
                    // successful once the server has created its task.
                    for (final DatasyncTaskValue createdTask : this.server.getRemoteUpdateAdapter()
                            .createTasks(this.deviceType, preparedTasks, this.softwareResource)) {
                        // Units prepared but missing from the returned list are counted neither
                        // successful nor failed. An exception from createTasks goes to the outer
                        // catch, where prepared units are left uncounted.
                        successfulTasks.add(createdTask.getClientId());
                    }
                } else {
                    // One server call per task. Preparation repeats the batch path above, except
                    // that the software resource, when present, is appended to each task's
                    // resources.
                    for (int i = 0; i < this.tasks.size(); i++) {
                        final DatasyncTaskValue task = this.tasks.get(i);
                        handle.progress(NbBundle.getMessage(
                                RemoteUpdateHelperImpl.class,
                                "RemoteUpdateHelperImpl.ScheduleSoftwareUpdatesTask.progress.msg",
                                task.getClientId()));
                        final long unitId = task.getClientId();
                        try {
                            final Configuration configuration = this.configurationsMap.get(unitId);
                            // A missing configuration counts the unit as failed through the catch
                            // below.
                            if (configuration == null) {
                                throw new UnsupportedOperationException("Could not find a configuration for unit "
                                        + unitId);
                            }
                            File configurationFile = configuration.getFile();
                            // Captured before any diff swap so the resource keeps the original
                            // name.
                            final String configurationFileName = configurationFile.getName();
                            // Same diff as in the batch path: only INFOMAN_EFM devices, and only
                            // lines with "=" that don't appear unchanged in the device's current
                            // file.
                            if (performDiffUpdates) {
                                final RemoteDevice device = this.devicesMap.get(unitId);
                                if (device != null) {
                                    final DeviceType devType = device.getDeviceType();
                                    if (ObjectUtils.equals(DeviceType.INFOMAN_EFM, devType)) {
                                        try {
                                            final String swVersion = device.getSoftwareVersion();
                                            AbstractInfomanEFMSoftwareBundle bundle = null;
                                            final InfomanSoftwareArchiveManager manager =
                                                    Lookup.getDefault().lookup(InfomanSoftwareArchiveManager.class);
                                            final Collection<AbstractInfomanEFMSoftwareBundle> bundles =
                                                    manager.findInfomanEFMBundle(swVersion);
                                            for (final AbstractInfomanEFMSoftwareBundle b : bundles) {
                                                if (b.getVersion().equals(swVersion)) {
                                                    bundle = b;
                                                    break;
                                                }
                                            }
                                            final Configuration currentConfig = device.openConfiguration(bundle);
                                            final File currentConfigFile = currentConfig.getFile();
                                            final List<String> atCmds = FileUtils.readLines(configurationFile);
                                            final List<String> currentATcmds = FileUtils.readLines(currentConfigFile);
                                            final List<String> diffATcmds = new ArrayList<>();
                                            for (final String cmd : atCmds) {
                                                if (cmd.contains("=")) {
                                                    boolean cmdEqual = false;
                                                    final String key = StringUtils.split(cmd, "=")[0];
                                                    for (final String currentCmd : currentATcmds) {
                                                        if (currentCmd.startsWith(key) && currentCmd.equals(cmd)) {
                                                            cmdEqual = true;
                                                            break;
                                                        }
                                                    }
                                                    if (!cmdEqual) {
                                                        diffATcmds.add(cmd);
                                                    }
                                                }
                                            }
                                            if (diffATcmds.isEmpty()) {
                                                // An empty diff skips the unit. It gets no task, no
                                                // result entry and no progress update.
                                                continue;
                                            }
                                            final File tmpDiffConfigFile =
                                                    File.createTempFile(configurationFileName + "_diff", "iefm");
                                            FileUtils.forceDeleteOnExit(tmpDiffConfigFile);
                                            FileUtils.writeLines(tmpDiffConfigFile, diffATcmds);
                                            configurationFile = tmpDiffConfigFile;
                                        } catch (final Exception ex) {
                                            // Any failure while diffing falls back to sending the
                                            // full file.
                                            log.log(Level.INFO, "Diff update not possible, because", ex);
                                        }
                                        
                                    }
                                }
                            }
                            // Copied so adding resources leaves the list returned by getResources
                            // unchanged.
                            List<DatasyncResourceValue> resources = task.getResources();
                            if (resources == null) {
                                resources = new ArrayList<>();
                            } else {
                                resources = new ArrayList<>(resources);
                            }
                            final byte[] config = fileToByteArray(configurationFile);
                            final String checksum = ChecksumUtil.generateSHA1Checksum(config);
                            final DatasyncResourceValue resource = new DatasyncResourceValue();
                            resource.setResource(config);
                            resource.setResourceName(configurationFileName);
                            resource.setChecksum(checksum);
                            final ArrayList<DatasyncMetainfoValue> metaInfos = new ArrayList<>();
                            DatasyncMetainfoValue info = new DatasyncMetainfoValue();
                            info.setKey(de.seldelia.domain.values.infoman.MetaInfoKey.CHECKSUM_TYPE.toString());
                            info.setValue("SHA1");
                            metaInfos.add(info);
                            info = new DatasyncMetainfoValue();
                            info.setKey(de.seldelia.domain.values.infoman.MetaInfoKey.CHECKSUM.toString());
                            info.setValue(checksum);
                            metaInfos.add(info);
                            info = new DatasyncMetainfoValue();
                            info.setKey(de.seldelia.domain.values.infoman.MetaInfoKey.FILE_NAME.toString());
                            info.setValue(configurationFileName);
                            metaInfos.add(info);
                            info = new DatasyncMetainfoValue();
                            info.setKey(de.seldelia.domain.values.infoman.MetaInfoKey.CONTENT_TYPE.toString());
                            info.setValue("text/plain");
                            metaInfos.add(info);
                            info = new DatasyncMetainfoValue();
                            info.setKey(de.seldelia.domain.values.infoman.MetaInfoKey.TYPE.toString());
                            info.setValue("INFOMAN_CONFIG");
                            metaInfos.add(info);
                            resource.setMetainfos(metaInfos);
                            // The configuration comes first and the software resource last, after
                            // any resources already on the task.
                            resources.add(0, resource);
                            if (this.softwareResource != null) {
                                resources.add(this.softwareResource);
                            }
                            task.setResources(resources);
                            final DatasyncTaskValue createdTask =
                                    this.server.getRemoteUpdateAdapter().createTask(this.deviceType, task);
                            // A null result from createTask counts as failed without an exception.
                            // Each loop pass adds at most one entry to failedTasks or
                            // successfulTasks.
                            if (createdTask == null) {
                                failedTasks.add(unitId);
                            } else {
                                successfulTasks.add(unitId);
                            }
                        } catch (final Exception ex) {
                            // Per-unit catch, so scheduling continues with the next task.
                            log.log(Level.WARNING,
                                    "Failed to schedule configuration update task for unit " + unitId, ex);
                            failedTasks.add(unitId);
                        }
                        // Reports the loop index, which starts at zero.
                        handle.progress(NbBundle.getMessage(
                                RemoteUpdateHelperImpl.class,
                                "RemoteUpdateHelperImpl.ScheduleSoftwareUpdatesTask.progress.done.msg", unitId), i);
                    }
                }
            } catch (final Exception ex) {
                // Catches errors outside the per-unit handlers, such as capability lookups,
                // dialogs or the batch createTasks call. The finally block still runs, so a
                // failure summary may follow this dialog.
                log.log(Level.WARNING, "Group update runs into", ex);
                DialogUtil.showErrorDialog(NbBundle.getMessage(RemoteUpdateHelperImpl.class, "Tasks.failed.msg", this.groupName),
                        NbBundle.getMessage(RemoteUpdateHelperImpl.class, "Tasks.failed.title"));
            } finally {
                // Runs on every exit, including the early return after Cancel.
                handle.finish();
                if (!failedTasks.isEmpty()) {
                    // Each task adds at most one failed entry, so equal sizes mean every task
                    // failed. Example: 3 tasks and failures for units 12 and 17 give the partial
                    // message "12, 17".
                    if (failedTasks.size() == this.tasks.size()) {
                        DialogUtil.showErrorDialog(NbBundle.getMessage(RemoteUpdateHelperImpl.class,
                                "Tasks.failed.msg", this.groupName),
                                NbBundle.getMessage(RemoteUpdateHelperImpl.class, "Tasks.failed.title"));
                    } else {
                        final StringBuilder unitIds = new StringBuilder();
                        for (int i = 0; i < failedTasks.size(); i++) {
                            unitIds.append(failedTasks.get(i));
                            if (i + 1 < failedTasks.size()) {
                                unitIds.append(", ");
                            }
                        }
                        DialogUtil.showErrorDialog(NbBundle.getMessage(RemoteUpdateHelperImpl.class,
                                "Tasks.failed.some.msg", unitIds.toString()),
                                NbBundle.getMessage(RemoteUpdateHelperImpl.class, "Tasks.failed.title"));
                    }
                } else {
                    // With no failures and no successes, as after a cancel, all-skipped diffs or
                    // an empty batch result, no closing dialog is shown.
                    if (!successfulTasks.isEmpty()) {
                        DialogUtil.showInfoDialog(NbBundle.getMessage(RemoteUpdateHelperImpl.class,
                                "Tasks.scheduledTasks", new Date(this.scheduledUpdateTime)));
                    }
                }
            }
        }
        
        /**
         * Throws when the file cannot be read, so the unit counts as failed.
         */
        protected byte[] fileToByteArray(final File configuration) throws IOException {
            // Reads the whole file into memory, since it is sent as one byte array and checksummed
            // as a whole.
            return FileUtils.readFileToByteArray(configuration);
        }
    }
}

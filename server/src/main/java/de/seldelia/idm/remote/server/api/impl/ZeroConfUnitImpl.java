/*
 * Represents a zero-configuration unit known to an EFM server, built from a RemoteDeviceId and a
 * sorted attribute map that also serves as its environment. The constructor derives the device
 * type and icon path once, so later changes to the attribute map do not affect them.
 * saveConfiguration has two paths: a null file runs a dialog that links this unit's serial to a
 * server unit chosen by the user, and a file schedules a remote-update task carrying that file.
 * Both paths build their payload through createConfigurationUpdateResources. Position and map
 * visibility are fetched from the server on every call.
 */
package de.seldelia.idm.remote.server.api.impl;

import de.seldelia.domain.values.datasync.DatasyncMetainfoValue;
import de.seldelia.domain.values.datasync.DatasyncResourceValue;
import de.seldelia.domain.values.datasync.DatasyncTaskValue;
import de.seldelia.domain.values.infoman.MetaInfoKey;
import de.seldelia.idm.core.gui.navigation.NavigationTopComponent;
import de.seldelia.idm.core.gui.navigation.api.Capability;
import de.seldelia.idm.core.gui.navigation.api.Device;
import de.seldelia.idm.core.gui.navigation.api.NavigationItem;
import de.seldelia.idm.core.gui.navigation.api.RemoteDevice;
import de.seldelia.idm.core.gui.navigation.api.ServerNavigationItem;
import de.seldelia.idm.core.gui.navigation.api.SoftwareBundle;
import de.seldelia.idm.core.gui.navigation.api.exceptions.ConfigurationLoadingException;
import de.seldelia.idm.core.gui.navigation.api.exceptions.ConfigurationNotPresentException;
import de.seldelia.idm.core.gui.navigation.api.exceptions.ConfigurationSavingException;
import de.seldelia.idm.core.gui.navigation.api.exceptions.InvalidDeviceConfigurationException;
import de.seldelia.idm.core.gui.navigation.api.exceptions.NotConnectedException;
import de.seldelia.idm.core.gui.navigation.api.exceptions.PositionNotPresentException;
import de.seldelia.idm.core.gui.navigation.api.exceptions.VersionNotPresentException;
import de.seldelia.idm.core.gui.navigation.api.impl.AbstractNavigationItem;
import de.seldelia.idm.core.gui.util.DialogUtil;
import de.seldelia.idm.core.util.Configuration;
import de.seldelia.idm.core.util.VersionsCompareUtil;
import de.seldelia.idm.remote.server.api.EFMServer;
import de.seldelia.idm.remote.server.api.EFMServerUnitAdministration;
import de.seldelia.idm.remote.server.api.RemoteDeviceId;
import de.seldelia.idm.remote.server.api.UnitTreeElement;
import de.seldelia.idm.remote.server.api.ZeroConfUnit;
import de.seldelia.idm.remote.server.gui.UnitSelectionPanel;
import de.seldelia.idm.remote.server.navigation.EFMServerNavigationItem;
import de.seldelia.idm.remote.server.services.ShaSumGenerator;
import de.seldelia.idm.remote.server.util.RemoteUpdateHandler;
import de.seldelia.idm.remote.server.util.TreeUtil;
import de.seldelia.util.geo.GPSPosition;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.openide.util.ImageUtilities;
import org.openide.util.NbBundle;

/**
 * Default implementation for {@link ZeroConfUnit}.
 *
 */
public class ZeroConfUnitImpl extends AbstractNavigationItem implements ZeroConfUnit {


    /**
     * Icon paths are formed as prefix + device type string + optional assigned suffix + extension;
     * for a type whose string form is INFOMAN and a unit id other than -1 this gives
     * .../zeroconf_INFOMAN_assigned.png.
     */
    private static final String ICON_BASE_PREFIX = "de/seldelia/idm/remote/server/resources/units/zeroconf_";
    private static final String ICON_BASE_ASSIGNED_SUFFIX = "_assigned";
    private static final String ICON_BASE_SUFFIX = ".png";
    /**
     * Fallbacks used when the type-specific image cannot be loaded; the assigned variant keeps the
     * assigned look for unknown types.
     */
    private static final String DEFAULT_ICON_BASE = "de/seldelia/idm/remote/server/resources/units/zeroconf_Unknown.png";
    private static final String DEFAULT_ASSIGNED_ICON_BASE = "de/seldelia/idm/remote/server/resources/units/zeroconf_Unknown_assigned.png";
    /** The type of device. */
    private Device.DeviceType type;
    /** The reference to {@link EFMServer} responsible for this unit. */
    private EFMServer server;
    /** The id of the remote unit. */
    private RemoteDeviceId id;
    /** The attributes of the unit. */
    private SortedMap<String, Object> attributes;
    /** The icon base path. */
    private final String iconBase;
    /**
     * Identifier of the zero-conf entry on the server, read from the attributes and used by
     * getPosition to query the server.
     */
    private int zeroconfId;

    /**
     * The id and the attribute map must be non-null, because both are dereferenced here directly;
     * the null fallback in getEnv does not cover construction.
     */
    public ZeroConfUnitImpl(EFMServer server, RemoteDeviceId id, SortedMap<String, Object> attributes) {
        super(id.getSerialNumber(), null);
        this.server = server;
        this.id = id;
        this.attributes = attributes;

        // Determine device type
        String devType = (String) this.attributes.get(DEVICE_TYPE);
        // When nameOf finds no match, a missing or blank type string becomes INFOMAN and any other
        // unrecognised string becomes UNKNOWN; for example "" maps to INFOMAN, while an unmatched
        // "XYZ" maps to UNKNOWN.
        this.type = Device.DeviceType.nameOf(devType);
        if (type == null) {
            if (devType == null || devType.trim().length() == 0) {
                type = Device.DeviceType.INFOMAN;
            } else {
                type = Device.DeviceType.UNKNOWN;
            }
        }

        // Determine icon base image
        this.iconBase = findIcon();
        // Unboxing requires an Integer under ZEROCONF_ID; a missing entry or another value type
        // makes construction fail.
        this.zeroconfId = (Integer) this.attributes.get(ZEROCONF_ID);
    }

    /**
     * Finds the correct icon base image and returns the found path.
     *
     * @return the found icon base path
     */
    private String findIcon() {
        // Depends on id and type already being set, which is why the constructor calls it only
        // after both assignments.
        String suffix = ICON_BASE_SUFFIX;
        String defaultIconBase = DEFAULT_ICON_BASE;
        
        // A unit id of -1 is the value RemoteDeviceIdImpl uses when only a serial is known, so it
        // selects the plain icon; any other id selects the assigned variant.
        if (getUnitId() != -1) {
            defaultIconBase = DEFAULT_ASSIGNED_ICON_BASE;
            suffix = ICON_BASE_ASSIGNED_SUFFIX + ICON_BASE_SUFFIX;
        }
        String iconStr = ICON_BASE_PREFIX + getDeviceType().toString() + suffix;

        // loadImage returns null when the resource does not exist, so a type with no matching
        // image falls back to the default.
        if (ImageUtilities.loadImage(iconStr) == null) {
            iconStr = defaultIconBase;
        } // else all ok

        return iconStr;
    }

    @Override
    public Configuration openConfiguration(SoftwareBundle bundle) throws NotConnectedException, ConfigurationLoadingException, ConfigurationNotPresentException, InvalidDeviceConfigurationException {
        // The bundle is ignored; the result is an empty property set named from the type and
        // serial, for example "INFOMAN (123)".
        return new Configuration(String.format("%s (%s)", getDeviceType().toString(), getSerialNumber()), new Properties()); // NOI18N
    }

    /**
     * With a null file this returns true only after an assignment completes and false when the
     * user cancels or task scheduling fails. Any exception on either path is wrapped in
     * ConfigurationSavingException.
     */
    public boolean saveConfiguration(File configuration) throws NotConnectedException, InvalidDeviceConfigurationException, ConfigurationSavingException {
        if (configuration == null) {
            // Assign unit
            try {
                Device.DeviceType deviceType = getDeviceType();
                UnitTreeElement tree = server.getUnits();
                
                // A null or UNKNOWN type is widened to ANY, so the selection tree is not filtered
                // to a type that matches no server units.
                if (deviceType == null || deviceType == Device.DeviceType.UNKNOWN) {
                    deviceType = Device.DeviceType.ANY;
                }
                NavigationItem nav = TreeUtil.createNavigationTree(tree, deviceType);
                UnitSelectionPanel panel = new UnitSelectionPanel(deviceType);
                panel.setUnits(nav);
                
                Object option = DialogUtil.showOkCancelQuestionDialog(panel,
                        NbBundle.getMessage(ZeroConfUnitImpl.class, "ZeroConfUnitImpl.UnitSelectionPanel.title")); // NOI18N
                // Keeps re-showing the dialog while the user confirms a selection that is not a
                // RemoteDevice; Cancel ends the loop and leads to the false return below.
                while (DialogUtil.OK_OPTION.equals(option)) {
                    NavigationItem item = panel.getSelectedUnit();
                    if (item != null && item instanceof RemoteDevice) {
                        RemoteDevice infoman = (RemoteDevice) item;
                        String hardwareNumber = getSerialNumber();
                        EFMServerUnitAdministration unitAdministration = server.getUnitAdministration();
                        // Currently we assume IMEI is the same!
                        if (Device.DeviceType.INFOMAN.equals(deviceType)) {
                            // For INFOMAN the selected unit's current configuration is copied,
                            // this unit's serial is written into it, and the result is scheduled
                            // as a remote update instead of being set through the unit
                            // administration.
                            String version = infoman.getSoftwareVersion();
                            Configuration config = infoman.openConfiguration(null);
                            Properties properties = config.getProperties();
                            properties.setProperty("wwt.unitData.infomanSN", hardwareNumber); // NOI18N
                            List<DatasyncResourceValue> resources = createConfigurationUpdateResources(propertiesToByteArray(properties),
                                    version, config.getFilename());
                            DatasyncTaskValue task = new DatasyncTaskValue();
                            task.setValidFrom(System.currentTimeMillis());
                            // The task's client serial has the form "TYPE:serial", identifying
                            // this zero-conf unit rather than the selected one.
                            task.setClientSerialNumber(getDeviceType().toString() + ":" + getSerialNumber());
                            task.setResources(resources);
                            task.setIdentifier("REMOTE_UPDATE");
                            task = server.getRemoteUpdateAdapter().createTask(getDeviceType(), task);
                            // A failed schedule returns before assignToUnit, so nothing is
                            // assigned on the server.
                            if (task == null) {
                                DialogUtil.showErrorDialog(NbBundle.getMessage(ZeroConfUnitImpl.class,
                                        "ZeroConfUnitImpl.Tasks.scheduleTaskFailed"));
                                return false;
                            } else {
                                DialogUtil.showInfoDialog(NbBundle.getMessage(ZeroConfUnitImpl.class,
                                        "ZeroConfUnitImpl.Tasks.scheduledtask",
                                        new Date(task.getValidFrom())));
                            }
                        } else if (Device.DeviceType.INFOMAN_EFM.equals(deviceType)) {
                            // For INFOMAN_EFM the same hardware number is stored both as IMEI and
                            // as serial number of the selected unit.
                            unitAdministration.setIMEI(infoman.getUnitId(), hardwareNumber);
                            unitAdministration.setSerialNumber(infoman.getUnitId(), hardwareNumber);
                        } else {
                            unitAdministration.setSerialNumber(infoman.getUnitId(), hardwareNumber);
                        }

                        // Assign unit at the end
                        unitAdministration.assignToUnit(getDeviceType(), hardwareNumber, infoman.getUnitId());

                        // Refresh tree
                        ServerNavigationItem serverItem = NavigationTopComponent.findInstance().findServerNavigationItemByServer(server);
                        // Only an EFMServerNavigationItem can be refreshed here; any other item
                        // type leaves the tree as it is.
                        if (serverItem instanceof EFMServerNavigationItem) {
                            TreeUtil.refreshTreeForServerItem((EFMServerNavigationItem) serverItem);
                        }

                        return true;
                    }
                    else {
                        // Show error message
                        DialogUtil.showErrorDialog(NbBundle.getMessage(ZeroConfUnitImpl.class, "ZeroConfUnitImpl.wrongSelection.msg"), 
                                NbBundle.getMessage(ZeroConfUnitImpl.class, "ZeroConfUnitImpl.wrongSelection.title")); // NOI18N
                    }

                    // Show assign unit again
                    option = DialogUtil.showOkCancelQuestionDialog(panel, 
                            NbBundle.getMessage(ZeroConfUnitImpl.class, "ZeroConfUnitImpl.UnitSelectionPanel.title")); // NOI18N
                }
            } catch (Exception ex) {
                // Covers failures from the dialogs, tree building and server calls alike, all with
                // the same message.
                throw new ConfigurationSavingException("Failed to assign zero conf unit.", ex); // NOI18N
            }

            // Reached only after the user cancels the selection dialog.
            return false;
        }
        /* update the content of the configuration */
        try {

            // This throw sits inside the try, so the catch below rewraps it with the generic
            // message and keeps this text only as the cause.
            if (!Device.DeviceType.INFOMAN.equals(getDeviceType())) {
                throw new ConfigurationSavingException("Saving configuration to other device than Infoman not supported yet!");
            }

            // Builds the task skeleton; the first flag reflects whether the server reports
            // RESOURCE_OVERVIEW.
            DatasyncTaskValue task = RemoteUpdateHandler.createDatasyncTask(
                    getEFMServer().getCapabilities().contains(Capability.RESOURCE_OVERVIEW),
                    false,
                    false,
                    getUnitId(),
                    getSerialNumber(),
                    "1.12.0",
                    getDeviceType(),
                    "Software",
                    server.getRemoteUpdateAdapter(),
                    server.getTimeZoneID(),
                    null);

            // No task could be prepared, so nothing is scheduled and no dialog is shown.
            if (task == null) {
                return false;

            }


            // The whole file becomes one resource under its own file name; the fixed version
            // string decides the content-type entry in createConfigurationUpdateResources.
            List<DatasyncResourceValue> resources = createConfigurationUpdateResources(fileToByteArray(configuration), "1.12.0", configuration.getName());
            task.setClientSerialNumber(getDeviceType().toString() + ":" + getSerialNumber()); // device type and serial number
            task.setResources(resources);
            task = server.getRemoteUpdateAdapter().createTask(getDeviceType(), task);

            if (task != null) {

                // The dialog shows the scheduled start taken from the validFrom of the task
                // returned by the server.
                DialogUtil.showInfoDialog(NbBundle.getMessage(ZeroConfUnitImpl.class,
                        "ZeroConfUnitImpl.Tasks.scheduledtask",
                        new Date(task.getValidFrom())));
                return false;

            } else {
                DialogUtil.showErrorDialog(NbBundle.getMessage(ZeroConfUnitImpl.class,
                        "ZeroConfUnitImpl.Tasks.scheduleTaskFailed"));
                return false;
            }

        } catch (Exception ex) {
            throw new ConfigurationSavingException("Failed to assign zero conf unit.", ex); // NOI18N
        }
    }

    /**
     * Creates the resources for a configuration update.
     *
     * @param config the configuration content
     * @param version the software version of the target system
     * @param cfgName the name of the configuration file
     * @return the list containing the configuration resource
     * @throws Exception if the checksum could not be created
     */
    private List<DatasyncResourceValue> createConfigurationUpdateResources(byte[] config, String version, String cfgName) throws Exception {


        // The SHA-1 sum covers the exact bytes sent and is stored both as a metainfo entry and as
        // the resource's own checksum field.
        String checksum = ShaSumGenerator.createSHA1Sum(config);
        DatasyncResourceValue zeroConfResource = new DatasyncResourceValue();
        ArrayList<DatasyncMetainfoValue> metaInfos = new ArrayList<>();
        DatasyncMetainfoValue info;
        info = new DatasyncMetainfoValue();
        // The metainfo entries are added in a fixed order: checksum type, checksum, file name,
        // resource type, and then content type.
        info.setKey(MetaInfoKey.CHECKSUM_TYPE.toString());
        info.setValue("SHA1");
        metaInfos.add(info);
        info = new DatasyncMetainfoValue();
        info.setKey(MetaInfoKey.CHECKSUM.toString());
        info.setValue(checksum);
        metaInfos.add(info);

        info = new DatasyncMetainfoValue();
        info.setKey(MetaInfoKey.FILE_NAME.toString());
        info.setValue(cfgName);
        metaInfos.add(info);

        info = new DatasyncMetainfoValue();
        info.setKey(MetaInfoKey.TYPE.toString());
        info.setValue("INFOMAN_CONFIG");
        metaInfos.add(info);


        // Versions that isVersionGreaterOrEqual accepts against 1.12.0 get "text/plain", all
        // others "CONFIG"; the assignment path passes the selected unit's reported software
        // version here.
        if (VersionsCompareUtil.isVersionGreaterOrEqual(version, "1.12.0")) {
            info = new DatasyncMetainfoValue();
            info.setKey(MetaInfoKey.CONTENT_TYPE.toString());
            info.setValue("text/plain");
            metaInfos.add(info);
        } else {
            info = new DatasyncMetainfoValue();
            info.setKey(MetaInfoKey.CONTENT_TYPE.toString());
            info.setValue("CONFIG");
            metaInfos.add(info);
        }


        zeroConfResource.setMetainfos(metaInfos);
        zeroConfResource.setChecksum(checksum);
        zeroConfResource.setResource(config);
        // The resource becomes valid at the moment it is built.
        zeroConfResource.setValidFrom(System.currentTimeMillis());
        zeroConfResource.setResourceName(cfgName);
        List<DatasyncResourceValue> zeroConfResources = new ArrayList<>();
        zeroConfResources.add(zeroConfResource);


        return zeroConfResources;
    }

    /**
     * Properties.store always writes a date comment line, so the same properties give different
     * bytes and checksums on different calls. Any failure yields null.
     */
    protected byte[] propertiesToByteArray(Properties properties) {
        ByteArrayOutputStream bOut = null;
        try {
            bOut = new ByteArrayOutputStream();
            properties.store(bOut, null);
            bOut.flush();
            return bOut.toByteArray();
        } catch (Exception ex) {
            return null;
        } finally {
            IOUtils.closeQuietly(bOut);
        }
    }

    /**
     * Throws when the file cannot be read.
     */
    protected byte[] fileToByteArray(File configuration) throws IOException {

        // Reads the whole file into memory in one call.
        return FileUtils.readFileToByteArray(configuration);

    }

    @Override
    public Device.DeviceType getDeviceType() {
        return type;
    }

    @Override
    public String getName() {
        try {
            // The PRODUCT_SERIAL_NUMBER attribute is preferred as the display name; when it is
            // absent or not a String, the catch or the null check falls back to the serial.
            String ret = (String) getEnv().get(PRODUCT_SERIAL_NUMBER);
            if (ret == null) {
                ret = getSerialNumber();
            }
            return ret;
        } catch (Exception ex) {
            return getSerialNumber();
        }
    }

    @Override
    public String getIconBaseWithExtension() {
        return iconBase;
    }

    @Override
    public boolean equals(Object obj) {
        // Instances are equal when serial and device type match, with two nulls counting as equal;
        // unlike RemoteDeviceIdImpl, the unit id plays no part.
        if (obj == null || !(obj instanceof ZeroConfUnitImpl)) {
            return false;
        }
        
        ZeroConfUnitImpl other = (ZeroConfUnitImpl) obj;
        return ObjectUtils.equals(getSerialNumber(), other.getSerialNumber()) && ObjectUtils.equals(type, other.type);
    }

    @Override
    public int hashCode() {
        // Built from the serial number and the device type, which equals compares.
        HashCodeBuilder builder = new HashCodeBuilder();
        builder.append(getSerialNumber());
        builder.append(this.type);
        return builder.toHashCode();
    }

    @Override
    public EFMServer getEFMServer() {
        return server;
    }

    @Override
    public RemoteDeviceId getId() {
        return id;
    }

    @Override
    public long getUnitId() {
        // Unit id and serial are always read from the id object, so the unit reflects that object
        // rather than copies taken at construction.
        return id.getUnitId();
    }

    @Override
    public String getSerialNumber() {
        return id.getSerialNumber();
    }

    @Override
    public String getSoftwareVersion() throws NotConnectedException, VersionNotPresentException {
        // Zero-conf units never report a version, so callers must handle this exception.
        throw new VersionNotPresentException("No supported for ZeroConfUnits");
    }

    public GPSPosition getPosition() throws PositionNotPresentException {
        try {
            // The position is fetched from the server on every call, and any failure is rethrown
            // as PositionNotPresentException.
            return server.getZeroConfPositionById(this.zeroconfId);
        } catch (Exception ex) {
            throw new PositionNotPresentException("Failed to load position from server", ex);
        }
    }

    public boolean isVisibleOnMap() {
        try {
            // Returns false when the server lacks MAPPING, when the server has no position for
            // this unit, or when any call fails, including a PositionNotPresentException from
            // getPosition.
            if (!server.getCapabilities().contains(Capability.MAPPING)) {
                return false;
            }
            return getPosition() != null;
        } catch (Exception e) {
        }
        return false;
    }

    @Override
    public SortedMap<String, Object> getEnv() throws Exception {
        // Returns the constructor's map itself, so changes made by callers are visible to getName;
        // a fresh empty map is returned only when the field is null.
        return attributes != null ? attributes : new TreeMap<>();
    }
}

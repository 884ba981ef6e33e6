package de.seldelia.idm.remote.server.api;

import de.seldelia.domain.values.datasync.DatasyncMetainfoValue;
import de.seldelia.domain.values.datasync.DatasyncResourceValue;
import de.seldelia.domain.values.datasync.DatasyncTaskValue;
import de.seldelia.domain.values.infoman.MetaInfoKey;
import de.seldelia.idm.core.gui.navigation.api.Capability;
import de.seldelia.idm.core.gui.navigation.api.Device;
import de.seldelia.idm.core.gui.navigation.api.SoftwareBundle;
import de.seldelia.idm.core.gui.navigation.api.exceptions.ConfigurationLoadingException;
import de.seldelia.idm.core.gui.navigation.api.exceptions.ConfigurationNotPresentException;
import de.seldelia.idm.core.gui.navigation.api.exceptions.ConfigurationSavingException;
import de.seldelia.idm.core.gui.navigation.api.exceptions.InvalidDeviceConfigurationException;
import de.seldelia.idm.core.gui.navigation.api.exceptions.NotConnectedException;
import de.seldelia.idm.core.gui.navigation.api.exceptions.PositionNotPresentException;
import de.seldelia.idm.core.gui.navigation.api.impl.AbstractNavigationItem;
import de.seldelia.idm.core.gui.util.DialogUtil;
import de.seldelia.idm.core.util.Configuration;
import de.seldelia.idm.core.util.GroovyUtil;
import de.seldelia.idm.core.util.VersionsCompareUtil;
import de.seldelia.idm.remote.server.util.RemoteUpdateHandler;
import de.seldelia.idm.software.archive.api.AbstractInfomanEFMSoftwareBundle;
import de.seldelia.idm.software.archive.api.InfomanEFMRead;
import de.seldelia.idm.software.archive.api.InfomanSoftwareArchiveManager;
import de.seldelia.idm.software.archive.util.ChecksumUtil;
import de.seldelia.util.geo.GPSPosition;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.openide.util.Lookup;
import org.openide.util.NbBundle;

/**
 * Base for infoman units reached through an EFM server. Equality and hash code use the unit id
 * only, so instances with the same unit id are one unit whatever their name or type.
 */
public abstract class AbstractRemoteInfoman extends AbstractNavigationItem implements RemoteInfoman, Cloneable {

    private static final Logger log = Logger.getLogger(AbstractRemoteInfoman.class.getName());

    protected String iconBase = "de/seldelia/idm/remote/server/resources/Infoman.png";
    /**Device type of remote infoman.*/
    protected Device.DeviceType deviceType;
    /**Id of remote infoman.*/
    protected RemoteDeviceId id;

    /**
     * Created navigation item with given name
     * @param name name of navigation item
     */
    public AbstractRemoteInfoman(String name) {
        super(name, null);
    }

    /**
     * Turns one read response into an AT write line, after the read script has had a chance to
     * rewrite it. Values are trimmed, and colons after the first stay in the value: "KEY: 1:2"
     * becomes "ATKEY=1:2". StringUtils.split merges adjacent colons and drops empty parts. So a
     * response with no value, or with no colon at all, adds nothing.
     */
    private void appendATCommand(String cmd, InfomanEFMRead readScript, StringBuilder builder, String readResponse) {
        readResponse = readScript.processCommandReadResponse(cmd, readResponse);

        String[] keyValue = StringUtils.split(readResponse, ':');
        if(keyValue.length == 2) {
            builder.append("AT");
            builder.append(keyValue[0].trim());
            builder.append("=");
            builder.append(keyValue[1].trim());
            builder.append("\n");
        }
        else if(keyValue.length > 2) {
            builder.append("AT");
            builder.append(keyValue[0].trim());
            builder.append("=");
            for(int i = 1; i < keyValue.length; i++)
            {
                builder.append(keyValue[i].trim());
                if(i + 1 < keyValue.length) {
                    builder.append(":");
                }
            }
            builder.append("\n");
        }
    }

    @Override
    abstract public AbstractRemoteInfoman clone() throws CloneNotSupportedException;

    /**
     * Downloads the current configuration into a temporary file that is deleted when the JVM
     * exits. For INFOMAN_EFM, the stored read responses are turned into AT write commands using
     * the bundle's Read.groovy script. Other device types are written as stored. Any failure,
     * including an absent configuration, leaves as ConfigurationLoadingException.
     */
    @Override
    public Configuration openConfiguration(SoftwareBundle bundle) throws NotConnectedException, ConfigurationLoadingException, ConfigurationNotPresentException, InvalidDeviceConfigurationException {
        try {
            // Get resource
            DatasyncResourceValue resValue = getConfiguration();
            if (resValue == null) {
                throw new ConfigurationNotPresentException("Could not get current configuration");
            }
            byte[] config = resValue.getResource();
            if (config == null) {
                throw new ConfigurationNotPresentException("Current configuration is empty");
            }
            // Check if configuration is up-to-date
            boolean upToDate = true;
            // A missing metainfo list or UP_TO_DATE key counts as up to date. Keys are compared
            // ignoring case, and the first match wins.
            List<DatasyncMetainfoValue> metaInfos = resValue.getMetainfos();
            if (metaInfos != null) {
                for (DatasyncMetainfoValue metaInfo : metaInfos) {
                    if (metaInfo.getKey().equalsIgnoreCase(MetaInfoKey.UP_TO_DATE.toString())) {
                        upToDate = Boolean.parseBoolean(metaInfo.getValue());
                        break;
                    }
                }
            }
            String prefix = "tmp_remote_" + getName() + "_";
            String suffix = ".properties";
            String configString;
            if (Device.DeviceType.INFOMAN_EFM.equals(getDeviceType()))
            {
                suffix = ".iefm";
                List<String> configReadLines = IOUtils.readLines(new ByteArrayInputStream(config));
                // For INFOMAN_EFM the bundle is required, because it provides the read script.
                InputStream groovyScript = bundle.getResource("Read.groovy");
                InfomanEFMRead readScript = GroovyUtil.loadGroovyScript(IOUtils.toString(groovyScript), InfomanEFMRead.class);
                StringBuilder configWriteCommands = new StringBuilder();
                for(String line : configReadLines)
                {
                    line = line.trim();
                    String cmd = null;

                    // The command is the text before the first colon. A line without a colon
                    // passes a null command to the script.
                    int end = StringUtils.indexOf(line, ':');
                    if(end != -1) {
                        cmd = StringUtils.substring(line, 0, end).trim();
                    }
                    appendATCommand(cmd, readScript, configWriteCommands, line);
                }
                configString = configWriteCommands.toString();
            }
            else
            {
                // Decoded with the platform default charset, which is also used when the file is
                // written below.
                configString = new String(config);
            }

            // Create temporary file
            File configurationFile = File.createTempFile(prefix, suffix);
            FileUtils.writeStringToFile(configurationFile, configString);
            FileUtils.forceDeleteOnExit(configurationFile);

            // Construct a temporary configuration with this file
            Configuration configuration = new Configuration(getName() + " (" + getServer().getName() + ")", configurationFile, upToDate);
            // The configuration keeps the resource name from the server, not the temporary file
            // name.
            configuration.setFilename(resValue.getResourceName());

            return configuration;
        } catch (Exception ex) {
            throw new ConfigurationLoadingException("Error while trying to download configuration", ex);
        }
    }

    /**
     * Uploads a configuration by creating a datasync task on the server. Returns true when the
     * task is created, or when a chosen diff update finds no changes. Returns false on a missing
     * capability, no task template, a user cancel, or no task returned.
     */
    public boolean saveConfiguration(File configuration) throws NotConnectedException, InvalidDeviceConfigurationException, ConfigurationSavingException {
        try {
            // INFOMAN_EFM configurations need the INFOMANEFM_CONFIG_UPDATE capability. Without it
            // the user sees an error and nothing is sent.
            if(Device.DeviceType.INFOMAN_EFM.equals(getDeviceType()) && !getServer().getCapabilities().contains(Capability.INFOMANEFM_CONFIG_UPDATE)) {
                DialogUtil.showErrorDialog(NbBundle.getMessage(AbstractRemoteInfoman.class, "AbstractRemoteInfoman.saveConfiguration.server"));
                return false;
            }
            // Datasync needs RESOURCE_OVERVIEW plus INFOMAN_EFM, or INFOMAN with software version
            // 1.12.0 or later. For example, 1.11.5 gives false. An unreadable version also gives
            // false.
            boolean datasyncAllowed = getServer().getCapabilities().contains(Capability.RESOURCE_OVERVIEW);
            if (datasyncAllowed) {
                try {
                    datasyncAllowed = Device.DeviceType.INFOMAN_EFM.equals(getDeviceType())
                            || (Device.DeviceType.INFOMAN.equals(getDeviceType()) && VersionsCompareUtil.isVersionGreaterOrEqual(this.getSoftwareVersion(), "1.12.0"));
                } catch (Exception ex) {
                    datasyncAllowed = false;
                }
            }
            DatasyncTaskValue task = RemoteUpdateHandler.createDatasyncTask(datasyncAllowed, false, true, this, "Software");
            if (task != null) {
                // The name is taken before the file may be swapped for a diff file, so the upload
                // keeps the user's file name.
                String configurationName = configuration.getName();
                Device.DeviceType devType = getDeviceType();
                if (ObjectUtils.equals(Device.DeviceType.INFOMAN_EFM, devType)) {
                    // Diff attempt: needs a bundle whose version equals the unit's software
                    // version, to read the current configuration. Any failure in this block, such
                    // as no matching bundle, falls back to uploading the full file.
                    try {
                        String swVersion = getSoftwareVersion();
                        AbstractInfomanEFMSoftwareBundle bundle = null;
                        InfomanSoftwareArchiveManager manager = Lookup.getDefault().lookup(InfomanSoftwareArchiveManager.class);
                        Collection<AbstractInfomanEFMSoftwareBundle> bundles = manager.findInfomanEFMBundle(swVersion);
                        for (AbstractInfomanEFMSoftwareBundle b : bundles) {
                            if (b.getVersion().equals(swVersion)) {
                                bundle = b;
                                break;
                            }
                        }
                        Configuration currentConfig = openConfiguration(bundle);
                        File currentConfigFile = currentConfig.getFile();
                        List<String> atCmds = FileUtils.readLines(configuration);
                        List<String> currentATcmds = FileUtils.readLines(currentConfigFile);
                        List<String> diffATcmds = new ArrayList<>();

                        // Only lines containing "=" count as AT commands. A command joins the diff
                        // unless the current configuration holds the identical line. For example,
                        // new "ATX=2" against current "ATX=1" is included.
                        for (String cmd : atCmds) {
                            // Check if cmd is an at command
                            if (cmd.contains("=")) {
                                boolean cmdEqual = false;
                                String key = StringUtils.split(cmd, "=")[0];

                                for(String currentCmd : currentATcmds) {
                                    if (currentCmd.startsWith(key)) {
                                        if (currentCmd.equals(cmd)) {
                                            cmdEqual = true;
                                            break;
                                        }
                                    }
                                }

                                if (!cmdEqual) {
                                    diffATcmds.add(cmd);
                                }
                            }
                        }
                        log.info("Diff update possible, asking user for diff update ...");
                        Object answer = DialogUtil.showYesNoCancelQuestionDialog(NbBundle.getMessage(AbstractRemoteInfoman.class, "AbstractRemoteInfoman.performDiffUpdate.msg"),
                                NbBundle.getMessage(AbstractRemoteInfoman.class, "AbstractRemoteInfoman.performDiffUpdate.title"));
                        // Yes sends only the diff, No sends the full file, Cancel stops. An empty
                        // diff with Yes returns true without contacting the server.
                        if (DialogUtil.YES_OPTION.equals(answer)) {
                                if (diffATcmds.isEmpty()) {
                                    // There are no changes in configuration -> return that update was success
                                    log.info("No update neccessary, configuration hasn't changed.");
                                    return true;
                                }
                                log.info("Performing diff update.");
                                File tmpDiffConfigFile = File.createTempFile(configurationName + "_diff", "iefm");
                                FileUtils.forceDeleteOnExit(tmpDiffConfigFile);
                                FileUtils.writeLines(tmpDiffConfigFile, diffATcmds);
                                configuration = tmpDiffConfigFile;
                            } else if (DialogUtil.CANCEL_OPTION.equals(answer)) {
                                log.info("User canceled configuration update.");
                                return false;
                            } else {
                                log.info("Performing full update.");
                            }
                        } catch (Exception ex) {
                        log.log(Level.INFO, "Diff update not possible, because", ex);
                    }
                }
                // Construct resource and metainfos from data
                List<DatasyncResourceValue> resources = new ArrayList<DatasyncResourceValue>(task.getResources());
                // The checksum is computed over the bytes actually sent, diff or full. It is
                // stored both on the resource and as a metainfo.
                byte[] config = fileToByteArray(configuration);
                String checksum = ChecksumUtil.generateSHA1Checksum(config);
                DatasyncResourceValue resource = new DatasyncResourceValue();
                resource.setResource(config);
                resource.setResourceName(configurationName);
                resource.setChecksum(checksum);
                ArrayList<DatasyncMetainfoValue> metaInfos = new ArrayList<DatasyncMetainfoValue>();
                DatasyncMetainfoValue info = new DatasyncMetainfoValue();
                info.setKey(MetaInfoKey.CHECKSUM_TYPE.toString());
                info.setValue("SHA1");
                metaInfos.add(info);
                info = new DatasyncMetainfoValue();
                info.setKey(MetaInfoKey.CHECKSUM.toString());
                info.setValue(checksum);
                metaInfos.add(info);
                info = new DatasyncMetainfoValue();
                info.setKey(MetaInfoKey.FILE_NAME.toString());
                info.setValue(configurationName);
                metaInfos.add(info);
                info = new DatasyncMetainfoValue();
                info.setKey(MetaInfoKey.CONTENT_TYPE.toString());
                info.setValue("text/plain");
                metaInfos.add(info);
                info = new DatasyncMetainfoValue();
                info.setKey(MetaInfoKey.TYPE.toString());
                info.setValue("INFOMAN_CONFIG");
                metaInfos.add(info);
                resource.setMetainfos(metaInfos);

                // Add resource as first element
                resources.add(0, resource);
                // The task's resources are copied and replaced, with the configuration in front.
                task.setResources(resources);

                // Finally create the task on server
                DatasyncTaskValue createdTask = getServer().getRemoteUpdateAdapter().createTask(getDeviceType(), task);
                if (createdTask != null) {
                    return true;
                }
            }
            return false;
        } catch (Exception ex) {
            throw new ConfigurationSavingException("Error while trying to upload configuration to remote server", ex);
        }
    }

    /**
     * Returns the file content, or null if it cannot be read.
     */
    protected byte[] fileToByteArray(File configuration) {
        try {
            return FileUtils.readFileToByteArray(configuration);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * The server answers with two parts separated by '/'. A $GPRMC and a $GPGGA part are read as
     * NMEA sentences. Otherwise both parts are integers, latitude first. GPSPosition takes
     * longitude first, so "5000/800" becomes GPSPosition(800, 5000). Any other shape or parse
     * error ends in PositionNotPresentException.
     */
    public GPSPosition getPosition() throws PositionNotPresentException {
        try {
            GPSPosition ret = null;
            long unitId = getUnitId();
            String posString = getServer().getUnitPosition(unitId);
            String[] posStringArray = StringUtils.split(posString, '/');
            if(posStringArray.length != 2) {
                throw new PositionNotPresentException("No position available");
            }
            else {
                String value1 = posStringArray[0];
                String value2 = posStringArray[1];
                if(value1.startsWith("$GPRMC") && value2.startsWith("$GPGGA")) {
                    // NMEA Sentence
                    ret = new GPSPosition(value1, value2);
                }
                else {
                    // Long/Lat Sentence
                    int lati = Integer.parseInt(value1);
                    int longi = Integer.parseInt(value2);
                    ret = new GPSPosition(longi, lati);
                }
            }
            return ret;
        } catch (Exception ex) {
            throw new PositionNotPresentException("Failed to load position from server", ex);
        }
    }

    /**
     * False if the server lacks MAPPING or any call fails.
     */
    public boolean isVisibleOnMap() {
        try
        {
            if(!getServer().getCapabilities().contains(Capability.MAPPING)) {
                return false;
            }
            return getServer().isUnitVisibleOnMap(getUnitId());
        }
        catch (Exception ex)
        {
            return false;
        }
    }

    /**
     * Sets the iconBase.
     * @param iconBase the iconBase to set
     */
    public void setIconBase(final String iconBase) {
        this.iconBase = iconBase;
    }

    @Override
    public String getIconBaseWithExtension() {
        return iconBase;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof AbstractRemoteInfoman) {
            if (obj == this) {
                return true;
            }

            AbstractRemoteInfoman other = (AbstractRemoteInfoman) obj;
            long otherId = other.getUnitId();
            return getUnitId() == otherId;
        }

        return false;
    }

    @Override
    public Device.DeviceType getDeviceType() {
        return deviceType;
    }

    @Override
    public RemoteDeviceId getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Requires id to be set. equals, hashCode and toString all depend on it.
     */
    @Override
    public long getUnitId() {
        return id.getUnitId();
    }

    @Override
    public String getSerialNumber() {
        return id.getSerialNumber();
    }

    @Override
    public int hashCode() {
        // Built from the unit id only, to stay consistent with equals.
        return new Long(getUnitId()).hashCode();
    }

    @Override
    public String toString() {
        return "#" + getUnitId() + " " + getName();
    }
}

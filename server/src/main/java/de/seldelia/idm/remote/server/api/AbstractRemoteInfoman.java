/*
 * Represents an infoman unit on an EFM server and moves its configuration between the server and
 * local files. openConfiguration fetches the stored resource and writes it to a temporary file.
 * For INFOMAN_EFM units, the bundle's Read.groovy script turns each read response into an AT write
 * command. saveConfiguration packs a file into a datasync task with checksum metainfos and sends
 * it through the server's update adapter. For INFOMAN_EFM units it can first cut the file down to
 * the commands that differ from the current configuration. Position and map visibility are read
 * from the server by unit id, which lives in the shared id field that subclasses must set.
 */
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
import java.io.IOException;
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
 *
 * General class for a remote Infoman Device
 */
public abstract class AbstractRemoteInfoman extends AbstractNavigationItem implements RemoteInfoman, Cloneable {

    private static final Logger log = Logger.getLogger(AbstractRemoteInfoman.class.getName());
    
    /**
     * Default classpath icon, returned as is by getIconBaseWithExtension until setIconBase
     * replaces it.
     */
    protected String iconBase = "de/seldelia/idm/remote/server/resources/Infoman.png";
    
    /**
     * Not set by the constructor; every INFOMAN_EFM branch below compares against it, so
     * subclasses must fill it first.
     */
    protected Device.DeviceType deviceType;
    protected RemoteDeviceId id;

    
    /**
     * 
     * Constructor.
     * 
     * 
     * @param name	name of the RemoteInfoman
     */
    public AbstractRemoteInfoman(String name) {
	super(name, null);
    }

    
    /**
     * 
     * Helper method to extract Key:Value pair from the read response and append it as AT command to the builder
     * 
     * @param cmd
     * @param readScript
     * @param builder
     * @param readResponse
     */
    private void appendATCommand(final String cmd, final InfomanEFMRead readScript, final StringBuilder builder, String readResponse) {
	
	// cmd is null for lines without a colon; the script still gets the whole line.
	readResponse = readScript.processCommandReadResponse(cmd, readResponse);
	// Commons split merges adjacent colons and drops empty tokens, so "KEY::v" yields two parts. A
	// response with fewer than two parts appends nothing.
	final String[] keyValue = StringUtils.split(readResponse, ':');
	
	if (keyValue.length == 2) {
	    builder.append("AT");
	    builder.append(keyValue[0].trim());
	    builder.append("=");
	    builder.append(keyValue[1].trim());
	    builder.append("\n");
	} else if (keyValue.length > 2) {
	    builder.append("AT");
	    builder.append(keyValue[0].trim());
	    builder.append("=");
	    // Rejoins every part after the key with ':' so values that contain colons survive, e.g.
	    // "TIME: 12:30:00" becomes "ATTIME=12:30:00".
	    for (int i = 1; i < keyValue.length; i++) {
		builder.append(keyValue[i].trim());
		if (i+1 < keyValue.length) {
		    builder.append(":");
		}		
	    }
	    builder.append("\n");
	}
    }

    
    /**
     * Subclasses must return a real copy; saving and comparison rely on unit id equality, not
     * identity.
     */
    @Override
    public abstract AbstractRemoteInfoman clone() throws CloneNotSupportedException;

    
    /**
     * Downloads the current configuration into a temporary file that is deleted when the JVM
     * exits. For INFOMAN_EFM, the stored read responses are turned into AT write commands using
     * the bundle's Read.groovy script. Other device types are written as stored. An absent
     * configuration leaves as ConfigurationNotPresentException, a unit that is not connected as
     * NotConnectedException, any other failure as ConfigurationLoadingException.
     */
    @Override
    public Configuration openConfiguration(final SoftwareBundle bundle) throws NotConnectedException, ConfigurationLoadingException,
	    ConfigurationNotPresentException, InvalidDeviceConfigurationException {

	// Every exception here other than ConfigurationNotPresentException and NotConnectedException
	// leaves as ConfigurationLoadingException.
	try {
	    final DatasyncResourceValue resValue = getConfiguration();

	    if (resValue == null) {
		throw new ConfigurationNotPresentException("Could not get current configuration");
	    }

	    byte[] config = resValue.getResource();

	    if (config == null) {
		throw new ConfigurationNotPresentException("Current configuration is empty");
	    }

	    // Stays true when no UP_TO_DATE metainfo exists; only the first matching key is read.
	    boolean upToDate = true;
	    final List<DatasyncMetainfoValue> metaInfos = resValue.getMetainfos();

	    if (metaInfos != null) {
		for (final DatasyncMetainfoValue metaInfo : metaInfos) {
		    if (metaInfo.getKey().equalsIgnoreCase(MetaInfoKey.UP_TO_DATE.toString())) {
			upToDate = Boolean.parseBoolean(metaInfo.getValue());
			break;
		    }
		}
	    }

	    // The fixed "tmp_remote_" part keeps the prefix at the three characters
	    // File.createTempFile requires, even for an empty name.
	    final String prefix = "tmp_remote_" + getName() + "_";
	    String suffix = ".properties";
	    String configString;

	    if (Device.DeviceType.INFOMAN_EFM.equals(getDeviceType())) {
		suffix = ".iefm";
		// Bytes are decoded with the platform default charset, as in the non-EFM branch.
		final List<String> configReadLines = IOUtils.readLines(new ByteArrayInputStream(config));
		// A null bundle or a bundle without Read.groovy fails here and leaves as
		// ConfigurationLoadingException.
		final InputStream groovyScript = bundle.getResource("Read.groovy");
		final InfomanEFMRead readScript = GroovyUtil.loadGroovyScript(IOUtils.toString(groovyScript),
			InfomanEFMRead.class);
		groovyScript.close();
		final StringBuilder configWriteCommands = new StringBuilder();
		String cmd;

		for (String line : configReadLines) {
		    cmd = null;
		    line = line.trim();
		    // The command name is the trimmed text before the first colon.
		    final int end = StringUtils.indexOf(line, ':');
		    if (end != -1) {
			cmd = StringUtils.substring(line, 0, end).trim();
		    }
		    appendATCommand(cmd, readScript, configWriteCommands, line);
		}

		configString = configWriteCommands.toString();
	    } else {
		configString = new String(config);
	    }

	    final File configurationFile = File.createTempFile(prefix, suffix);
	    FileUtils.writeStringToFile(configurationFile, configString);
	    // The file lives until the JVM exits, so callers may read it for the rest of the session.
	    FileUtils.forceDeleteOnExit(configurationFile);

	    final Configuration configuration = new Configuration(getName() + " (" + getServer().getName() + ")", configurationFile, upToDate);
	    // Keeps the server's resource name rather than the temporary file's name.
	    configuration.setFilename(resValue.getResourceName());

	    return configuration;
	} catch (ConfigurationNotPresentException | NotConnectedException ex) {
	    throw ex;
	} catch (Exception ex) {
	    throw new ConfigurationLoadingException("Error while trying to download configuration", ex);
	}
    }

    
    /**
     * Returns true when the server accepts a task, or when a chosen diff update finds no changes.
     * Returns false when the server lacks the EFM feature, the user cancels, no task is created or
     * createTask returns null. Other failures leave as ConfigurationSavingException.
     */
    public boolean saveConfiguration(File configuration) throws NotConnectedException, InvalidDeviceConfigurationException, ConfigurationSavingException {
	try {
	    /* Check if this an InfomanEFM -> Server version must provide the feature */
	    if (Device.DeviceType.INFOMAN_EFM.equals(getDeviceType())) {

		// The user sees an error dialog and nothing is sent to the server.
		if (!getServer().getCapabilities().contains(Capability.INFOMANEFM_CONFIG_UPDATE)) {
		    DialogUtil.showErrorDialog(
			    NbBundle.getMessage(AbstractRemoteInfoman.class, "AbstractRemoteInfoman.saveConfiguration.server"));
		    return false;
		}
	    }

	    // Datasync needs RESOURCE_OVERVIEW, plus either an EFM unit or an INFOMAN unit at version
	    // 1.12.0 or higher. An INFOMAN at 1.11.9, or a version that cannot be compared, gives
	    // false.
	    boolean datasyncAllowed = getServer().getCapabilities().contains(Capability.RESOURCE_OVERVIEW);
	    if (datasyncAllowed) {
		try {
		    datasyncAllowed = Device.DeviceType.INFOMAN_EFM.equals(getDeviceType())
			    || (Device.DeviceType.INFOMAN.equals(getDeviceType())
				    && VersionsCompareUtil.isVersionGreaterOrEqual(getSoftwareVersion(), "1.12.0"));
		} catch (final Exception ex) {
		    datasyncAllowed = false;
		}
	    }

	    /* Create new datasync task */
	    final DatasyncTaskValue task = RemoteUpdateHandler.createDatasyncTask(datasyncAllowed, false, true, this, "Software");

	    // A null task skips everything and the method returns false.
	    if (task != null) {

		/* Attach configuration to datasync task */
		final String configurationName = configuration.getName();
		Device.DeviceType devType = getDeviceType();

		if (ObjectUtils.equals(Device.DeviceType.INFOMAN_EFM, devType)) {
		    // Any failure in this block, including a failed openConfiguration, is only logged, and
		    // the original file is uploaded in full.
		    try {
			final String swVersion = getSoftwareVersion();
			AbstractInfomanEFMSoftwareBundle bundle = null;

			final InfomanSoftwareArchiveManager manager = Lookup.getDefault().lookup(InfomanSoftwareArchiveManager.class);
			final Collection<AbstractInfomanEFMSoftwareBundle> bundles = manager.findInfomanEFMBundle(swVersion);

			// Only a bundle whose version equals the unit's version exactly is used. With none,
			// bundle stays null and openConfiguration fails, which leads to a full update.
			for (final AbstractInfomanEFMSoftwareBundle b : bundles) {
			    if (b.getVersion().equals(swVersion)) {
				bundle = b;
				break;
			    }
			}

			final Configuration currentConfig = openConfiguration(bundle);
			final File currentConfigFile = currentConfig.getFile();
			final List<String> atCmds = FileUtils.readLines(configuration);
			final List<String> currentATcmds = FileUtils.readLines(currentConfigFile);
			List<String> diffATcmds = new ArrayList<String>();

			// Only lines containing '=' are compared, and lines without it never reach the diff. A
			// line is kept unless some current line equals it exactly. For example, "ATX=1" is
			// dropped when the current configuration holds "ATX=1" and kept when it holds "ATX=2".
			// The key prefix test only narrows which current lines are checked.
			for (final String cmd : atCmds) {
			    if (cmd.contains("=")) {
				boolean cmdEqual = false;
				final String key = StringUtils.split(cmd, "=")[0];
				for (final String currentCmd : currentATcmds) {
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
			// The question is asked even when the diff is empty. Answering no (anything but yes or
			// cancel) means a full upload.
			final Object answer = DialogUtil.showYesNoCancelQuestionDialog(
				NbBundle.getMessage(AbstractRemoteInfoman.class, "AbstractRemoteInfoman.performDiffUpdate.msg"),
				NbBundle.getMessage(AbstractRemoteInfoman.class, "AbstractRemoteInfoman.performDiffUpdate.title"));

			if (DialogUtil.YES_OPTION.equals(answer)) {
			    if (diffATcmds.isEmpty()) {
				log.info("No update neccessary, configuration hasn't changed.");
				return true;
			    }
			    log.info("Performing diff update.");
			    // The suffix has no leading dot, so the file name ends directly in "iefm".
			    final File tmpDiffConfigFile = File.createTempFile(configurationName + "_" + "diff", "iefm");
			    FileUtils.forceDeleteOnExit(tmpDiffConfigFile);
			    FileUtils.writeLines(tmpDiffConfigFile, diffATcmds);
			    // configurationName still holds the user's file name, so the uploaded resource
			    // keeps it although its content is the diff.
			    configuration = tmpDiffConfigFile;
			} else if (DialogUtil.CANCEL_OPTION.equals(answer)) {
			    log.info("User canceled configuration update.");
			    return false;
			} else {
			    log.info("Performing full update.");
			}
		    } catch (final Exception ex) {
			/* Not possible to perform diff update */
			log.log(Level.INFO, "Diff update not possible, because", ex);
		    }
		}

		// Copies the task's resources so the configuration can be inserted at index 0, ahead of
		// them.
		final List<DatasyncResourceValue> resources = new ArrayList<DatasyncResourceValue>(task.getResources());

		final byte[] config = fileToByteArray(configuration);
		// The checksum covers the bytes actually sent, which are the diff bytes after a diff
		// update.
		final String checksum = ChecksumUtil.generateSHA1Checksum(config);

		DatasyncResourceValue resource = new DatasyncResourceValue();
		resource.setResource(config);
		resource.setResourceName(configurationName);
		resource.setChecksum(checksum);

		final List<DatasyncMetainfoValue> metaInfos = new ArrayList<DatasyncMetainfoValue>();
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
		resources.add(0, resource);

		task.setResources(resources);

		/* Create Datasync Task Value on remote server */
		final DatasyncTaskValue createdTask = getServer().getRemoteUpdateAdapter().createTask(getDeviceType(), task);
		// A null result from the server counts as a failed upload.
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
     * 
     * Returns Properties/AT File as byte[]
     * 
     * @param configuration	Properties/AT file
     * @return	byte[] array
     * @throws IOException if the file could not be read, so the save fails
     */
    protected byte[] fileToByteArray(final File configuration) throws IOException {
	return FileUtils.readFileToByteArray(configuration);
    }

    
    /**
     * Expects "a/b" from the server. Commons split drops empty tokens, so "/5" gives one part and
     * no position. Every exception, including the one thrown at the length check, is rewrapped as
     * PositionNotPresentException with the load failure message.
     */
    public GPSPosition getPosition() throws PositionNotPresentException {

	try {
	    GPSPosition ret = null;

	    long unitId = getUnitId();
	    final String posString = getServer().getUnitPosition(unitId);
	    final String posStringArray[] = StringUtils.split(posString, '/');

	    if ((posStringArray.length != 2)) {
		throw new PositionNotPresentException("No position available");
	    }

	    String v1 = posStringArray[0];
	    String v2 = posStringArray[1];

	    if ((v1.startsWith("$GPRMC")) && (v2.startsWith("$GPGGA"))) {
		ret = new GPSPosition(v1, v2);
	    } else {
		// In the integer form the first part is latitude, and it is passed to GPSPosition second,
		// e.g. "48123456/11567890" gives (11567890, 48123456).
		final int lati = Integer.parseInt(v1);
		final int longi = Integer.parseInt(v2);
		ret = new GPSPosition(longi, lati);
	    }

	    return ret;
	} catch (Exception ex) {
	    throw new PositionNotPresentException("Failed to load position from server", ex);
	}
    }

    
    public boolean isVisibleOnMap() {

	try {

	    // The server is not asked at all without MAPPING; any exception also reads as not visible.
	    if (!getServer().getCapabilities().contains(Capability.MAPPING)) {
		return false;
	    }

	    return getServer().isUnitVisibleOnMap(getUnitId());
	} catch (Exception ex) {
	    return false;
	}
    }

    
    /**
     * 
     * Set Base Icon
     * 
     * @param iconBase	String
     */
    public void setIconBase(String iconBase) {
	this.iconBase = iconBase;
    }

    
    @Override
    public String getIconBaseWithExtension() {
	return iconBase;
    }

    
    @Override
    public boolean equals(Object obj) {
	// Any two AbstractRemoteInfoman subclasses with the same unit id compare equal; null or other
	// types give false.
	if (obj instanceof AbstractRemoteInfoman) {

	    if (obj == this) {
		return true;
	    }

	    final AbstractRemoteInfoman other = (AbstractRemoteInfoman) obj;

	    final long otherId = other.getUnitId();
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

    
    @Override
    public long getUnitId() {
	// Dereferences id, so equals, hashCode and toString all need id set first.
	return id.getUnitId();
    }

    
    @Override
    public String getSerialNumber() {
        return id.getSerialNumber();
    }

    
    @Override
    public int hashCode() {
	// Hashes the same long that equals compares, keeping both consistent.
	return new Long(getUnitId()).hashCode();
    }

    
    @Override
    public String toString() {
	// A unit with id 42 named "Gate" prints as "#42 Gate".
	return "#" + getUnitId() + " " + getName();
    }
}

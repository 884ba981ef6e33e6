package de.seldelia.idm.core.gui.navigation.api;

import de.seldelia.idm.core.gui.navigation.api.exceptions.ConfigurationLoadingException;
import de.seldelia.idm.core.gui.navigation.api.exceptions.ConfigurationNotPresentException;
import de.seldelia.idm.core.gui.navigation.api.exceptions.InvalidDeviceConfigurationException;
import de.seldelia.idm.core.gui.navigation.api.exceptions.NotConnectedException;
import de.seldelia.idm.core.gui.navigation.api.exceptions.VersionNotPresentException;
import de.seldelia.idm.core.util.Configuration;

import java.util.SortedMap;

/**
 * A device reached through a server.
 */
public interface RemoteDevice extends Device, NavigationItem {

    long getUnitId();

    String getSerialNumber();

    String getSoftwareVersion() throws NotConnectedException, VersionNotPresentException;

    SortedMap<String, Object> getEnv() throws Exception;

    /**
     * @param bundle the software bundle matching the device's version, may be null
     * @return the device's current configuration
     */
    Configuration openConfiguration(SoftwareBundle bundle) throws NotConnectedException, ConfigurationLoadingException,
            ConfigurationNotPresentException, InvalidDeviceConfigurationException;
}

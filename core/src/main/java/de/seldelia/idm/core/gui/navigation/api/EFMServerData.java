/*
 * Holds an EFM server's name, URL, version, tunnel URL lists and free-form extra properties, and
 * reports changes to them through a PropertyChangeSupport. Each server owns a folder
 * map/configs/<suffix> under the platform config root, where the suffix is built from the name and
 * the URL's host and port. Every subfolder there that holds a map.properties file is one
 * selectable configuration. getConfigurationProvider lazily builds the provider, attaches the
 * ConfigurationWatcher and chooses the active configuration. The watcher then stores the chosen
 * name in preferences, and determineConfigurations reads it back. The constructor, setServername
 * and setUrl all re-resolve the configuration, because the suffix depends on the name and the URL.
 */
package de.seldelia.idm.core.gui.navigation.api;

import de.seldelia.client.configuration.api.Configuration;
import de.seldelia.client.configuration.api.ConfigurationChangedListener;
import de.seldelia.client.configuration.api.ConfigurationProvider;
import de.seldelia.client.configuration.impl.FileConfigurationImpl;
import de.seldelia.client.configuration.impl.MemoryConfigurationImpl;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.util.NbBundle;
import org.openide.util.NbPreferences;

/**
 * Represents an EFM server.
 * Contains things like the server name, URL, version and configuration that are available offline.
 */
public class EFMServerData implements Serializable, Cloneable {

    private static final Logger log = Logger.getLogger(EFMServerData.class.getName());

    /**
     * Bump this value whenever the serialized field set changes incompatibly. The transient
     * provider and watcher are not written, so they come back null after deserialization and are
     * rebuilt by getConfigurationProvider on first use.
     */
    public static final long serialVersionUID = 4L;

    /**
     * Prefix of the preference key that stores the selected configuration per server
     */
    public static final String PROP_CONFIGURATION_PREFIX = "EFMServerData.configuration.";

    /**
     * Name of the server has changed
     */
    public static final String PROP_NAME = "EFMServerData.name";
    /**
     * URL (http://hostname:port) has changed
     */
    public static final String PROP_URL = "EFMServerData.url";
    /**
     * Version has changed
     */
    public static final String PROP_VERSION = "EFMServerData.version";
    /**
     * VX online servers have changed
     */
    public static final String PROP_TUNNEL = "EFMServerData.tunnel";
    /**
     * V3 online servers have changed
     */
    public static final String PROP_INFOMAN_TUNNEL = "EFMServerData.tunnel.infoman";

    /**
     * Stores the name of the active configuration in the preferences whenever it changes.
     */
    private transient ConfigurationWatcher configurationSaver = null;
    /**
     * Object responsible for serving configuration relevant data.
     */
    private transient ConfigurationProvider configurationProvider = null;

    /**
     * Events go to listeners registered through addPropertyChangeListener. Extra-property events
     * use the property key itself as the event name, not one of the PROP_ constants.
     */
    private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);

    /**
     * Extra per-server properties which could be used for anything.
     */
    private Properties extraProperties = new Properties();
    /**
     * InfoMan tunnel URLs used for V3 servers
     */
    private Collection<String> infomanTunnel = null;
    /**
     * Tunnel URLs used for VX servers.
     */
    private Collection<String> tunnel = null;
    private String version = null;

    private String servername;
    private String url;

    /**
     * updateConfiguration runs last, after both fields are set, because the configuration folder
     * suffix is derived from them. The field initializers for pcs and extraProperties have already
     * run at this point.
     */
    public EFMServerData(String name, String url) {
        this.servername = name;
        this.url = url;
        updateConfiguration();
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        pcs.addPropertyChangeListener(listener);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // The copy goes through the constructor rather than super.clone, so the copy resolves its
        // own configuration provider and starts with no listeners. The setters below fire events
        // only on the copy's empty listener list.
        EFMServerData clone = new EFMServerData(this.servername, this.url);
        if (this.tunnel != null) {
            // Each tunnel list is copied into a new ArrayList so that changes to one instance's
            // list do not show up in the other. A null list stays null in the copy.
            ArrayList<String> cloneTunnel = new ArrayList<>(this.tunnel);
            clone.setTunnel(cloneTunnel);
        }
        if (this.infomanTunnel != null) {
            ArrayList<String> cloneTunnel = new ArrayList<>(this.infomanTunnel);
            clone.setInfomanTunnel(cloneTunnel);
        }
        clone.setVersion(this.version);
        // stringPropertyNames returns only entries whose key and value are both Strings, so any
        // other entry in extraProperties is not copied.
        for (String key : extraProperties.stringPropertyNames()) {
            clone.setExtraProperty(key, this.getExtraProperty(key));
        }

        return clone;
    }

    /**
     * Determines the configuration for this server, depending on the name and URL with fallback to the server name only
     */
    private Configuration determineConfigurations() {
        String serverPropSuffix;
        try {
            URL serverURL = new URL(url);
            serverPropSuffix = servername + "-" + serverURL.getHost() + "." + serverURL.getPort();
        } catch (Exception ex) {
            serverPropSuffix = servername;
        }
        // The lookup first tries the full path in one step. Only if that fails does it walk and
        // create map, configs and the server folder one level at a time. A failure there is only
        // logged, and the method goes on with a null folder.
        FileObject serverConfigFilesFolder = FileUtil.getConfigRoot().getFileObject("map/configs/" + serverPropSuffix);
        if (serverConfigFilesFolder == null) {
            try {
                FileObject mapFolder = FileUtil.getConfigRoot().getFileObject("map");
                if (mapFolder == null) {
                    mapFolder = FileUtil.getConfigRoot().createFolder("map");
                }
                FileObject mapConfigsFolder = mapFolder.getFileObject("configs");
                if (mapConfigsFolder == null) {
                    mapConfigsFolder = mapFolder.createFolder("configs");
                }
                serverConfigFilesFolder = mapConfigsFolder.getFileObject(serverPropSuffix);
                if (serverConfigFilesFolder == null) {
                    serverConfigFilesFolder = mapConfigsFolder.createFolder(serverPropSuffix);
                }
            } catch (Exception ex) {
                log.log(Level.WARNING, "Could not create folders for configuration file structure", ex);
            }
        }
        if (serverConfigFilesFolder != null) {
            List<Configuration> availableConfigurations = new ArrayList<>();
            Configuration configuration = null;
            FileObject[] configs = serverConfigFilesFolder.getChildren();
            if ((configs != null) && (configs.length > 0)) {
                Preferences prefs = NbPreferences.forModule(EFMServerData.class);
                // The stored name is whatever ConfigurationWatcher last wrote for this suffix. The
                // default "" matches no folder name, so a server without a stored choice falls
                // through to the first configuration found.
                String currentPropFileName = prefs.get(PROP_CONFIGURATION_PREFIX + serverPropSuffix, "");

                for (FileObject folder : configs) {
                    // A child without map.properties is skipped entirely. It is neither offered as
                    // a configuration nor eligible to be selected.
                    FileObject propertyFile = folder.getFileObject("map", "properties");
                    if (propertyFile != null) {
                        Configuration config = new FileConfigurationImpl(FileUtil.toFile(propertyFile));
                        availableConfigurations.add(config);
                        if (currentPropFileName.equals(folder.getName())) {
                            configuration = config;
                        }
                    }
                }
                // if configuration == null then there was no configuration with the correct name
                if (configuration == null) {
                    if (!availableConfigurations.isEmpty()) {
                        configuration = availableConfigurations.get(0);
                    } else {
                        // This branch is reached when the folder has children but none of them
                        // holds a map.properties file. It creates the default profile.
                        configuration = getDefaultConfiguration();
                    }
                }
                // set configurations only if the configurations are different from last time
                List<Configuration> currentConfigurations = configurationProvider.getAvailableConfigurations();
                if (currentConfigurations.size() != availableConfigurations.size()) {
                    configurationProvider.setAvailableConfigurations(availableConfigurations);
                } else {
                    // The lists are the same size here. The provider's list is replaced only when
                    // a non-memory configuration in either list is missing from the other, as
                    // judged by the configurations' own equals. Otherwise the existing list is
                    // kept unchanged.
                    for (int index = 0; index < currentConfigurations.size(); index++) {
                        Configuration currentConfig = currentConfigurations.get(index);
                        Configuration newConfig = availableConfigurations.get(index);
                        if (!(currentConfig instanceof MemoryConfigurationImpl)) {
                            if (!availableConfigurations.contains(currentConfig)) {
                                configurationProvider.setAvailableConfigurations(availableConfigurations);
                                break;
                            }
                            if (!currentConfigurations.contains(newConfig)) {
                                configurationProvider.setAvailableConfigurations(availableConfigurations);
                                break;
                            }
                        }
                    }
                }
            } else {
                // For an empty server folder, only the default configuration is returned. The
                // provider's available list is left as it was.
                configuration = getDefaultConfiguration();
            }

            log.log(Level.INFO, "Set configuration file to ''{0}'' for server ''{1}'' ({2})", new Object[]{
                configuration.getName(),
                servername, url});
            return configuration;
        } else {
            log.log(Level.WARNING, "Could neither find nor create configuration for server {0}, will use in-memory configuration!", servername);
        }
        // Null is returned only when no server folder could be found or created. In that case
        // getConfigurationProvider sets no active configuration.
        return null;
    }

    private Configuration getDefaultConfiguration() {
        String serverPropSuffix;
        try {
            URL serverURL = new URL(url);
            serverPropSuffix = servername + "-" + serverURL.getHost() + "." + serverURL.getPort();
        } catch (Exception ex) {
            serverPropSuffix = servername;
        }
        // Repeats the suffix and folder resolution from determineConfigurations, so both methods
        // must keep building the same path.
        FileObject serverConfigFilesFolder = FileUtil.getConfigRoot().getFileObject("map/configs/" + serverPropSuffix);
        if (serverConfigFilesFolder == null) {
            try {
                FileObject mapFolder = FileUtil.getConfigRoot().getFileObject("map");
                if (mapFolder == null) {
                    mapFolder = FileUtil.getConfigRoot().createFolder("map");
                }
                FileObject mapConfigsFolder = mapFolder.getFileObject("configs");
                if (mapConfigsFolder == null) {
                    mapConfigsFolder = mapFolder.createFolder("configs");
                }
                serverConfigFilesFolder = mapConfigsFolder.getFileObject(serverPropSuffix);
                if (serverConfigFilesFolder == null) {
                    serverConfigFilesFolder = mapConfigsFolder.createFolder(serverPropSuffix);
                }
            } catch (Exception ex) {
                log.log(Level.WARNING, "Could not create folders for configuration file structure", ex);
            }
        }
        if (serverConfigFilesFolder != null) {
            FileObject propertyFile = null;
            // The profile folder name comes from the resource bundle, so the default profile's
            // folder name depends on that bundle entry.
            String configFolderName = NbBundle.getMessage(EFMServerData.class, "EFMServerData.defaultConfig.profileName");
            FileObject configFolder = serverConfigFilesFolder.getFileObject(configFolderName);
            if (configFolder == null) {
                try {
                    configFolder = serverConfigFilesFolder.createFolder(configFolderName);
                    propertyFile = configFolder.createData("map", "properties");
                } catch (Exception ex) {
                    log.log(Level.WARNING, "Could not create configuration folder and file for configuration profile '" + configFolderName + "'", ex);
                }
            } else {
                try {
                    propertyFile = configFolder.getFileObject("map", "properties");
                    if (propertyFile == null) {
                        propertyFile = configFolder.createData("map", "properties");
                    } else {
                        // An existing map.properties is reused as it is. The warning only records
                        // that the default profile was already present.
                        log.log(Level.WARNING, "map.properties already exists for configuration profile ''{0}''", configFolderName);
                    }
                } catch (Exception ex) {
                    log.log(Level.WARNING, "Could not create configuration file for configuration profile '" + configFolderName + "'", ex);
                }
            }
            if (propertyFile != null) {
                return new FileConfigurationImpl(FileUtil.toFile(propertyFile));
            }
        } else {
            log.log(Level.WARNING, "Could neither find nor create configuration folder structure for server {0}, will use in-memory configuration!", servername);
        }
        // Reached whenever no properties file could be obtained. The method therefore never
        // returns null, and callers always get a usable, if unsaved, configuration.
        return new MemoryConfigurationImpl();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj instanceof EFMServerData) {
            EFMServerData data = (EFMServerData) obj;
            // Compares the same six fields that hashCode uses, which keeps the two consistent. The
            // configuration provider is not part of equality.
            EqualsBuilder eb = new EqualsBuilder();
            eb.append(servername, data.servername);
            eb.append(url, data.url);
            eb.append(version, data.version);
            eb.append(tunnel, data.tunnel);
            eb.append(infomanTunnel, data.infomanTunnel);
            eb.append(extraProperties, data.extraProperties);
            return eb.isEquals();
        } else {
            return false;
        }
    }

    /**
     * The provider is created once per instance, and the same watcher is attached to it. The
     * initial active configuration is chosen here by determineConfigurations.
     */
    public ConfigurationProvider getConfigurationProvider() {
        if (configurationProvider == null) {
            if (configurationSaver == null) {
                configurationSaver = new ConfigurationWatcher();
            }
            configurationProvider = new ConfigurationProvider();
            configurationProvider.addConfigurationChangedListener(configurationSaver);
            Configuration configuration = determineConfigurations();
            if (configuration != null) {
                configurationProvider.setActiveConfiguration(configuration);
            }
        }
        return configurationProvider;
    }

    public Properties getExtraProperties() {
        // Returns the live Properties object. Changes made through it directly fire no property
        // change events, unlike setExtraProperty and removeExtraProperty.
        return extraProperties;
    }

    /**
     * Get the value of an extra server property by its key string.
     * @param key the key of the requested extra server property
     * @return the value of given extra property (can be null)
     */
    public String getExtraProperty(String key) {
        return getExtraProperty(key, null);
    }

    /**
     * Get the value of an extra server property by its key string.
     * @param key the key of the requested extra server property
     * @return the value of given extra property or defaultValue (if none was set for the specified key)
     */
    public String getExtraProperty(String key, String defaultValue) {
        return extraProperties.getProperty(key, defaultValue);
    }

    public Collection<String> getInfomanTunnel() {
        return infomanTunnel;
    }

    public String getServername() {
        return servername;
    }

    public Collection<String> getTunnel() {
        return tunnel;
    }

    public String getUrl() {
        return url;
    }

    public String getVersion() {
        return version;
    }

    @Override
    public int hashCode() {
        HashCodeBuilder hcb = new HashCodeBuilder();
        hcb.append(servername);
        hcb.append(url);
        hcb.append(version);
        hcb.append(tunnel);
        hcb.append(infomanTunnel);
        hcb.append(extraProperties);
        return hcb.toHashCode();
    }

    public void removeExtraProperty(String key) {
        extraProperties.remove(key);
        // The old value is null, so PropertyChangeSupport always delivers this event, even when
        // the key was absent. The new value is the whole Properties object, not the removed value.
        pcs.firePropertyChange(key, null, extraProperties);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        pcs.removePropertyChangeListener(listener);
    }

    /**
     * Set a new value for an extra server property.
     * @param key the key of the extra server property to update
     * @param value the value what the extra server property should get
     */
    public void setExtraProperty(String key, String value) {
        // Properties.setProperty rejects a null key or value with a NullPointerException, so a
        // property cannot be cleared this way. Use removeExtraProperty instead.
        extraProperties.setProperty(key, value);
        pcs.firePropertyChange(key, null, extraProperties);
    }

    public void setInfomanTunnel(Collection<String> infomanTunnel) {
        this.infomanTunnel = infomanTunnel;
        // Passing null as the old value makes the event fire on every call, including when the
        // same collection is set again.
        pcs.firePropertyChange(PROP_INFOMAN_TUNNEL, null, this.infomanTunnel);
    }

    public void setServername(String servername) {
        String old = this.servername;
        this.servername = servername;
        // The event fires before updateConfiguration. Listeners therefore see the new name while
        // the provider still holds the configuration chosen for the old suffix.
        pcs.firePropertyChange(PROP_NAME, old, this.servername);
        updateConfiguration();
    }

    public void setTunnel(Collection<String> tunnel) {
        this.tunnel = tunnel;
        pcs.firePropertyChange(PROP_TUNNEL, null, this.tunnel);
    }

    public void setUrl(String url) {
        String old = this.url;
        this.url = url;
        pcs.firePropertyChange(PROP_URL, old, this.url);
        updateConfiguration();
    }

    public void setVersion(String version) {
        String old = this.version;
        this.version = version;
        // PropertyChangeSupport suppresses the event when the old and new versions are equal and
        // non-null.
        pcs.firePropertyChange(PROP_VERSION, old, this.version);
    }

    private void updateConfiguration() {
        // getConfigurationProvider is called first so the provider exists before
        // determineConfigurations dereferences it. On the first call this also runs
        // determineConfigurations once inside the lazy setup. ObjectUtils.notEqual tolerates null
        // on either side, and the active configuration is replaced only when the result differs.
        Configuration currentConfig = getConfigurationProvider().getActiveConfiguration();
        Configuration configuration = determineConfigurations();
        if (ObjectUtils.notEqual(currentConfig, configuration)) {
            getConfigurationProvider().setActiveConfiguration(configuration);
        }
    }

    /**
     * Registered on the provider as its configuration-changed listener. It records the new active
     * configuration's name so that determineConfigurations reselects it the next time it runs for
     * this server.
     */
    private class ConfigurationWatcher implements ConfigurationChangedListener {

        @Override
        public void configurationChanged(Configuration oldConfig, Configuration newConfig) {
            String serverPropSuffix;

            try {
                URL serverURL = new URL(url);
                // The suffix is recomputed from the current name and URL when the event arrives.
                // It must match the key format that determineConfigurations reads, or the stored
                // choice would not be found.
                serverPropSuffix = servername + "-" + serverURL.getHost() + "." + serverURL.getPort();
            } catch (Exception ex) {
                serverPropSuffix = servername;
            }
            Preferences prefs = NbPreferences.forModule(EFMServerData.class);
            prefs.put(PROP_CONFIGURATION_PREFIX + serverPropSuffix, newConfig.getName());
            try {
                // Flushing writes the choice to the backing store right away. A failure is only
                // logged, and the value stays in the in-memory preferences.
                prefs.flush();
            } catch (Exception ex) {
                log.log(Level.INFO, "Could not flush current server configuration property", ex);
            }
        }
    }
}

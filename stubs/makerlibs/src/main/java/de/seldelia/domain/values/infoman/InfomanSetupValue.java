/* Stand-in for the maker's domain values library (see README): only what the program calls. */
package de.seldelia.domain.values.infoman;

import java.io.Serializable;
import java.util.Map;

/**
 * The current setup of an Infoman unit: its software version, its environment (key/value, e.g.
 * "sync_time" in ms since the epoch) and its current configuration file.
 */
public class InfomanSetupValue implements Serializable {

    private static final long serialVersionUID = 1L;

    private String softwareVersion;
    private Map<String, String> environment;
    private byte[] configuration;
    private String configurationName;

    public String getSoftwareVersion() {
        return softwareVersion;
    }

    public void setSoftwareVersion(String softwareVersion) {
        this.softwareVersion = softwareVersion;
    }

    public Map<String, String> getEnvironment() {
        return environment;
    }

    public void setEnvironment(Map<String, String> environment) {
        this.environment = environment;
    }

    public byte[] getConfiguration() {
        return configuration;
    }

    public void setConfiguration(byte[] configuration) {
        this.configuration = configuration;
    }

    public String getConfigurationName() {
        return configurationName;
    }

    public void setConfigurationName(String configurationName) {
        this.configurationName = configurationName;
    }
}

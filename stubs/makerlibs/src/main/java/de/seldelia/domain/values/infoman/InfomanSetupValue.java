/* Stand-in for the maker's domain values library (see README): only what the program calls. */
package de.seldelia.domain.values.infoman;

import java.io.Serializable;

/**
 * The current setup of an Infoman unit.
 */
public class InfomanSetupValue implements Serializable {

    private static final long serialVersionUID = 1L;

    private String softwareVersion;

    public String getSoftwareVersion() {
        return softwareVersion;
    }

    public void setSoftwareVersion(String softwareVersion) {
        this.softwareVersion = softwareVersion;
    }
}

/* Stand-in for the maker's domain values library (see README): only what the program calls. */
package de.seldelia.domain.values.admin;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A device known to the server, described by its attributes (e.g. "hardwareSerialNumber",
 * "zeroconfId" as Integer, "deviceType", "ggaRec").
 */
public class ObjectNodeBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private Map<String, Object> attributes = new HashMap<>();

    public Map<String, Object> getAttributes() {
        return attributes;
    }

    public void setAttributes(Map<String, Object> attributes) {
        this.attributes = attributes;
    }
}

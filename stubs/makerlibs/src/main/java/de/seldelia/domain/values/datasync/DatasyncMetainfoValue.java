/* Stand-in for the maker's domain values library (see README): only what the program calls. */
package de.seldelia.domain.values.datasync;

import java.io.Serializable;

/**
 * One key/value meta info of a datasync task or resource.
 */
public class DatasyncMetainfoValue implements Serializable {

    private static final long serialVersionUID = 1L;

    private String key;
    private String value;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}

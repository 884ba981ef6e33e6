/* Stand-in for the maker's domain values library (see README): only what the program calls. */
package de.seldelia.domain.values.routing;

import java.io.Serializable;

/**
 * A pick-me-up task: the unit sent to pick up.
 */
public class PickMeUpTaskValue implements Serializable {

    private static final long serialVersionUID = 1L;

    private long unitId;

    public long getUnitId() {
        return unitId;
    }

    public void setUnitId(long unitId) {
        this.unitId = unitId;
    }
}

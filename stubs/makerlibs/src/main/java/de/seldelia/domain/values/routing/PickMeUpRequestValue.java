/* Stand-in for the maker's domain values library (see README): only what the program calls. */
package de.seldelia.domain.values.routing;

import java.io.Serializable;

/**
 * A pick-me-up request: where to be picked up, in micro-degrees (1e-6 degree).
 */
public class PickMeUpRequestValue implements Serializable {

    private static final long serialVersionUID = 1L;

    private int latitude;
    private int longitude;

    public int getLatitude() {
        return latitude;
    }

    public void setLatitude(int latitude) {
        this.latitude = latitude;
    }

    public int getLongitude() {
        return longitude;
    }

    public void setLongitude(int longitude) {
        this.longitude = longitude;
    }
}

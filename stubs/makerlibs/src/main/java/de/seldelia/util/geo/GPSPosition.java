/* Stand-in for the maker's util library (see README): only what the program calls. */
package de.seldelia.util.geo;

import java.io.Serializable;

/**
 * A unit position, either as integer micro-degrees or as the NMEA sentences the server sent
 * (the RMC sentence may be null). The sentences are kept, not parsed.
 */
public class GPSPosition implements Serializable {

    private static final long serialVersionUID = 1L;

    private int longitude;
    private int latitude;
    private String gprmc;
    private String gpgga;

    /** Longitude first; both in micro-degrees (1e-6 degree). */
    public GPSPosition(int longitude, int latitude) {
        this.longitude = longitude;
        this.latitude = latitude;
    }

    public GPSPosition(String gprmc, String gpgga) {
        this.gprmc = gprmc;
        this.gpgga = gpgga;
    }
}

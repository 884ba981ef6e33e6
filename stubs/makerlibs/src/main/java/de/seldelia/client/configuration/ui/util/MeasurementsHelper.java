/* Stand-in for the maker's client configuration library (see README): only what the program calls. */
package de.seldelia.client.configuration.ui.util;

/**
 * Keeps the latest XML document the server pushed with the measurement records (schema http://seldelia.de/xml/fleet-management/measurement-1.0).
 */
public class MeasurementsHelper {

    private volatile String xml;

    public void setMeasurements(String xml) {
        this.xml = xml;
    }
}

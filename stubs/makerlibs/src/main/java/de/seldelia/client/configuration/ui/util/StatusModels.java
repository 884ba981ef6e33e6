/* Stand-in for the maker's client configuration library (see README): only what the program calls. */
package de.seldelia.client.configuration.ui.util;

/**
 * Keeps the latest XML document the server pushed with the status models (schema http://seldelia.de/xml/fleet-management/statemodel-1.0).
 */
public class StatusModels {

    private volatile String xml;

    public void setStatusModels(String xml) {
        this.xml = xml;
    }
}

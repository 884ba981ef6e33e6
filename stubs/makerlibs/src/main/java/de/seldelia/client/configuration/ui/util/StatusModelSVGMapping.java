/* Stand-in for the maker's client configuration library (see README): only what the program calls. */
package de.seldelia.client.configuration.ui.util;

/**
 * Keeps the latest XML document the server pushed with the mapping of states to SVG layers (schema http://seldelia.de/xml/fleet-management/statemodel-layer-mapping-1.0).
 */
public class StatusModelSVGMapping {

    private volatile String xml;

    public void setStatusModelSVGMapping(String xml) {
        this.xml = xml;
    }
}

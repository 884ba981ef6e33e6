package de.seldelia.idm.core.gui.navigation.api;

/**
 * This interface allows a {@link Server} to be connected from a different component.
 */
public interface Connectable {
    /**
     * Get the IP address of the given server, if locally accessible
     */
    String getIPAddress() throws Exception;
}

package de.seldelia.idm.core.gui.navigation.api;

/**
 * A device attached locally.
 */
public interface LocalDevice extends Device {

    boolean isConnected();
}

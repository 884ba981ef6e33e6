package de.seldelia.idm.core.gui.navigation.api.exceptions;

/**
 * Thrown when a device is not connected.
 */
public class NotConnectedException extends Exception {

    public NotConnectedException(String message) {
        super(message);
    }

    public NotConnectedException(String message, Throwable cause) {
        super(message, cause);
    }
}

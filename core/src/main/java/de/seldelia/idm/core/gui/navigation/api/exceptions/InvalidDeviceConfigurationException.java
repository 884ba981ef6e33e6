package de.seldelia.idm.core.gui.navigation.api.exceptions;

/**
 * Thrown when a device configuration is not valid.
 */
public class InvalidDeviceConfigurationException extends Exception {

    public InvalidDeviceConfigurationException(String message) {
        super(message);
    }

    public InvalidDeviceConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}

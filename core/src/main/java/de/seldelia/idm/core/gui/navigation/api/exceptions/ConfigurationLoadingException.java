package de.seldelia.idm.core.gui.navigation.api.exceptions;

/**
 * Thrown when a device configuration could not be loaded.
 */
public class ConfigurationLoadingException extends Exception {

    public ConfigurationLoadingException(String message) {
        super(message);
    }

    public ConfigurationLoadingException(String message, Throwable cause) {
        super(message, cause);
    }
}

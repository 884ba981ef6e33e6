package de.seldelia.idm.core.gui.navigation.api.exceptions;

/**
 * Thrown when a device configuration could not be saved.
 */
public class ConfigurationSavingException extends Exception {

    public ConfigurationSavingException(String message) {
        super(message);
    }

    public ConfigurationSavingException(String message, Throwable cause) {
        super(message, cause);
    }
}

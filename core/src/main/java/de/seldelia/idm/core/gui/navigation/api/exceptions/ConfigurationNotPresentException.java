/*
 * Checked exception for a device without a configuration; the two-argument form also keeps the
 * underlying cause.
 */
package de.seldelia.idm.core.gui.navigation.api.exceptions;

/**
 * Thrown when a device has no configuration.
 */
public class ConfigurationNotPresentException extends Exception {

    public ConfigurationNotPresentException(String message) {
        super(message);
    }

    public ConfigurationNotPresentException(String message, Throwable cause) {
        super(message, cause);
    }
}

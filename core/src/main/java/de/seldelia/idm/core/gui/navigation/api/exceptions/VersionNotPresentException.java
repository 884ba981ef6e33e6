package de.seldelia.idm.core.gui.navigation.api.exceptions;

/**
 * Thrown when a device reports no software version.
 */
public class VersionNotPresentException extends Exception {

    public VersionNotPresentException(String message) {
        super(message);
    }

    public VersionNotPresentException(String message, Throwable cause) {
        super(message, cause);
    }
}

package de.seldelia.idm.core.gui.navigation.api.exceptions;

/**
 * Thrown when a device reports no position.
 */
public class PositionNotPresentException extends Exception {

    public PositionNotPresentException(String message) {
        super(message);
    }

    public PositionNotPresentException(String message, Throwable cause) {
        super(message, cause);
    }
}

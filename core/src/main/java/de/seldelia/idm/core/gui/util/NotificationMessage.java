package de.seldelia.idm.core.gui.util;

/**
 * A message for the user about an input, with its kind (a {@code NotifyDescriptor} message type).
 */
public class NotificationMessage {

    public final int type;
    public final String message;

    public NotificationMessage(int type, String message) {
        this.type = type;
        this.message = message;
    }
}

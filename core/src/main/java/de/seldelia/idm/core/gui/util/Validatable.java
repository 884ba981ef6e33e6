package de.seldelia.idm.core.gui.util;

/**
 * An input whose content can be checked; listeners hear when the result or the message for the
 * user changes.
 */
public interface Validatable {

    void addValidationListener(ValidationListener listener);

    void removeValidationListener(ValidationListener listener);

    void fireNotificationChanged();

    void fireValidationChanged();

    /**
     * @return whether the input is valid
     */
    boolean checkValidation();

    /**
     * @return the message to show for the current input, or null
     */
    NotificationMessage getNotificationMessage();
}

package de.seldelia.idm.core.gui.util;

/**
 * Hears of changes of a {@link Validatable}.
 */
public interface ValidationListener {

    void notificationChanged();

    void validationChanged();
}

package de.seldelia.idm.core.gui.navigation.api.favorites;

import de.seldelia.idm.core.gui.navigation.api.Device;
import de.seldelia.idm.core.gui.navigation.api.NavigationItem;

/**
 * A favorites item that saves itself and stands for a device.
 */
public interface SelfSaveFavoritesItem extends NavigationItem, Device {
}

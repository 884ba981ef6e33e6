package de.seldelia.idm.core.gui.navigation.api;

/**
 * The navigation item under which new servers are added.
 */
public interface ServerRoot extends NavigationItem {
}

package de.seldelia.idm.core.gui.navigation.api;

/**
 * The manager of the remote (server) branch of the navigation.
 */
public interface RemoteNavigationManager extends NavigationManager {
}

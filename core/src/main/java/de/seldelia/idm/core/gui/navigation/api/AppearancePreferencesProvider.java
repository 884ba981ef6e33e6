package de.seldelia.idm.core.gui.navigation.api;

/**
 * Owner of the appearance preferences (keys "AppearancePreferencesProvider.language",
 * ".frameUndecorated", ".timezone", ".dateTimePattern", ".durationPattern"), which are kept in
 * the preferences of this module.
 */
public final class AppearancePreferencesProvider {

    private AppearancePreferencesProvider() {
    }
}

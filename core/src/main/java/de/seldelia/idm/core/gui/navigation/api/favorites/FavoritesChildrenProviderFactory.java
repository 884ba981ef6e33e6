package de.seldelia.idm.core.gui.navigation.api.favorites;

import de.seldelia.idm.core.gui.navigation.api.NavigationItem;

import java.util.List;

/**
 * Contributes one sub-tree of the favorites and saves it.
 */
public interface FavoritesChildrenProviderFactory {

    /**
     * @return the item that is added to the favorites
     */
    NavigationItem getNavigationItem();

    /**
     * @return the saved children of the item
     */
    List<NavigationItem> load();

    void store();
}

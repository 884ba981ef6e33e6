package de.seldelia.idm.core.gui.navigation.api.favorites;

import de.seldelia.idm.core.gui.navigation.api.NavigationItem;
import de.seldelia.idm.core.gui.navigation.api.impl.LocalNavigationItem;

/**
 * The root of the favorites; each {@link FavoritesChildrenProviderFactory} adds one item to it.
 */
public class Favorites extends LocalNavigationItem {

    public Favorites(String name, NavigationItem parent) {
        super(name, parent);
    }
}

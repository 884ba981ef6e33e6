package de.seldelia.idm.core.gui.navigation.api;

import java.util.List;

import javax.swing.event.ChangeListener;

/**
 * Keeps the top level items of the navigation tree.
 */
public interface NavigationItemManager {

    void addTopLevel(NavigationItem item);

    List<NavigationItem> getTopLevelNavigationItems();

    /**
     * @param listener told when a top level item was added
     */
    void addChangeListener(ChangeListener listener);

    void removeChangeListener(ChangeListener listener);
}

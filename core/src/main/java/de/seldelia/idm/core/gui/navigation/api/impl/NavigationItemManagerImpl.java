/*
 * Keeps the top-level navigation items as a lookup service and tells change listeners after each
 * new item. The list is guarded by its own lock, and readers get a copy, so they can iterate while
 * other threads add items.
 */
package de.seldelia.idm.core.gui.navigation.api.impl;

import de.seldelia.idm.core.gui.navigation.api.NavigationItem;
import de.seldelia.idm.core.gui.navigation.api.NavigationItemManager;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.ChangeListener;

import org.openide.util.ChangeSupport;
import org.openide.util.lookup.ServiceProvider;

/**
 * Keeps the top level items in the order they were added.
 */
@ServiceProvider(service = NavigationItemManager.class)
public class NavigationItemManagerImpl implements NavigationItemManager {

    private final List<NavigationItem> topLevel = new ArrayList<>();
    private final ChangeSupport changeSupport = new ChangeSupport(this);

    @Override
    public void addTopLevel(NavigationItem item) {
        synchronized (topLevel) {
            // contains uses equals, so an item equal to one already present is skipped and no
            // change is fired.
            if (topLevel.contains(item)) {
                return;
            }
            topLevel.add(item);
        }
        // Fired after the lock is released, so listener code never runs while the list is locked.
        changeSupport.fireChange();
    }

    @Override
    public List<NavigationItem> getTopLevelNavigationItems() {
        synchronized (topLevel) {
            // A snapshot: later additions do not show up in it, and changing it does not touch the
            // manager.
            return new ArrayList<>(topLevel);
        }
    }

    @Override
    public void addChangeListener(ChangeListener listener) {
        changeSupport.addChangeListener(listener);
    }

    @Override
    public void removeChangeListener(ChangeListener listener) {
        changeSupport.removeChangeListener(listener);
    }
}

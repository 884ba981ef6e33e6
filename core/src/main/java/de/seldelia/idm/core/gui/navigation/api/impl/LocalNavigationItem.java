/*
 * Names a folder of the local branch; both constructors only hand the name, and optionally the
 * parent, to AbstractNavigationItem.
 */
package de.seldelia.idm.core.gui.navigation.api.impl;

import de.seldelia.idm.core.gui.navigation.api.NavigationItem;

/**
 * A folder of the local navigation branch.
 */
public class LocalNavigationItem extends AbstractNavigationItem {

    public LocalNavigationItem(String name) {
        super(name);
    }

    public LocalNavigationItem(String name, NavigationItem parent) {
        super(name, parent);
    }
}

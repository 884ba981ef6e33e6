package de.seldelia.idm.core.gui.navigation.api;

import de.seldelia.idm.core.gui.navigation.api.impl.AbstractNavigationItem;

/**
 * A folder of the remote navigation branch; its type tells what the folder holds.
 */
public class RemoteNavigationItem extends AbstractNavigationItem {

    /**
     * What a remote folder holds.
     */
    public enum Type {
        INSTALLED_DEVICES, NOT_INSTALLED_DEVICES, OPERATORS, RESOURCES, SOFTWARE, TASKS
    }

    private final Type type;

    /**
     * Creates a folder without a type.
     *
     * @param name the name shown in the tree
     */
    public RemoteNavigationItem(String name) {
        this(name, null, null);
    }

    public RemoteNavigationItem(String name, NavigationItem parent, Type type) {
        super(name, parent);
        this.type = type;
    }

    public Type getType() {
        return type;
    }
}

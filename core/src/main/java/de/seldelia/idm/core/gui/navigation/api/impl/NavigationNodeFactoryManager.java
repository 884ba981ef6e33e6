package de.seldelia.idm.core.gui.navigation.api.impl;

import de.seldelia.idm.core.gui.navigation.api.NavigationItem;

import java.util.LinkedHashMap;
import java.util.Map;

import org.openide.nodes.Node;
import org.openide.util.lookup.ServiceProvider;

/**
 * Maps item types to the factories that create their nodes. A factory registered for a class or
 * interface also serves its subtypes; items without a factory get a {@link NavigationItemNode}.
 */
@ServiceProvider(service = NavigationNodeFactoryManager.class)
public class NavigationNodeFactoryManager {

    private final Map<Class<? extends NavigationItem>, NavigationNodeFactory> factories = new LinkedHashMap<>();

    public synchronized void register(Class<? extends NavigationItem> type, NavigationNodeFactory factory) {
        factories.put(type, factory);
    }

    public synchronized void deregister(Class<? extends NavigationItem> type) {
        factories.remove(type);
    }

    /**
     * @param item the item to show
     * @return the node of the factory registered for the item's type, the exact type first
     */
    public Node createNode(NavigationItem item) {
        NavigationNodeFactory factory;
        synchronized (this) {
            factory = factories.get(item.getClass());
            if (factory == null) {
                for (Map.Entry<Class<? extends NavigationItem>, NavigationNodeFactory> entry : factories.entrySet()) {
                    if (entry.getKey().isInstance(item)) {
                        factory = entry.getValue();
                        break;
                    }
                }
            }
        }
        return factory != null ? factory.createNode(item) : new NavigationItemNode(item);
    }
}

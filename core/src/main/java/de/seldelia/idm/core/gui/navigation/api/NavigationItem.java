package de.seldelia.idm.core.gui.navigation.api;

import java.beans.PropertyChangeListener;
import java.util.List;

/**
 * An item of the navigation tree. Changes are announced to the listeners as the events
 * "name", "description", "children_add" and "children_remove".
 */
public interface NavigationItem {

    String getName();

    void setName(String name);

    String getDescription();

    void setDescription(String description);

    NavigationItem getParent();

    void setParent(NavigationItem parent);

    void setParent(NavigationItem parent, int index);

    List<NavigationItem> getChildren();

    void addChild(NavigationItem navigationItem);

    void insertChild(NavigationItem navigationItem, int index);

    void removeChild(NavigationItem navigationItem);

    void merge(NavigationItem merge);

    String getIconBaseWithExtension();

    String getActionPath();

    void setActionPath(String actionPath);

    void addPropertyChangeListener(PropertyChangeListener listener);

    void removePropertyChangeListener(PropertyChangeListener listener);
}

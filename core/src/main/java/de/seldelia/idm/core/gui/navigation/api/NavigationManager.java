package de.seldelia.idm.core.gui.navigation.api;

import org.openide.nodes.Node;

/**
 * Builds and saves one branch of the navigation and decides which of its nodes a device picker
 * may show.
 */
public interface NavigationManager {

    void init();

    void store();

    boolean isAllowedInfomanNode(Node node, Device.DeviceType deviceType);
}

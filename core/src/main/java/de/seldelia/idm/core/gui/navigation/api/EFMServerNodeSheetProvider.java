package de.seldelia.idm.core.gui.navigation.api;

import org.openide.nodes.Sheet;

/**
 * Adds a set of properties to the property sheet of a server node.
 */
public interface EFMServerNodeSheetProvider {

    Sheet.Set getExtraSheet(EFMServerData data);
}

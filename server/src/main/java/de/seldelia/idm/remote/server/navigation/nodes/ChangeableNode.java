package de.seldelia.idm.remote.server.navigation.nodes;

/**
 * Provides a method to notify changes in nodes.
 */
public interface ChangeableNode
{
    //~ Methods ----------------------------------------------------------------------------------------------------

    /**
     * Provides a method to force an update on Nodes Icon and DisplayName
     */
    void fireNodeChanged();

    /**
     * Forces propagation of selection change to root node
     */
    void fireSelectionChanged();
}

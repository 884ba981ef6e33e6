/* Stand-in for the maker's WWT server library (see README): only what the program calls. */
package de.seldelia.wwt.logic.web.hierarchicalData.unitTree.dto;

import java.io.Serializable;

/**
 * The unit tree (answer of the XML-RPC call "GetUnitTree" of EFM 3.x servers).
 */
public class UnitTreeDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private UnitTreeNode root;

    public UnitTreeNode getRoot() {
        return root;
    }

    public void setRoot(UnitTreeNode root) {
        this.root = root;
    }
}

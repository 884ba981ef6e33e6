/* Stand-in for the maker's WWT server library (see README): only what the program calls. */
package de.seldelia.wwt.logic.web.hierarchicalData.unitTree.dto;

import java.io.Serializable;

/**
 * How a unit looks in the tree. The program never names this type (it only calls
 * UnitTreeNode.getUnitIdentityValue().getImageName()), so its name and package are chosen here.
 */
public class UnitIdentityValue implements Serializable {

    private static final long serialVersionUID = 1L;

    private String imageName;

    public String getImageName() {
        return imageName;
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }
}

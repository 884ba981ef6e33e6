/* Stand-in for the maker's WWT server library (see README): only what the program calls. */
package de.seldelia.wwt.logic.web.hierarchicalData.unitTree.dto;

import java.io.Serializable;
import java.util.List;

/**
 * A node of the unit tree: a group (not basic) with child nodes, or a unit (basic).
 */
public class UnitTreeNode implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean basic;
    private long unitId;
    private String unitName;
    private UnitIdentityValue unitIdentityValue;
    private List<UnitTreeNode> childNodes;

    public boolean isBasic() {
        return basic;
    }

    public void setBasic(boolean basic) {
        this.basic = basic;
    }

    public long getUnitId() {
        return unitId;
    }

    public void setUnitId(long unitId) {
        this.unitId = unitId;
    }

    public String getUnitName() {
        return unitName;
    }

    public void setUnitName(String unitName) {
        this.unitName = unitName;
    }

    public UnitIdentityValue getUnitIdentityValue() {
        return unitIdentityValue;
    }

    public void setUnitIdentityValue(UnitIdentityValue unitIdentityValue) {
        this.unitIdentityValue = unitIdentityValue;
    }

    public List<UnitTreeNode> getChildNodes() {
        return childNodes;
    }

    public void setChildNodes(List<UnitTreeNode> childNodes) {
        this.childNodes = childNodes;
    }
}

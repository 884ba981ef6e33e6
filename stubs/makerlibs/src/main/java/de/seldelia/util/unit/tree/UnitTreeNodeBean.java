/* Stand-in for the maker's util library (see README): only what the program calls. */
package de.seldelia.util.unit.tree;

import java.io.Serializable;
import java.util.List;

/**
 * A node of the server's unit tree: a group (not basic) with children, or a unit (basic).
 */
public class UnitTreeNodeBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean basic;
    private long unitId;
    private String unitName;
    private String imageName;
    private String serial;
    private String deviceType;
    private List<UnitTreeNodeBean> children;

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

    public String getImageName() {
        return imageName;
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    /** the name of the program's Device.DeviceType, e.g. "INFOMAN" */
    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public List<UnitTreeNodeBean> getChildren() {
        return children;
    }

    public void setChildren(List<UnitTreeNodeBean> children) {
        this.children = children;
    }
}

/* Stand-in for the maker's util library (see README): only what the program calls. */
package de.seldelia.util.useuser;

import java.io.Serializable;
import java.util.List;

/**
 * A node of the operator tree: a group (not basic) with children, or an operator (basic).
 */
public class UseUserTreeNodeBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private long id;
    private boolean basic;
    private String name;
    private String desc;
    private String personnelNo;
    private String keyId;
    private boolean mechanic;
    private List<UseUserTreeNodeBean> children;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public boolean isBasic() {
        return basic;
    }

    public void setBasic(boolean basic) {
        this.basic = basic;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getPersonnelNo() {
        return personnelNo;
    }

    public void setPersonnelNo(String personnelNo) {
        this.personnelNo = personnelNo;
    }

    public String getKeyId() {
        return keyId;
    }

    public void setKeyId(String keyId) {
        this.keyId = keyId;
    }

    public boolean isMechanic() {
        return mechanic;
    }

    public void setMechanic(boolean mechanic) {
        this.mechanic = mechanic;
    }

    public List<UseUserTreeNodeBean> getChildren() {
        return children;
    }

    public void setChildren(List<UseUserTreeNodeBean> children) {
        this.children = children;
    }
}

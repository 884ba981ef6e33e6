/*
 * A Swing tree node for a unit, identified by its unit id. It keeps a selection flag and, in
 * dig-in mode, passes a selection change down through its subtree. Equality and hash code depend
 * on the unit id alone.
 */
package de.seldelia.idm.remote.server.communication.api;

import java.util.Enumeration;

import javax.swing.tree.DefaultMutableTreeNode;

import org.apache.commons.lang.builder.HashCodeBuilder;

public class UnitTreeNode extends DefaultMutableTreeNode {

  public static final int SINGLE_SELECTION = 0;
  public static final int DIG_IN_SELECTION = 4;
  protected int selectionMode;
  protected boolean isSelected;
  private long unitID = -1;
  private String imageName = null;

  public UnitTreeNode(Object root, long unitID, boolean allowsChildren) {
    this(root, unitID, null, allowsChildren, false);
  }

  public UnitTreeNode(Object root, long unitID, boolean allowsChildren, boolean isSelected) {
    this(root, unitID, null, allowsChildren, isSelected);
  }

  /**
   * All constructors end here, and every node starts in dig-in mode. The shorter constructors
   * leave the image name null.
   */
  public UnitTreeNode(Object root, long unitID, String imageName, boolean allowsChildren, boolean isSelected) {
    super(root, allowsChildren);
    this.imageName = imageName;
    this.unitID = unitID;
    this.isSelected = isSelected;
    setSelectionMode(DIG_IN_SELECTION);
  }

  public long getUnitID() {
    return unitID;
  }

  public String getImageName() {
    return this.imageName;
  }

  public void setSelectionMode(int mode) {
    selectionMode = mode;
  }

  public int getSelectionMode() {
    return selectionMode;
  }

  public void setSelected(boolean isSelected) {
    this.isSelected = isSelected;

    // in dig-in mode the selection is passed down to all children
    if (selectionMode == DIG_IN_SELECTION) {
      if (children != null) {
        Enumeration enumeration = children.elements();
        while (enumeration.hasMoreElements()) {
          // Each child must itself be a UnitTreeNode, or the cast throws. A child then applies its
          // own mode, so a single-selection child takes the value but stops the cascade below it.
          UnitTreeNode node = (UnitTreeNode) enumeration.nextElement();
          node.setSelected(isSelected);
        }
      }
    }
  }

  /**
   * Sets only this node's flag, whatever the mode.
   */
  public void setSelectedWithoutSelectingChilds(boolean isSelected) {
    this.isSelected = isSelected;
  }

  public boolean isSelected() {
    return isSelected;
  }

  @Override
  public boolean equals(Object obj) {
    // Two nodes with the same unit id are equal whatever their user object, selection or children,
    // which matches hashCode.
    if (obj instanceof UnitTreeNode) {
      return (this.getUnitID() == ((UnitTreeNode) obj).getUnitID());
    }
    return false;
  }

  @Override
  public int hashCode() {
    HashCodeBuilder hb = new HashCodeBuilder();
    hb.append(unitID);
    return hb.toHashCode();
  }

}

/*
 * A navigation tree node for an operator group that wraps the group's bean and uses the bean's
 * name as its label.
 */
package de.seldelia.idm.remote.server.navigation;

import de.seldelia.idm.core.gui.navigation.api.NavigationItem;
import de.seldelia.idm.core.gui.navigation.api.impl.AbstractNavigationItem;
import de.seldelia.util.useuser.UseUserTreeNodeBean;

/**
 * Operator group navigation item.
 */
public class OperatorGroupNavigationItem extends AbstractNavigationItem {

  private UseUserTreeNodeBean data;

  public OperatorGroupNavigationItem(UseUserTreeNodeBean data) {
    this(data, null);
    // Only the one-argument constructor sets the group action path; an item built with a parent
    // keeps the default one.
    setActionPath("Actions/Remote/Operators/OperatorGroup");
  }

  public OperatorGroupNavigationItem(UseUserTreeNodeBean data, NavigationItem parent) {
    super(data.getName(), parent);
    this.data = data;
  }

  public UseUserTreeNodeBean getData() {
    return data;
  }
}

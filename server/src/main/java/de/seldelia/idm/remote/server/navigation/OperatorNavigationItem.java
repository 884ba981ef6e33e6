/*
 * A navigation tree node for a single operator that wraps its bean, is labelled with the bean's
 * name and shows an operator icon.
 */
package de.seldelia.idm.remote.server.navigation;

import de.seldelia.idm.core.gui.navigation.api.NavigationItem;
import de.seldelia.idm.core.gui.navigation.api.impl.AbstractNavigationItem;
import de.seldelia.util.useuser.UseUserTreeNodeBean;

/**
 * User (operator) navigation item.
 */
public class OperatorNavigationItem extends AbstractNavigationItem {

  private UseUserTreeNodeBean data;

  public OperatorNavigationItem(UseUserTreeNodeBean data) {
    this(data, null);
    // Only the one-argument constructor sets the operator action path; an item built with a parent
    // keeps the default one.
    setActionPath("Actions/Remote/Operators/Operator");
  }

  public OperatorNavigationItem(UseUserTreeNodeBean data, NavigationItem parent) {
    super(data.getName(), parent);
    this.data = data;
  }

  @Override
  public String getIconBaseWithExtension() {
    return "de/seldelia/idm/remote/server/resources/operator.png";
  }

  public UseUserTreeNodeBean getData() {
    return data;
  }
}

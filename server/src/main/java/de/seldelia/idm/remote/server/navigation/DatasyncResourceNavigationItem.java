/*
 * A navigation tree node for a data-sync resource: it is labelled with the resource's name and
 * keeps the resource value so actions can reach it, and it shows a package icon.
 */
package de.seldelia.idm.remote.server.navigation;

import de.seldelia.domain.values.datasync.DatasyncResourceValue;
import de.seldelia.idm.core.gui.navigation.api.NavigationItem;
import de.seldelia.idm.core.gui.navigation.api.impl.AbstractNavigationItem;

public class DatasyncResourceNavigationItem extends AbstractNavigationItem {

  private final DatasyncResourceValue resource;

  public DatasyncResourceNavigationItem(DatasyncResourceValue resource) {
    this(resource, null);
  }

  public DatasyncResourceNavigationItem(DatasyncResourceValue resource, NavigationItem parent) {
    // The resource must not be null, since its name is read for the label before the field is set.
    super(resource.getResourceName(), parent);
    this.resource = resource;
  }

  public DatasyncResourceValue getResourceInstance() {
    return resource;
  }

  @Override
  public String getIconBaseWithExtension() {
    return "de/seldelia/idm/remote/server/resources/package.gif";
  }
}

/*
 * A navigation tree node for a data-sync task that creates one child node for each of the task's
 * resources when it is built. Resource children that TreeUtil recognizes as configuration
 * resources get their own action path. The label is a bundle message formatted with the task id.
 * Two items count as equal when their tasks have the same id, and the hash code uses the same id.
 */
package de.seldelia.idm.remote.server.navigation;

import de.seldelia.domain.values.datasync.DatasyncResourceValue;
import de.seldelia.domain.values.datasync.DatasyncTaskValue;
import de.seldelia.idm.core.gui.navigation.api.NavigationItem;
import de.seldelia.idm.core.gui.navigation.api.impl.AbstractNavigationItem;
import de.seldelia.idm.remote.server.util.TreeUtil;

import java.util.List;

import org.apache.commons.lang.builder.HashCodeBuilder;
import org.openide.util.NbBundle;

public class DatasyncTaskNavigationItem extends AbstractNavigationItem {

  private final DatasyncTaskValue task;

  public DatasyncTaskNavigationItem(DatasyncTaskValue task) {
    this(task, null);
  }

  public DatasyncTaskNavigationItem(DatasyncTaskValue task, NavigationItem parent) {
    // createTaskName is static because it runs before super returns; it dereferences task, so a
    // null task fails here.
    super(createTaskName(task), parent);
    this.task = task;

    List<DatasyncResourceValue> resources = task.getResources();

    // A null or empty resource list leaves the node without children.
    if (resources != null && !resources.isEmpty()) {
      for (DatasyncResourceValue resource : resources) {
        DatasyncResourceNavigationItem resItem = new DatasyncResourceNavigationItem(resource, this);

        if (TreeUtil.isConfigurationResourceItem(resItem)) {
          // Configuration resources get a separate action path; other resources keep the default
          // one from AbstractNavigationItem.
          resItem.setActionPath("Actions/Remote/Server/Resources/Config");
        }

        addChild(resItem);
      }
    }
  }

  public DatasyncTaskValue getDatasyncTask() {
    return task;
  }

  private static String createTaskName(DatasyncTaskValue task) {
    // The message key is looked up in the bundle of DatasyncResourceNavigationItem's class, and
    // the task id fills its placeholder.
    return NbBundle.getMessage(DatasyncResourceNavigationItem.class, "DatasyncTaskNavigationItem.name", task.getTaskId());
  }

  @Override
  public String getIconBaseWithExtension() {
    return "de/seldelia/idm/remote/server/resources/task.png";
  }

  /**
   * Equality looks only at task ids compared with ==; the label, parent and children are ignored,
   * and two items with no task are equal.
   */
  @Override
  public boolean equals(final Object obj) {
    if (obj instanceof DatasyncTaskNavigationItem) {
      if (obj == this) {
        return true;
      }

      if (obj instanceof DatasyncTaskNavigationItem) {
        DatasyncTaskNavigationItem other = (DatasyncTaskNavigationItem) obj;
        DatasyncTaskValue otherTask = other.getDatasyncTask();

        if (task == null && otherTask == null) {
          return true;
        } else if (task != null && otherTask != null) {
          return task.getTaskId() == otherTask.getTaskId();
        } else {
          return false;
        }
      }
    }

    return false;
  }

  @Override
  public int hashCode() {
    // Only the task id, which equals compares; a missing task is hashed as -1.
    HashCodeBuilder hcb = new HashCodeBuilder();

    hcb.append(task == null ? -1L : task.getTaskId());

    return hcb.toHashCode();
  }
}

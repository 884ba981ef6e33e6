package de.seldelia.idm.core.gui.navigation.api.impl;

import de.seldelia.idm.core.gui.navigation.NavigationItemChildren;
import de.seldelia.idm.core.gui.navigation.NavigationTopComponent;
import de.seldelia.idm.core.gui.navigation.api.NavigationItem;
import de.seldelia.idm.core.gui.util.MenuUtil;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.Action;
import javax.swing.SwingUtilities;

import org.apache.commons.lang3.ArrayUtils;
import org.openide.nodes.AbstractNode;
import org.openide.nodes.Children;
import org.openide.nodes.Node;
import org.openide.util.Exceptions;
import org.openide.util.WeakListeners;
import org.openide.util.lookup.Lookups;
import org.xml.sax.SAXException;

/**
 * Implementiere eine Nodes Instanz zur Verwendung in einem Navigationsbaum Diese muss mit einem Navigations Item arbeiten können, welches für die Manipulation verwendet wird.
 */
public class NavigationItemNode extends AbstractNode implements PropertyChangeListener {

  /**
   * Die von der Factory zugewiesenen Actions
   */
  private List<? extends Action> registeredActions = null;

  /**
   * Der aktuelle Pfad bezüglich der Actions
   */
  protected String actionPath = null;

  /**
   * Objekt für Operationen auf NavigationItem klasse.
   */
  protected NavigationItem navigationItem;

  /**
   * Erzeuge eine neue Instanz, die auf dem angegebenen Navigations Item arbeitet. Die Items werden in allen Instanzen synchronisiert, wenn sich Änderungen am NavigationItem ergeben.
   *
   * @param navigationItem Interface zur Bereitstellung grundlegender, fachlicher Funktionen für das Navigationsitem
   */
  public NavigationItemNode(NavigationItem navigationItem) {
    // Whether the node is a leaf is decided here from the current children and decided again on
    // every child event. The item is put in the node's lookup, which is where isAllowedInfomanNode
    // finds it.
    super(createChildren(navigationItem), Lookups.singleton(navigationItem));

    this.navigationItem = navigationItem;
    // navigationItem must be assigned before this line, because the overridden setName reads it. A
    // null item name is written back to the item as "".
    setName(this.navigationItem.getName());
    if (this.navigationItem.getIconBaseWithExtension() != null) {
      // The item's icon path wins. The node's own getIconBaseWithExtension is only a fallback, and
      // it returns null unless a subclass overrides it.
      setIconBaseWithExtension(this.navigationItem.getIconBaseWithExtension());
    }
    else if (getIconBaseWithExtension() != null) {
      setIconBaseWithExtension(getIconBaseWithExtension());
    }

    final String aPath = this.navigationItem.getActionPath();
    if (aPath != null) {
      // The action path is copied once, so later changes on the item are not seen.
      actionPath = aPath;
    }

    // Falls Items an einem Node angebunden sind, werden diese sich in der Toplevel View dann gegenseitig informieren.
    // The item holds the node weakly, so a node that a rebuild replaced is collected and drops its listener.
    this.navigationItem.addPropertyChangeListener(WeakListeners.propertyChange(this, this.navigationItem));
  }

  /**
   * Setter für den Action Pfad.
   *
   * @param actionPath Pfad zur Menüeintragen
   */
  protected void setActionPath(String actionPath) {
    this.actionPath = actionPath;
  }

  /**
   * Liefere die Instanz des navigationItem Objektes.
   *
   * @return
   */
  public NavigationItem getNavigationItem() {
    return this.navigationItem;
  }

  /**
   * Setter für den Namen.
   *
   * @param s
   */
  @Override
  public void setName(String s) {
    if (s == null) {
      s = "";
    }

    // Ändere den Namen im Navigationitem (wird für den Zugriff von seiten der Factory verwendet)
    if (!s.equals(navigationItem.getName())) {
      // Writing through only on a difference stops the event loop. For example, " a " is written
      // to the item, the item fires "a", and setName("a") then finds both names equal.
      navigationItem.setName(s);
    }

    super.setName(s);
    // The property sets are refreshed so the sheet shows the new name.
    this.firePropertySetsChange(null, getPropertySets());
  }

  /**
   * Erzeuge die Children Instanz
   *
   * @param navigationItem
   * @return
   */
  protected static Children createChildren(NavigationItem navigationItem) {
    if (navigationItem.getChildren().isEmpty()) {
      return Children.LEAF;
    }
    return new NavigationItemChildren(navigationItem);
  }

  /**
   *
   * @param evt
   */
  @Override
  public void propertyChange(PropertyChangeEvent evt) {
    if ("name".equals(evt.getPropertyName())) {
      // The display name follows renames made directly on the item.
      setName(evt.getNewValue().toString());
    }
    else if ("children_add".equals(evt.getPropertyName()) || "children_remove".equals(evt.getPropertyName())) {

      Runnable run = new Runnable() {

        /**
         * Hat sich die Kinderliste geändert, so werden die Children neu gesetzt
         */
        @Override
        public void run() {
          try {
            // Aufklappzustand merken, um ihn nach dem Neuaufbau wiederherzustellen
            NavigationTopComponent nav = NavigationTopComponent.findInstance();
            // The expansion state is read before the rebuild and restored after the new children
            // are set.
            boolean expanded = nav.isNodeExpanded(NavigationItemNode.this);

            // The loop works on a copy of the child nodes because destroying children changes the
            // node list.
            final Node[] childNodes = ArrayUtils.clone(getChildren().getNodes());

            // Lösche direkt alle Children der Node
            for (Node child : childNodes) {
              if (child.canDestroy()) {
                try {
                  // Failures while destroying are ignored. A parent node may already have been
                  // destroyed.
                  child.destroy();
                }
                catch (Exception ex) {
                  // da auch die parent Nodes zerstört werden könnten, kommt der Fehler recht häufig
                }
              }
            }

            // Anhängen der Children an die Nodes
            setChildren(createChildren((NavigationItem) evt.getSource()));

            if (expanded) {
              nav.expandNode(NavigationItemNode.this);
            }
          }
          catch (Exception ex) {
            Exceptions.printStackTrace(ex);
          }
        }
      };

      // On the event thread the rebuild happens at once. From any other thread it is queued and
      // happens later.
      if (SwingUtilities.isEventDispatchThread()) {
        run.run();
      }
      else {
        SwingUtilities.invokeLater(run);
      }

    }
  }

  /**
   * Bestimme das im Baum anzuzeigende Icon in Abhängigkeit des Typen. Dieser sollte im von der Nodes erreichbaren Pfad liegen. Wenn die Methode null als Rückgabewert liefert, wird ein Default Icon des Node Objektes verwendet.
   *
   * @return Pfad zum Icon
   */
  protected String getIconBaseWithExtension() {
    return null;
  }

  /**
   * Bestimme die Menüeinträge zu dem aktuellen Knoten und füge die Einträge als Actions ein.
   *
   * @param context aufbereitung der Menüeinträge, sonst Default der Node
   * @return Menüeinträge.
   */
  @Override
  public Action[] getActions(boolean context) {

    // liefere keinen Menüzweig wenn Pfad nicht gegeben ist
    if (actionPath == null) {
      // Without an action path, only the default node actions are offered.
      return super.getActions(context);
    }

    // The actions are built once and cached. After a SAXException the cache stays null, so the
    // next call tries again.
    if (registeredActions == null) {
      // Cache fuer die aktiven Actions
      try {
        registeredActions = MenuUtil.actionsForPaths(actionPath);
      }
      catch (SAXException ex) {
        Exceptions.printStackTrace(ex);
      }
    }

    List<Action> actions = new ArrayList<Action>();
    if (registeredActions != null) {
      actions.addAll(registeredActions);
    }
    // The registered actions come first, followed by the default ones.
    actions.addAll(Arrays.asList(super.getActions(context)));
    return actions.toArray(new Action[actions.size()]);
  }

}

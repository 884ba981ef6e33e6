package de.seldelia.idm.core.gui.navigation.api.impl;

import de.seldelia.idm.core.gui.navigation.api.NavigationItem;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Implementiere ein navigierbares Item. Diese Klasse stellt auch bereits eine verkettete Liste mit Kindern.
 */
public abstract class AbstractNavigationItem implements NavigationItem {

  /**
   * Der Name des Items wird in der Nodes angezeigt
   */
  protected String name;

  /**
   * Die Baschreibung des Items wird im Controller angezeigt
   */
  protected String description;

  /**
   * Das Parent Objekt. Wird für die Bestimmung des Ziels verwendet.
   */
  protected NavigationItem parent;

  /**
   * Es kann beliebig viele Kinder geben
   */
  protected final List<NavigationItem> childrens = new ArrayList<NavigationItem>();

  /**
   * Der Pfad zu einer möglichen Actionregelung
   */
  protected String actionPath;

  /**
   * Unterstützung für das Navigieren auf den Nodes
   */
  protected final PropertyChangeSupport pss;

  /**
   * Getter für die Beschreibung. Wenn keine Beschreibung vorhanden ist wird ein leerer String geliefert.
   *
   * @return description
   */
  @Override
  public String getDescription() {
    // Null becomes "" and surrounding blanks are dropped, so " a " is returned as "a". Because
    // equals and hashCode use this getter, a null and an empty description compare equal.
    return StringUtils.trimToEmpty(description);
  }

  /**
   * Setter für die Beschreibung. Wenn die Bezeichnung geändert wird muss dies durch das PropertyChangeSupport mitgeteilt werden. Sollen mehrere Node Instanzen diese Beschreibung verwenden, so kann diese Instanzen als Listener hinzugefügt werden.
   *
   * @param description
   */
  @Override
  public void setDescription(String description) {
    final String oldDesc = this.description;
    this.description = description;
    // The event carries the untrimmed values. PropertyChangeSupport sends nothing when old and new
    // are equal and non-null.
    pss.firePropertyChange("description", oldDesc, description);
  }

  /**
   * Konstruktor
   *
   * @param name der Name des Items
   * @param parent der Parent des neuen Items
   */
  public AbstractNavigationItem(String name, NavigationItem parent) {
    // The name must be set before setParent. The parent's addChild checks contains(), which
    // compares by name, description and action path.
    this.name = name;
    pss = new PropertyChangeSupport(this);
    setParent(parent);
  }

  /**
   * Konstruktor
   *
   * @param name der Name des Items
   * @param description die Beschreibung des Items
   * @param parent der Parent des neuen Items
   */
  public AbstractNavigationItem(String name, String description, NavigationItem parent) {
    // The description is assigned only after this item has joined the parent's list, and no event
    // is fired for it.
    this(name, parent);
    this.description = description;
  }

  /**
   * Setter für den Parent. Um Konsistenz zwischen Parent und Child zu halten, wird der derzeitige Parent dieses Items unter Verwendung des übergebenen Wertes gesetzt.
   *
   * @param parent
   */
  @Override
  public synchronized void setParent(NavigationItem parent) {
    if (this.parent != null) {
      // removeChild on the old parent calls setParent(null) back on this item. That nested call
      // ends at once because the list entry is already gone, and then this call continues with the
      // new parent.
      this.parent.removeChild(this);
    }
    this.parent = parent;
    if (this.parent != null) {
      // The parent is assigned first. Then addChild sees itself as this item's parent and does not
      // call setParent again.
      this.parent.addChild(this);
    }
  }

  /**
   * Setter für den Parent. Um Konsistenz zwischen Parent und Child zu halten, wird der derzeitige Parent dieses Items unter Verwendung des übergebenen Wertes gesetzt.
   *
   * @param parent
   * @param index at position hinzufügen.
   */
  @Override
  public synchronized void setParent(NavigationItem parent, int index) {
    if (this.parent != null) {
      this.parent.removeChild(this);
    }
    this.parent = parent;
    if (this.parent != null) {
      // An index outside 0..size-1 appends to the end instead of throwing.
      this.parent.insertChild(this, index);
    }
  }

  /**
   * Konstruktor
   *
   * @param name der Name des Items
   */
  public AbstractNavigationItem(String name) {
    this(name, null);
  }

  /**
   * Getter für den Namen des Items
   *
   * @return
   */
  @Override
  public String getName() {
    return name;
  }

  /**
   * Liefere die Kinder als nicht veränderbare Liste zurück.
   *
   * @return
   */
  @Override
  public List<NavigationItem> getChildren() {
    // This is a read-only view, not a copy: later adds and removes show through it. Callers that
    // change the tree while iterating must copy it first.
    return Collections.unmodifiableList(childrens);
  }

  /**
   * Hinzufügen eines neuen Kindes.
   *
   * @param navigationItem
   */
  @Override
  public synchronized void addChild(NavigationItem navigationItem) {
    // contains() compares by value. A different instance with the same name, description and
    // action path is not added, though it still points to this item as its parent.
    if (!childrens.contains(navigationItem)) {
      childrens.add(navigationItem);
      // The old value is null, so the event always fires. The new value is the live list.
      pss.firePropertyChange("children_add", null, childrens);
    }
    if (!this.equals(navigationItem.getParent())) {
      // The parent is compared by value too. An item whose parent is value-equal to this one is
      // not moved.
      navigationItem.setParent(this);
    }
  }

  /**
   * Hinzufügen eines neuen Kindes zu der aktuellen Liste.
   *
   * @param navigationItem neu
   * @param index zum Hinzufügen
   */
  @Override
  public synchronized void insertChild(NavigationItem navigationItem, int index) {
    if (!childrens.contains(navigationItem)) {
      // With 3 children, index 3 or 5 or -1 appends at the end.
      if (index > -1 && index < childrens.size()) {
        childrens.add(index, navigationItem);
      }
      else {
        childrens.add(navigationItem);
      }
      pss.firePropertyChange("children_add", null, childrens);
    }
    if (!this.equals(navigationItem.getParent())) {
      navigationItem.setParent(this);
    }
  }

  /**
   * Lösche ein Kind.
   *
   * @param navigationItem
   */
  @Override
  public synchronized void removeChild(NavigationItem navigationItem) {
    // remove() drops the first value-equal entry, which may be a different instance than the
    // argument. Only the argument's parent is cleared.
    if (childrens.remove(navigationItem)) {
      navigationItem.setParent(null);
      pss.firePropertyChange("children_remove", null, childrens);
    }
  }

  /**
   * Getter für den Parent
   *
   * @return
   */
  @Override
  public NavigationItem getParent() {
    return parent;
  }

  /**
   * Erzeuge einen neuen Listener für Property Änderungen. Takes no lock of this item: PropertyChangeSupport is
   * thread-safe by itself, and a node registering under Children.MUTEX must not wait for an item
   * that fires while holding its lock.
   *
   * @param listener PropertyChangeListener Eigenschaften Änderungen
   */
  @Override
  public void addPropertyChangeListener(PropertyChangeListener listener) {
    pss.addPropertyChangeListener(listener);
  }

  /**
   * Entferne einen Listener für Property Änderungen. Takes no lock of this item, as
   * {@link #addPropertyChangeListener} does not.
   *
   * @param listener PropertyChangeListener Eigenschaften Änderungen
   */
  @Override
  public void removePropertyChangeListener(PropertyChangeListener listener) {
    pss.removePropertyChangeListener(listener);
  }

  /**
   * Bestimme das im Baum anzuzeigende Icon in Abhängigkeit des Typen. Dieser sollte im von der Nodes erreichbaren Pfad liegen. Wenn die Methode null als Rückgabewert liefert, wird ein Default Icon des Node Objektes verwendet.
   *
   * @return Pfad zum Icon
   */
  @Override
  public String getIconBaseWithExtension() {
    return "de/seldelia/idm/core/gui/navigation/api/impl/folder.png";
  }

  /**
   * Setter für den Namen des Items. Jede Änderung muss durch das PropertyChangeSupport mitgeteilt werden. Nur so bekommt ist gewährleistet, dass alle registrierten Instanzen der Nodes über die Änderung informiert werden.
   *
   * @param name
   */
  @Override
  public void setName(String name) {
    String oldName = this.name;
    this.name = name;
    if (this.name != null) {
      // The name is stored trimmed, and the event carries the trimmed value.
      this.name = this.name.trim();
    }
    pss.firePropertyChange("name", oldName, this.name);
  }

  /**
   * Getter für den Action Pfad.
   *
   * @return
   */
  @Override
  public String getActionPath() {
    return actionPath;
  }

  /**
   * Setter um einen Action Pfad zu setzen. Der Pfad muss auf eine XML Definition verweisen, in der Actionns aufgelistet sind.
   *
   * @param actionPath Pfad für Einträge in XML Datei mit gewünschten Actions
   */
  @Override
  public void setActionPath(String actionPath) {
    this.actionPath = actionPath;
  }

  /**
   * Mische das übergebene Item in dieses Item mit ein. Wenn die Beiden Navigation Elemente ungleich sind und das Item nicht direkt verlinkt ist, so wird das übergebene Item in diese Struktur eingehngt.
   *
   * @param merge Navigation Element, welches mit dem Aktuellen gemischt werden soll und ein Kind des aktuellen Navigation Elements ist
   */
  @Override
  public void merge(NavigationItem merge) {
    // If merge equals this item or one of its children, that container's children are replaced by
    // merge's children, merged recursively. If merge has no children, nothing changes. Otherwise
    // merge is attached as a new child.
    if (equals(merge) || childrens.contains(merge)) {
      // A copy is needed because attaching a child to the container removes it from merge's list
      // during the loop.
      final List<NavigationItem> mergeChildren = new ArrayList<NavigationItem>(merge.getChildren());
      if (!mergeChildren.isEmpty()) {
        NavigationItem container;
        int index = childrens.indexOf(merge);
        if (index != -1) {
          container = childrens.get(index);
        }
        else {
          container = this;
        }
        // This is also a copy, because removeChild shrinks the container's list while it is being
        // iterated.
        List<NavigationItem> removeList = new ArrayList<NavigationItem>(container.getChildren());
        for (NavigationItem child : removeList) {
          container.removeChild(child);
        }
        for (NavigationItem child : mergeChildren) {
          container.merge(child);
        }
      }
    }
    else {
      merge.setParent(this);
    }
  }

  /**
   * Vergleiche das übergebene Objekt mit dem Aktuellen. Sollten die Attribute gleich sein, so wird true übergeben.
   *
   * @param obj Zu vergleichendes Objekt
   * @return das Ergebnis des Vergleiches gleich =true
   */
  @Override
  public boolean equals(Object obj) {
    // Equality ignores parent and children. Renaming an item changes its hash, so it must not be
    // renamed while it sits in a hash-based collection.
    if (obj != null && obj instanceof NavigationItem) {
      NavigationItem other = (NavigationItem) obj;
      EqualsBuilder eb = new EqualsBuilder();
      eb.append(this.getName(), other.getName());
      eb.append(this.getDescription(), other.getDescription());
      eb.append(this.getActionPath(), other.getActionPath());
      return eb.isEquals();
    }
    return false;
  }

  /**
   * Erzeuge den Code für dieses Objekt.
   *
   * @return Code Zahlen in Bezug auf dieses Item
   */
  @Override
  public int hashCode() {
    final HashCodeBuilder hcb = new HashCodeBuilder();
    hcb.append(this.getName());
    hcb.append(this.getDescription());
    hcb.append(this.getActionPath());
    return hcb.toHashCode();
  }

}

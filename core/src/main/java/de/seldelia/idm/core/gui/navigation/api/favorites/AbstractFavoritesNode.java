package de.seldelia.idm.core.gui.navigation.api.favorites;

import de.seldelia.idm.core.gui.navigation.api.NavigationItem;
import de.seldelia.idm.core.gui.navigation.api.impl.NavigationItemNode;

import java.util.MissingResourceException;

import org.openide.nodes.Node;
import org.openide.nodes.PropertySupport;
import org.openide.nodes.Sheet;
import org.openide.util.Exceptions;
import org.openide.util.NbBundle;

/**
 * Diese Klasse ist die Superklasse für alle Favoriten für die Navigationsbäume. Grundlage ist das NavigationItemNode. Hier werden die Eigenschaften für ein Favoritenknoten ergänzt.
 */
public abstract class AbstractFavoritesNode extends NavigationItemNode {

  /**
   * Konstruktor für eine NavigationItemNode Instanz
   *
   * @param navigationItem
   */
  public AbstractFavoritesNode(NavigationItem navigationItem) {
    super(navigationItem);
  }

  /**
   * Erzeuge das Sheet Objekt der Node mit den Eigenschaften, die editiert werden können.
   *
   * @return
   */
  @Override
  protected Sheet createSheet() {
    // The sheet gets one extra group holding the editable name and description of the wrapped
    // item.
    Sheet sheet = Sheet.createDefault();

    // Property Gruppe
    Sheet.Set setProps = Sheet.createPropertiesSet();
    setProps.setDisplayName(NbBundle.getMessage(AbstractFavoritesNode.class, "AbstractFavoritesNode.properties.identificationSet.name"));
    sheet.put(setProps);

    PropertySupport.Reflection property = null;
    // Both properties share one try block. If the name accessors are missing, neither property is
    // added. If only the description accessors are missing, the name alone is shown. The sheet is
    // returned either way.
    try {
      // Name des Items als editierbare Eigenschaft
      property = new PropertySupport.Reflection(navigationItem, String.class, "name");
      setPropertiesLabelsFromBundle(property, AbstractFavoritesNode.class, "AbstractFavoritesNode.properties.name");
      setProps.put(property);

      // Beschreibung des Items als editierbare Eigenschaft
      property = new PropertySupport.Reflection(navigationItem, String.class, "description");
      setPropertiesLabelsFromBundle(property, AbstractFavoritesNode.class, "AbstractFavoritesNode.properties.description");
      setProps.put(property);
    }
    catch (NoSuchMethodException ex) {
      Exceptions.printStackTrace(ex);
    }

    return sheet;
  }

  /**
   *
   * @param property to set
   * @param bundle getMessage Parameter
   * @param resNamePrefix getMessage Parameter
   */
  protected void setPropertiesLabelsFromBundle(Node.Property property, Class bundle, String resNamePrefix) {
    // The ".name" key is required: a missing key throws out of createSheet, since only
    // NoSuchMethodException is caught there. For example, prefix
    // "AbstractFavoritesNode.properties.name" reads the key
    // "AbstractFavoritesNode.properties.name.name".
    property.setName(NbBundle.getMessage(bundle, resNamePrefix + ".name"));
    try {
      // If the ".shortDescription" key is missing, the property keeps its default short
      // description.
      property.setShortDescription(NbBundle.getMessage(bundle, resNamePrefix + ".shortDescription"));
    }
    catch (MissingResourceException e) {
      // Kurzbeschreibung ist optional
    }
  }

}

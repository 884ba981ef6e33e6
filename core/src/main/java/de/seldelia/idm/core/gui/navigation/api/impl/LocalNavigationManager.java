package de.seldelia.idm.core.gui.navigation.api.impl;

import de.seldelia.idm.core.gui.navigation.api.Device;
import de.seldelia.idm.core.gui.navigation.api.LocalDevice;
import de.seldelia.idm.core.gui.navigation.api.NavigationItem;
import de.seldelia.idm.core.gui.navigation.api.NavigationItemManager;
import de.seldelia.idm.core.gui.navigation.api.NavigationManager;
import de.seldelia.idm.core.gui.navigation.api.favorites.Favorites;
import de.seldelia.idm.core.gui.navigation.api.favorites.FavoritesChildrenProviderFactory;
import de.seldelia.idm.core.gui.navigation.api.favorites.SelfSaveFavoritesItem;
import de.seldelia.idm.core.util.ThreadPool;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.openide.nodes.Node;
import org.openide.util.Lookup;
import org.openide.util.NbBundle;
import org.openide.util.lookup.ServiceProvider;
import org.openide.util.lookup.ServiceProviders;

/**
 * Instanz, um die lokalen Navigation Knoten bereitzustellen.
 */
@ServiceProviders({
    @ServiceProvider(service = LocalNavigationManager.class),
    @ServiceProvider(service = NavigationManager.class)})
public class LocalNavigationManager implements NavigationManager {

  /**
   * Verwalung der Navigation.
   */
  private final NavigationItemManager navigationItemManager;

  /**
   * Favoriten.
   */
  private NavigationItem favorites = null;

  /**
   * Gruppe der Rückrufe.
   */
  private NavigationItem callback = null;

  /**
   * Konstruktor.
   */
  public LocalNavigationManager() {
    // The item manager is resolved once, when the object is constructed.
    this.navigationItemManager = Lookup.getDefault().lookup(NavigationItemManager.class);
  }

  /**
   * Ist die Node (und Kinder) erlaubt?
   *
   * @param node Navigationsnode
   * @param deviceType Gerätetyp
   * @return allowed = Ja
   */
  @Override
  public boolean isAllowedInfomanNode(Node node, Device.DeviceType deviceType) {
    // Nodes without a SelfSaveFavoritesItem in their lookup are always allowed.
    final SelfSaveFavoritesItem localItem = node.getLookup().lookup(SelfSaveFavoritesItem.class);
    if (localItem != null) {
      // ANY and UNKNOWN accept every device type. Any other requested type must equal the item's
      // own type.
      if (!deviceType.equals(Device.DeviceType.ANY)) {
        if (!deviceType.equals(Device.DeviceType.UNKNOWN)) {
          if (!deviceType.equals(localItem.getDeviceType())) {
            return false;
          }
        }
      }
      // A LocalDevice is rejected while it is not connected, whatever type was requested.
      if (localItem instanceof LocalDevice) {
        LocalDevice localDevice = (LocalDevice) localItem;
        if (!localDevice.isConnected()) {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * Liefere die Favoriten.
   *
   * @return Favoriten Root
   */
  public NavigationItem getFavorites() {
    return this.favorites;
  }

  /**
   * Liefere die Callbacks.
   *
   * @return Callback Root
   */
  public NavigationItem getCallbackGroup() {
    return this.callback;
  }

  /**
   * Baue den lokalen Navigationszweig mit Favoriten und Rückrufen auf.
   */
  @Override
  public void init() {
    final NavigationItem local = new LocalNavigationItem(NbBundle.getMessage(LocalNavigationManager.class, "LocalNavigationManager.rootNode.name"));
    final NavigationItem favorites = new Favorites(NbBundle.getMessage(LocalNavigationManager.class, "LocalNavigationManager.nodes.favorites.name"), local);
    // Favorites and callback become children of the local root as soon as they are constructed.
    final NavigationItem callback = new LocalNavigationItem(NbBundle.getMessage(LocalNavigationManager.class, "LocalNavigationManager.nodes.callback.name"), local);

    // Daten laden und Hinzufügen der Kinder zum Favoritenroot
    this.load(favorites);

    // The local branch is registered only if at least one provider exists, because every provider
    // adds one item to favorites. Otherwise both getters keep returning null.
    if (!favorites.getChildren().isEmpty()) {
      navigationItemManager.addTopLevel(local);
      this.favorites = favorites;
      this.callback = callback;
    }
  }

  /**
   * Lade die Einträge in die Favoriten.
   *
   * @param favoritesItem Favoriten Root
   */
  private void load(NavigationItem favoritesItem) {

    // Favoriten-Items mit ihren geladenen Kindern
    List<FavoriteChildItem> favoriteItems = new ArrayList<FavoriteChildItem>();

    // Lese die Factories, die einen Teil der Favoriten Kinder übernehmen
    Collection<? extends FavoritesChildrenProviderFactory> favoritesChildrenProvider = Lookup.getDefault().lookupAll(FavoritesChildrenProviderFactory.class);
    for (FavoritesChildrenProviderFactory provider : favoritesChildrenProvider) {
      // Every provider loads before anything is attached. This is why items and their children are
      // first collected in pairs.
      favoriteItems.add(new FavoriteChildItem(provider.getNavigationItem(), provider.load()));
    }

    // Füge allen Favoriten alle gefundenen Kinder zu
    for (FavoriteChildItem favItem : favoriteItems) {
      NavigationItem item = favItem.getItem();
      List<NavigationItem> children = favItem.getChildren();
      for (NavigationItem child : children) {
        // Children go under the provider item before that item joins favorites. Value-equal
        // duplicates are skipped.
        item.addChild(child);
      }
      favoritesItem.addChild(item);
    }

  }

  /**
   * Speichere alle Einträge, die von den Factories abgegriffen werden können.
   */
  @Override
  public void store() {
    // Saving runs on the thread pool, so store() returns before the providers finish. Providers
    // are looked up again here and may differ from those used at load time.
    Runnable run = new Runnable() {

      /**
       * Speichervorgang in einem eigenen Threads
       */
      @Override
      public void run() {
        final Collection<? extends FavoritesChildrenProviderFactory> favoritesChildrenProvider = Lookup.getDefault().lookupAll(FavoritesChildrenProviderFactory.class);
        for (FavoritesChildrenProviderFactory provider : favoritesChildrenProvider) {
          provider.store();
        }
      }

    };

    ThreadPool.getInstance().execute(run);
  }

  /**
   * Hilfsklasse. Kindelemente für ein fachliches Item.
   */
  private class FavoriteChildItem {

    /**
     * Fachliches Item.
     */
    private NavigationItem item;
    /**
     * Kinder des Items.
     */
    private List<NavigationItem> children;

    /**
     * Konstruktor.
     *
     * @param item fachliches Item
     * @param children Kinder des fachlichen Items
     */
    public FavoriteChildItem(NavigationItem item, List<NavigationItem> children) {
      this.item = item;
      this.children = children;
    }

    /**
     * Getter für das fachliche Item.
     *
     * @return fachliches Item
     */
    public NavigationItem getItem() {
      return item;
    }

    /**
     * Getter für die Kinder.
     *
     * @return Kinder des fachlichen Items
     */
    public List<NavigationItem> getChildren() {
      return children;
    }
  }

}

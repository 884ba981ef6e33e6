package de.seldelia.idm.remote.server.navigation.nodes;

import de.seldelia.idm.core.gui.navigation.api.EFMServerData;
import de.seldelia.idm.core.gui.navigation.api.EFMServerNodeSheetProvider;
import de.seldelia.idm.core.gui.navigation.api.NavigationItem;
import de.seldelia.idm.core.gui.navigation.api.RemoteNavigationManager;
import de.seldelia.idm.core.gui.navigation.api.impl.NavigationItemNode;
import de.seldelia.idm.remote.server.api.EFMServerManager;
import de.seldelia.idm.remote.server.editors.VersionPropertyEditor;
import de.seldelia.idm.remote.server.navigation.EFMServerNavigationItem;
import de.seldelia.idm.ssh.service.gui.TunnelEditor;

import java.beans.PropertyChangeEvent;
import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Action;

import org.openide.nodes.PropertySupport;
import org.openide.nodes.Sheet;
import org.openide.util.ContextAwareAction;
import org.openide.util.HelpCtx;
import org.openide.util.Lookup;
import org.openide.util.NbBundle;
import org.openide.util.actions.Presenter;
import org.openide.util.lookup.ProxyLookup;

/**
 * Node representing an EFM server
 */
public class EFMServerNode extends NavigationItemNode{

    private static final Logger log = Logger.getLogger(EFMServerNode.class.getName());

    public EFMServerNode(EFMServerNavigationItem navigationItem) {
        super(navigationItem);
        setActionPath("Actions/Remote/Server/Child");
        // Add node as listener to the server instance in order to dispatch the
        // events correctly
        EFMServerData server = navigationItem.getServerData();
        // The node listens to its own server data. Rename events arrive in propertyChange below.
        server.addPropertyChangeListener(this);
    }

    @Override
    public boolean canRename() {
        return true;
    }

    @Override
    public HelpCtx getHelpCtx() {
        return new HelpCtx("de.seldelia.idm.remote.server");
    }

    /**
     * Hook getPreferredAction, only used if there are no child nodes below this node
     *
     */
    @Override
    public Action getPreferredAction() {
        // This default is kept whenever the hook below does not apply.
        Action retVal = super.getPreferredAction();
        Action[] actions;
        actions = this.getActions(false);

        // Only a node without children takes its first action as the preferred action.
        if ((getChildren().getNodesCount() == 0) /**
                 * Only use hook if there are no subfolders ( = no childnodes)
                 */
                && (actions != null)
                && (actions.length > 0)) {

            Action action = actions[0];
            if (action != null) {
                if (action instanceof ContextAwareAction) {
                    // The action is bound to this node's lookup, so it acts on this server.
                    action = ((ContextAwareAction) action).createContextAwareInstance(super.getLookup());
                }

                // Disabled actions and presenters are skipped, and the default is kept.
                if (action.isEnabled() && !(action instanceof Presenter)) {
                    retVal = action;
                }
            }
        }
        return retVal;
    }

    @Override
    public void setName(String s) {

        // A null name is stored as empty text.
        if (s == null) {
            s = "";
        }

        EFMServerData server = ((EFMServerNavigationItem) navigationItem).
                getServerData();

        // immediately store name
        if (!s.equals(server.getServername())) {
            // An unchanged name is not written back to the server data.
            server.setServername(s);
        }
        super.setName(s);
    }

    @Override
    protected Sheet createSheet() {
        // Call overridden method in order to create default sheet set
        Sheet s = super.createSheet();

        try {
            // The server is taken from the lookup here, while setName uses the navigation item
            // field.
            EFMServerData server = ((EFMServerNavigationItem) getLookup().lookup(EFMServerNavigationItem.class)).getServerData();

            // First set for basic configuration
            Sheet.Set ss = Sheet.createPropertiesSet();
            ss.setName("server_data");
            ss.setDisplayName(NbBundle.getMessage(EFMServerNode.class, "EFMServerNode.set.serverdata"));
            s.put(ss);
            // server name
            PropertySupport.Reflection<String> prop = new PropertySupport.Reflection<String>(server, String.class, "getServername", "setServername");
            // Reflection properties read and write the server object directly, so edits change the
            // server data at once.
            prop.setDisplayName(NbBundle.getMessage(EFMServerNode.class, "EFMServerNode.attribute.name"));
            prop.setName("servername");
            ss.put(prop);
            // server url
            prop = new PropertySupport.Reflection<String>(server, String.class, "getUrl", "setUrl");
            prop.setDisplayName(NbBundle.getMessage(EFMServerNode.class, "EFMServerNode.attribute.url"));
            prop.setName("url");
            ss.put(prop);

            // server version (if multiple version available, allow selection)
            EFMServerManager sMgr = Lookup.getDefault().lookup(EFMServerManager.class);
            // Precondition: an EFMServerManager is registered in the default lookup.
            final List<String> versions = sMgr.getSupportedVersions();

            // The version can be edited only when several versions are supported. Otherwise a
            // read-only row is shown.
            if (versions.size() > 1) {
                PropertySupport.Reflection<String> verProp = new PropertySupport.Reflection<String>(server, String.class, "getVersion", "setVersion");
                verProp.setDisplayName(NbBundle.getMessage(EFMServerNode.class, "EFMServerNode.attribute.version"));
                verProp.setName("version");
                verProp.setPropertyEditorClass(VersionPropertyEditor.class);
                ss.put(verProp);
            } else {
                String dispName = NbBundle.getMessage(EFMServerNode.class, "EFMServerNode.attribute.version");
                PropertySupport.ReadOnly<String> verProp = new PropertySupport.ReadOnly<String>("version", String.class, dispName, "") {
                    @Override
                    public String getValue() throws IllegalAccessException, InvocationTargetException {
                        // Shows the first supported version, not the version stored on the server.
                        return versions.get(0);
                    }
                };
                ss.put(verProp);

            }

            // tunnel(s)
            PropertySupport.Reflection<Collection> tunprop = new PropertySupport.Reflection<Collection>(server, Collection.class, "getTunnel", "setTunnel");
            tunprop.setName("tunnel");
            tunprop.setDisplayName(NbBundle.getMessage(EFMServerNode.class, "EFMServerNode.attribute.tunnel"));
            // Both tunnel lists use the TunnelEditor.
            tunprop.setPropertyEditorClass(TunnelEditor.class);
            ss.put(tunprop);

            // Infoman tunnel
            tunprop = new PropertySupport.Reflection<Collection>(server, Collection.class, "getInfomanTunnel", "setInfomanTunnel");
            tunprop.setName("infomanTunnel");
            tunprop.setDisplayName(NbBundle.getMessage(EFMServerNode.class, "EFMServerNode.attribute.tunnel.infoman"));
            tunprop.setPropertyEditorClass(TunnelEditor.class);
            ss.put(tunprop);


            // lookup additional sheet providers from modules
            try {
                // Providers come from the global lookup and this node's lookup combined.
                ProxyLookup lookup = new ProxyLookup(new Lookup[]{Lookup.getDefault(), this.getLookup()});
                Collection<? extends EFMServerNodeSheetProvider> sheetProviders = lookup.lookupAll(EFMServerNodeSheetProvider.class);
                if (sheetProviders != null) {
                    for (EFMServerNodeSheetProvider sheetProvider : sheetProviders) {
                        // There is one extra set per provider. A set with an existing name
                        // replaces the earlier one.
                        s.put(sheetProvider.getExtraSheet(server));
                    }
                }
            } catch (Exception ex) {
                // A failing provider stops the remaining providers, but the sheet built so far is
                // kept.
                log.log(Level.INFO, "Loading extra server sheets runs into", ex);
            }

        } catch (NoSuchMethodException ex) {
            // Thrown when a reflected getter or setter is missing. The sheet is returned with
            // whatever was added before.
            log.log(Level.INFO, "Creating server sheet runs into", ex);
        }

        return s;
    }

    /**
     * Method that is invoked when a property change event of a server instance
     * within this node arises Properties might be: - EFMServerData.name
     *
     * @param pce instance holding the information of the property change event
     */
    @Override
    public void propertyChange(
            PropertyChangeEvent pce) {
        super.propertyChange(pce);
        // Only server renames are handled here. Other events go to the superclass only.
        if (pce.getPropertyName().equals("EFMServerData.name")) {

            // Rename instance
            NavigationItem navItem = (NavigationItem) getLookup().lookup(NavigationItem.class);
            // The navigation item's name is kept in step with the server name before the
            // configuration is stored.
            navItem.setName((String) pce.getNewValue());

            // Initiate store equals changing an attribute of a servers
            // configuration
            RemoteNavigationManager navMgr = Lookup.getDefault().lookup(
                    RemoteNavigationManager.class);
            navMgr.store();
        }
    }
}

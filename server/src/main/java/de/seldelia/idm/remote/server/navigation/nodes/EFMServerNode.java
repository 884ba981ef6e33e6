/*
 * Tree node for a single server navigation item that lets the user view and edit the item's
 * EFMServerData through rename and the property sheet. Edits flow from setName or the sheet's
 * reflection properties into the data object. The node also listens to that data, so a name change
 * renames the navigation item and saves the navigation tree through RemoteNavigationManager.
 * createSheet builds the server set from the data's getters and setters and then appends sets from
 * any EFMServerNodeSheetProvider found. When the node has no children, getPreferredAction can
 * substitute its first usable action.
 */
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
import org.openide.util.WeakListeners;
import org.openide.util.actions.Presenter;
import org.openide.util.lookup.ProxyLookup;

/**
 * Node representing an EFM server
 *
 * Tree node for one server item. It exposes the server data as editable properties and keeps the
 * name in sync.
 */
public class EFMServerNode extends NavigationItemNode
{
    private final static Logger log = Logger.getLogger(EFMServerNode.class.getName());

    //~ Constructors -----------------------------------------------------------------------------------------------

    /**
     * Creates a new instance of EFMServerNode
     * 
     * @param serverItem
     */
    public EFMServerNode(final EFMServerNavigationItem serverItem)
    {
        super(serverItem);
        setActionPath("Actions/Remote/Server/Child");
        // Also listens to the server data, weakly, so name edits reach propertyChange here and a
        // node that a children change replaced can be let go.
        serverItem.getServerData().addPropertyChangeListener(WeakListeners.propertyChange(this, serverItem.getServerData()));
    }

    //~ Methods ----------------------------------------------------------------------------------------------------

    @Override
    public boolean canRename()
    {
        // Allows rename in the tree; the new name arrives through setName below.
        return true;
    }

    @Override
    public HelpCtx getHelpCtx()
    {
        return new HelpCtx("de.seldelia.idm.remote.server");
    }

    /**
     * Hook getPreferredAction, only used if there are no child nodes below this node
     *
     */
    @Override
    public Action getPreferredAction()
    {
        // Default result, kept unless the first action qualifies below.
        Action action = super.getPreferredAction();

        // return the first available action if no children exists.
        final Action[] actions = getActions(false);
        // The substitution only applies to leaf nodes and only looks at the first action. With
        // actions [A, B], a disabled A leaves the action from super in place even if B is enabled.
        if ((getChildren().getNodesCount() == 0) && (actions != null) && (actions.length > 0))
        {
            Action firstAction = actions[0];
            if (firstAction != null)
            {
                if (firstAction instanceof ContextAwareAction)
                {
                    // Binds the action to this node's lookup so that its enabled state and its
                    // effect refer to this node.
                    firstAction = ((ContextAwareAction)firstAction).createContextAwareInstance(super.getLookup());
                }

                // Presenter actions supply their own menu or toolbar component, so they are not
                // used as the default action.
                if (firstAction.isEnabled() && !(firstAction instanceof Presenter))
                {
                    action = firstAction;
                }
            }
        }

        return action;
    }

    @Override
    public void setName(String s)
    {
        if (s == null)
        {
            // Null becomes empty so that the equals check below cannot fail and the data never
            // receives a null name.
            s = "";
        }

        final EFMServerData data = ((EFMServerNavigationItem)navigationItem).getServerData();
        // Writing only on a real difference avoids touching the data when the node is renamed to
        // the name the data already holds.
        if (!s.equals(data.getServername()))
        {
            data.setServername(s);
        }
        super.setName(s);
    }

    @Override
    protected Sheet createSheet()
    {
        Sheet sheet = super.createSheet();

        try
        {
            final EFMServerNavigationItem serverItem = getLookup().lookup(EFMServerNavigationItem.class);
            final EFMServerData data = serverItem.getServerData();

            Sheet.Set dataSheet = Sheet.createPropertiesSet();
            dataSheet.setName("server_data");

            dataSheet.setDisplayName(NbBundle.getMessage(EFMServerNode.class, "EFMServerNode.set.serverdata"));
            // The set is put into the sheet before its properties are added. If a reflection
            // property later fails with NoSuchMethodException, the set still shows the properties
            // created up to that point.
            sheet.put(dataSheet);

            // Reflection properties call the named getter and setter on the data object, so sheet
            // edits change the data directly. A missing method raises NoSuchMethodException, which
            // is handled at the end.
            PropertySupport.Reflection<String> nameProp = new PropertySupport.Reflection<String>(data, String.class,
                    "getServername", "setServername"); // NOI18N
            nameProp.setDisplayName(NbBundle.getMessage(EFMServerNode.class, "EFMServerNode.attribute.name"));
            nameProp.setName("servername");
            dataSheet.put(nameProp);

            PropertySupport.Reflection<String> urlProp = new PropertySupport.Reflection<String>(data, String.class, "getUrl",
                    "setUrl"); // NOI18N
            urlProp.setDisplayName(NbBundle.getMessage(EFMServerNode.class, "EFMServerNode.attribute.url"));
            urlProp.setName("url");
            dataSheet.put(urlProp);

            final EFMServerManager sMgr = Lookup.getDefault().lookup(EFMServerManager.class);
            final List<String> versions = sMgr.getSupportedVersions();
            // With more than one supported version, the value is editable through
            // VersionPropertyEditor's drop-down. With exactly one, it is shown read-only as that
            // single version, whatever the data holds.
            if (versions.size() > 1)
            {
                PropertySupport.Reflection<String> versionProp = new PropertySupport.Reflection<String>(data, String.class,
                        "getVersion", "setVersion"); // NOI18N
                versionProp.setDisplayName(NbBundle.getMessage(EFMServerNode.class, "EFMServerNode.attribute.version"));
                versionProp.setName("version");
                versionProp.setPropertyEditorClass(VersionPropertyEditor.class);
                dataSheet.put(versionProp);
            }
            else
            {
                String displayName = NbBundle.getMessage(EFMServerNode.class, "EFMServerNode.attribute.version");
                PropertySupport.ReadOnly<String> versionProp = new PropertySupport.ReadOnly<String>("version", String.class, displayName,
                        "") // NOI18N
                {
                    @Override
                    public String getValue() throws IllegalAccessException, InvocationTargetException
                    {
                        return versions.get(0);
                    }
                };

                dataSheet.put(versionProp);
            }

            // Both tunnel properties use the raw Collection type and are edited through
            // TunnelEditor.
            PropertySupport.Reflection<Collection> tunnelProp = new PropertySupport.Reflection<Collection>(data, Collection.class,
                    "getTunnel", "setTunnel"); // NOI18N
            tunnelProp.setName("tunnel");
            tunnelProp.setDisplayName(NbBundle.getMessage(EFMServerNode.class, "EFMServerNode.attribute.tunnel"));
            tunnelProp.setPropertyEditorClass(TunnelEditor.class);
            dataSheet.put(tunnelProp);

            // Infoman tunnel
            PropertySupport.Reflection<Collection> infomanTunnelProp = new PropertySupport.Reflection<Collection>(data, Collection.class,
                    "getInfomanTunnel", "setInfomanTunnel"); // NOI18N
            infomanTunnelProp.setName("infomanTunnel");
            infomanTunnelProp.setDisplayName(NbBundle.getMessage(EFMServerNode.class, "EFMServerNode.attribute.tunnel.infoman"));
            infomanTunnelProp.setPropertyEditorClass(TunnelEditor.class);
            dataSheet.put(infomanTunnelProp);

            try
            {
                // Providers are looked up both globally and in this node's lookup, so a provider
                // can be contributed per node as well as application-wide.
                final Lookup lookup = new ProxyLookup(new Lookup[] { Lookup.getDefault(), getLookup() });
                final Collection<? extends EFMServerNodeSheetProvider> sheetProviders = lookup.lookupAll(EFMServerNodeSheetProvider.class);
                if (sheetProviders != null)
                {
                    for (final EFMServerNodeSheetProvider sheetProvider : sheetProviders)
                    {
                        // Each provider contributes one set built from the same data. An exception
                        // from any provider stops the loop, so later providers add nothing, while
                        // the sets already put remain.
                        sheet.put(sheetProvider.getExtraSheet(data));
                    }
                }
            }
            catch (final Exception ex)
            {
                log.log(Level.INFO, "Loading extra server sheets runs into", ex);
            }
        }
        catch (final NoSuchMethodException ex)
        {
            // The sheet from super, plus whatever was added before the failure, is still returned.
            log.log(Level.INFO, "Creating server sheet runs into", ex);
        }

        return sheet;
    }

    /**
     * Method that is invoked when a property change event of a server instance
     * within this node arises Properties might be: - EFMServerData.name
     *
     * @param evt instance holding the information of the property change event
     */
    @Override
    public void propertyChange(final PropertyChangeEvent evt)
    {
        super.propertyChange(evt);
        // Only the name event is handled here: the navigation item takes the event's new value,
        // and the tree is saved right away.
        if (evt.getPropertyName().equals("EFMServerData.name"))
        {
            final NavigationItem item = getLookup().lookup(NavigationItem.class);
            item.setName((String)evt.getNewValue());
            final RemoteNavigationManager mgr = Lookup.getDefault().lookup(RemoteNavigationManager.class);
            mgr.store();
        }
    }
}

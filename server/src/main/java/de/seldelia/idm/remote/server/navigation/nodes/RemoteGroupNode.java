package de.seldelia.idm.remote.server.navigation.nodes;

import de.seldelia.idm.core.gui.navigation.api.NavigationItem;
import de.seldelia.idm.core.gui.navigation.api.RemoteNavigationItem;
import de.seldelia.idm.core.gui.navigation.api.impl.NavigationItemNode;
import de.seldelia.idm.core.gui.util.MenuUtil;
import de.seldelia.idm.remote.server.api.EFMServer;
import de.seldelia.idm.remote.server.api.RemoteActionPathProvider;
import de.seldelia.idm.remote.server.navigation.EFMServerNavigationItem;
import de.seldelia.idm.remote.server.util.TreeUtil;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.swing.Action;

import org.apache.commons.lang3.ArrayUtils;
import org.openide.nodes.PropertySupport;
import org.openide.nodes.Sheet;
import org.openide.util.Exceptions;
import org.openide.util.HelpCtx;
import org.openide.util.Lookup;
import org.openide.util.NbBundle;
import org.xml.sax.SAXException;

/**
 * Navigation node for a group of remote items. Its sheet shows two counts taken from TreeUtil.
 *
 * Node for a group in the remote tree. It shows unit and group counts and adds the action paths
 * contributed for its server.
 */
public class RemoteGroupNode extends NavigationItemNode
{
    //~ Constructors -----------------------------------------------------------------------------------------------

    /**
     * Creates a new instance of RemoteGroupNode
     * 
     * @param item the navigationItem to be used
     */
    public RemoteGroupNode(final RemoteNavigationItem item)
    {
        this(item, null);
    }

    /**
     * Creates a new instance of RemoteGroupNode
     * 
     * @param item the navigationItem to be used
     * @param actionPath the action path to be used, or null to keep the default
     */
    public RemoteGroupNode(final RemoteNavigationItem item, final String actionPath)
    {
        super(item);
        // Null keeps the action path set by the superclass.
        if (actionPath != null)
        {
            setActionPath(actionPath);
        }
    }

    //~ Methods ----------------------------------------------------------------------------------------------------

    @Override
    protected Sheet createSheet()
    {
        Sheet sheet = super.createSheet();

        // group page
        final Sheet.Set groupSet = Sheet.createPropertiesSet();
        groupSet.setName("group");
        groupSet.setDisplayName(NbBundle.getMessage(RemoteGroupNode.class, "RemoteGroupNode.set.group"));

        final NavigationItem item = getLookup().lookup(NavigationItem.class);
        // Counts are taken when the sheet is created and stored as fixed values. They do not
        // follow later tree changes.
        final int unitCount = TreeUtil.countUnitsInTree(item);
        String unitsDisplayName = NbBundle.getMessage(RemoteGroupNode.class, "RemoteGroupNode.attribute.units");
        PropertySupport.ReadOnly<Integer> unitsProperty = new ReadOnlyImpl("units", unitsDisplayName, unitCount); // NOI18N
        groupSet.put(unitsProperty);
        final int groupCount = TreeUtil.countGroupsInTree(item);
        String groupsDisplayName = NbBundle.getMessage(RemoteGroupNode.class, "RemoteGroupNode.attribute.groups");
        PropertySupport.ReadOnly<Integer> groupsProperty = new ReadOnlyImpl("groups", groupsDisplayName, groupCount); // NOI18N
        groupSet.put(groupsProperty);
        sheet.put(groupSet);

        return sheet;
    }

    @Override
    public Action[] getActions(final boolean context)
    {
        final ArrayList<Action> actions = new ArrayList<Action>();

        List<? extends Action> registeredActions = new ArrayList<Action>();
        // The node's own action path, if it has one, comes first, and provider paths are appended after it.
        String[] paths = (actionPath == null) ? new String[0] : new String[] { actionPath };
        if (navigationItem != null)
        {
            // walk up the navigation items to the enclosing server item
            NavigationItem parent = navigationItem;
            // The loop starts at the parent, so the item itself is never taken as the server.
            do
            {
                parent = parent.getParent();
            } while ((parent != null) && !(parent instanceof EFMServerNavigationItem));

            // get remoteActionPaths from provider
            if ((parent != null) && (parent instanceof EFMServerNavigationItem))
            {
                // This call may create the server instance. If no adapter matches the version it
                // stays null, and only the node's own path is used.
                final EFMServer server = ((EFMServerNavigationItem)parent).getServerInstance();
                if (server != null)
                {
                    final Collection<? extends RemoteActionPathProvider> actionPathProviders = Lookup.getDefault().lookupAll(
                            RemoteActionPathProvider.class);
                    for (final RemoteActionPathProvider actionPathProvider : actionPathProviders)
                    {
                        paths = ArrayUtils.addAll(paths, actionPathProvider.getGroupActionPaths(server, context));
                    }
                }
            }
        }

        try
        {
            // On a parse failure the trace is printed and registeredActions stays empty, leaving
            // only the superclass actions.
            registeredActions = MenuUtil.actionsForPaths(paths);
        }
        catch (final SAXException ex)
        {
            Exceptions.printStackTrace(ex);
        }

        final List<? extends Action> superActions = Arrays.asList(super.getActions(context));

        // Registered actions come before the superclass actions in the resulting array.
        actions.addAll(registeredActions);
        actions.addAll(superActions);

        return actions.toArray(new Action[actions.size()]);
    }

    @Override
    public HelpCtx getHelpCtx()
    {
        return new HelpCtx("de.seldelia.idm.remote.server");
    }

    //~ Inner Classes ----------------------------------------------------------------------------------------------

    private class ReadOnlyImpl extends PropertySupport.ReadOnly<Integer>
    {
        /**
         * Holds the count passed at construction. It is never updated.
         */
        private int value;

        public ReadOnlyImpl(final String name, final String displayName, final int value)
        {
            super(name, Integer.class, displayName, ""); // NOI18N
            this.value = value;
        }

        @Override
        public Integer getValue() throws IllegalAccessException, InvocationTargetException
        {
            return value;
        }
    }
}

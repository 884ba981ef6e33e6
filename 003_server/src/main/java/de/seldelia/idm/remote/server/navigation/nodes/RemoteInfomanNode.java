package de.seldelia.idm.remote.server.navigation.nodes;

import de.seldelia.domain.values.datasync.DatasyncTaskValue;
import de.seldelia.idm.core.gui.navigation.NavigationTopComponent;
import de.seldelia.idm.core.gui.navigation.api.Connectable;
import de.seldelia.idm.core.gui.navigation.api.Device;
import de.seldelia.idm.core.gui.navigation.sheet.ReadOnlyProperty;
import de.seldelia.idm.core.gui.util.MenuUtil;
import de.seldelia.idm.remote.server.api.AbstractRemoteInfoman;
import de.seldelia.idm.remote.server.api.RemoteDeviceId;
import de.seldelia.idm.remote.server.api.RemoteInfoman;
import de.seldelia.idm.remote.server.api.RemoteUpdateAdapter;

import java.awt.Image;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.MissingResourceException;
import java.util.SortedMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.SwingUtilities;

import org.openide.explorer.view.CheckableNode;
import org.openide.nodes.AbstractNode;
import org.openide.nodes.Children;
import org.openide.nodes.Node;
import org.openide.nodes.Sheet;
import org.openide.util.ContextAwareAction;
import org.openide.util.Exceptions;
import org.openide.util.HelpCtx;
import org.openide.util.ImageUtilities;
import org.openide.util.Lookup;
import org.openide.util.NbBundle;
import org.openide.util.actions.Presenter;
import org.openide.util.lookup.Lookups;
import org.xml.sax.SAXException;

/**
 * Represents a single remote Infoman instance.
 */
public class RemoteInfomanNode extends AbstractNode {

    private final static Logger log = Logger.getLogger(RemoteInfomanNode.class.getName());
    protected static final Image VISIBLE_ON_MAP_OVERLAY = ImageUtilities.loadImage("de/seldelia/idm/remote/server/resources/map_overlay.png");
    protected static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z");
    protected final Object iconImageLock = new Object();
    /**
     * Base path for registered actions. The constructor appends one device-specific suffix, so a
     * node only offers the actions registered under its type, e.g. "Actions/Remote/Infoman".
     */
    protected String actionPath = "Actions/Remote/";
    /**
     * Drives both the grey display name and the disabled icon. The default of true shows a node as
     * normal until told otherwise.
     */
    protected volatile boolean positionPresent = true;
    protected volatile boolean visibleOnMap = false;
    protected Image iconImage = null;
    private PropertyChangeListener listener;

    /**
     * Public constructor. Will create a child node factory that fills this
     * object node with sub-nodes representing the pending tasks.
     *
     * @param infoman the Infoman instance the node represents.
     */
    public RemoteInfomanNode(RemoteInfoman infoman) {
        // The lookup holds only the infoman. The listener is registered only here, after this()
        // returns, so nodes built by the protected constructor keep a null listener, and destroy()
        // skips the removal for them.
        this(infoman, createChildren(infoman), Lookups.singleton(infoman));
        RemoteUpdateAdapter adapter = infoman.getServer().getRemoteUpdateAdapter();

        this.listener = new PropertyChangeListenerImpl();
        adapter.addPropertyChangeListener(listener);
    }

    /**
     * Protected constructor when one wants to create this node with all of the
     * constructor arguments supplied. Will not create a child node factory.
     *
     * @param infoman the Infoman instance the node represents.
     * @param children children of the node.
     * @param lookup lookup of the node.
     */
    protected RemoteInfomanNode(RemoteInfoman infoman, Children children, Lookup lookup) {

        super(children, lookup);

        // A null type gets the same action path as INFOMAN. createSheet() shows this as "unknown
        // (assuming INFOMAN)".
        Device.DeviceType deviceType = infoman.getDeviceType();

        // Different devices are distinguished only by their action path.
        if (deviceType == null) {
            this.actionPath += "Infoman";
        } else if (deviceType.equals(Device.DeviceType.INFOMAN)) {
            this.actionPath += "Infoman";
        } else if (deviceType.equals(Device.DeviceType.INFOMAN_EFM)) {
            this.actionPath += "InfomanLite";
        } else if (deviceType.equals(Device.DeviceType.ERCO_GENER)) {
            this.actionPath += "ErcoGener";
        } else if (deviceType.equals(Device.DeviceType.TK_CHEL)) {
            this.actionPath += "TKChel";
        } else if (deviceType.equals(Device.DeviceType.TELIC)) {
            this.actionPath += "Telic";
        } else if (deviceType.equals(Device.DeviceType.GPS_VISION)) {
            this.actionPath += "GPSVision";
        } else if (deviceType.equals(Device.DeviceType.OMNICOM)) {
            this.actionPath += "Omnicom";
        } else if (deviceType.equals(Device.DeviceType.NOMO)) {
            this.actionPath += "NoMo";
        } else {
            // Unlisted types still get a node, but under the "Unknown" path only actions
            // registered there are offered.
            log.log(Level.WARNING, "Unknown device type found for unit ''{0}'': {1}", new Object[]{infoman.getName(), deviceType});
            this.actionPath += "Unknown";
        }

        // If this yields null, getIcon() falls back to the default node icon and keeps that.
        this.iconImage = ImageUtilities.loadImage(infoman.getIconBaseWithExtension());
        this.setDisplayName(infoman.getName());
    }

    @Override
    public void destroy() throws IOException {
        // This removal pairs with the registration in the public constructor, so a destroyed node
        // stops rebuilding its children on task events.
        if (listener != null) {
            AbstractRemoteInfoman infoman = getLookup().lookup(AbstractRemoteInfoman.class);
            if (infoman != null) {
                RemoteUpdateAdapter adapter = infoman.getServer().getRemoteUpdateAdapter();
                adapter.removePropertyChangeListener(listener);
            }
        }
        super.destroy();
    }

    @Override
    public String getHtmlDisplayName() {
        // No position gives grey (#bbbbbb), otherwise black.
        return "<font color=\"#" + (positionPresent ? "000000" : "bbbbbb") + "\">" + getDisplayName() + "</font>";
    }

    @Override
    public HelpCtx getHelpCtx() {
        return new HelpCtx("de.seldelia.idm.remote.server");
    }

    @Override
    public synchronized Image getIcon(int type) {
        // If no custom icon has been set, get the default icon to use one as base for drawing.
        Image image = iconImage;
        // The first image fetched here is cached and reused for every later icon type. The greying
        // and the map overlay below go only into the returned image, never into iconImage, so
        // switching the flags back and forth does not pile up effects.
        if (image == null) {
            iconImage = image = super.getIcon(type);
        }

        synchronized (iconImageLock) {
            if (image != null && !positionPresent) {
                // Greying is done before the overlay so the overlay itself keeps its colours.
                image = ImageUtilities.createDisabledImage(image);

                Icon tmpIcon = ImageUtilities.image2Icon(image);
                image = ImageUtilities.icon2Image(tmpIcon);
            }

            if (image != null && visibleOnMap) {
                image = ImageUtilities.mergeImages(image, VISIBLE_ON_MAP_OVERLAY, 0, 0);
            }
        }
        return image;
    }

    @Override
    public Image getOpenedIcon(int type) {
        return getIcon(type);
    }

    @Override
    public Action getPreferredAction() {
        // Used when no registered action qualifies.
        Action action = super.getPreferredAction();

        // Picks the first non-null action that is enabled and is not a Presenter. Context-aware
        // actions are bound to this node's lookup first, so enablement is judged for this node.
        // Note that getActions() starts an environment refresh thread on each call.
        Action[] actions = getActions(false);
        if (actions != null && actions.length > 0) {
            for (Action candidate : actions) {
                if (candidate != null) {
                    if (candidate instanceof ContextAwareAction) {
                        candidate = ((ContextAwareAction) candidate).createContextAwareInstance(super.getLookup());
                    }

                    if (candidate.isEnabled() && !(candidate instanceof Presenter)) {
                        action = candidate;
                        break;
                    }
                }
            }
        }

        return action;
    }

    @Override
    protected synchronized Sheet createSheet() {
        Sheet sheet = super.createSheet();
        final RemoteInfoman infoman = getLookup().lookup(RemoteInfoman.class);

        // 1. Create a property set for the properties of the Infoman instance
        Sheet.Set propSet = Sheet.createPropertiesSet();
        propSet.setName("props");
        propSet.setDisplayName(NbBundle.getMessage(RemoteInfomanNode.class, "RemoteInfomanNode.set.props"));
        sheet.put(propSet);

        Object value = infoman.getUnitId();
        // A blank unit ID is shown as "unknown". Blank names become an empty string, and blank
        // serial numbers or IP addresses become "n/a".
        if (value.toString().trim().length() == 0) {
            value = NbBundle.getMessage(RemoteInfomanNode.class, "RemoteInfomanNode.attribute.value.unknown");
        }
        propSet.put(new ReadOnlyProperty("unitId", NbBundle.getMessage(RemoteInfomanNode.class, "RemoteInfomanNode.attribute.unitId"), value));

        value = infoman.getName();
        if (value == null || value.toString().trim().length() == 0) {
            value = "";
        }
        propSet.put(new ReadOnlyProperty("unitName", NbBundle.getMessage(RemoteInfomanNode.class, "RemoteInfomanNode.attribute.unitName"), value));

        value = infoman.getSerialNumber();
        if (value == null || value.toString().trim().length() == 0) {
            value = NbBundle.getMessage(RemoteInfomanNode.class, "RemoteInfomanNode.attribute.value.na");
        }
        propSet.put(new ReadOnlyProperty("serialNo", NbBundle.getMessage(RemoteInfomanNode.class, "RemoteInfomanNode.attribute.serialNo"), value));

        // Only devices that implement Connectable get an IP address row.
        if (infoman instanceof Connectable) {
            value = ((Connectable) infoman).getIPAddress();
            if (value == null || value.toString().trim().length() == 0) {
                value = NbBundle.getMessage(RemoteInfomanNode.class, "RemoteInfomanNode.attribute.value.na");
            }
            propSet.put(new ReadOnlyProperty("ipAddress", NbBundle.getMessage(RemoteInfomanNode.class, "RemoteInfomanNode.attribute.ipAddress"), value));
        }

        value = infoman.getDeviceType();
        if (value == null || value.toString().trim().length() == 0) {
            value = NbBundle.getMessage(RemoteInfomanNode.class, "RemoteInfomanNode.attribute.value.unknown") + " (" + NbBundle.getMessage(RemoteInfomanNode.class, "RemoteInfomanNode.attribute.value.assuming") + " " + Device.DeviceType.INFOMAN.toString() + ")";
        }
        propSet.put(new ReadOnlyProperty("deviceType", NbBundle.getMessage(RemoteInfomanNode.class, "RemoteInfomanNode.attribute.deviceType"), value));

        // 2. Create the environment property set on a separate thread. The thread will
        //    add the set to the sheet when done.
        new Thread() {
            @Override
            public void run() {
                try {
                    sheet.put(createEnvironmentSheet(infoman));
                } catch (Exception ex) {
                    log.log(Level.SEVERE, "RemoteInfomanNode.createEnvironmentSheet() runs into", ex);
                }
            }
        }.start();

        return sheet;
    }

    /**
     * Will refresh the environment property set of the Infoman properties sheet.
     * This will create a new set on a separate thread and put its properties
     * into the existing set when the new one is available.
     */
    protected synchronized void refreshEnvironmentSheet() {
        new Thread() {
            @Override
            public void run() {
                RemoteInfoman infoman = getLookup().lookup(RemoteInfoman.class);
                try {
                    // Does nothing until createSheet()'s thread has added "env". A refresh
                    // requested before then is dropped, not queued.
                    Sheet.Set current = getSheet().get("env");
                    if (current != null) {
                        Sheet.Set newSet = createEnvironmentSheet(infoman);

                        Node.Property props[] = newSet.getProperties();
                        // Properties with the same name are replaced in the existing set. Keys
                        // that have vanished from the environment stay in that set.
                        current.put(props);

                        RemoteInfomanNode.this.firePropertySetsChange(null, new Node.PropertySet[]{newSet});
                    }
                } catch (Exception ex) {
                    log.log(Level.SEVERE, "RemoteInfomanNode.refreshEnvironmentSheet() runs into", ex);
                }
            }
        }.start();
    }

    /**
     * Creates the environment property set of the Infoman properties sheet.
     *
     * @param infoman infoman to create environment sheet for.
     * @return a new environment property set.
     * @throws Exception in case something goes wrong.
     */
    protected Sheet.Set createEnvironmentSheet(RemoteInfoman infoman) throws Exception {
        Sheet.Set setProps = Sheet.createPropertiesSet();
        setProps.setName("env");
        setProps.setValue("tabName", NbBundle.getMessage(RemoteInfomanNode.class, "RemoteInfomanNode.tab.env"));
        setProps.setDisplayName(NbBundle.getMessage(RemoteInfomanNode.class, "RemoteInfomanNode.set.env"));

        // A SortedMap, so rows appear in key order. A null map yields an empty "env" set.
        SortedMap<String, Object> env = infoman.getEnv();
        if (env != null) {
            String description;
            Object value;
            long timestamp;
            for (String key : env.keySet()) {
                try {
                    // Labels come from RemoteInfoman's bundle, keyed by the env key. A missing
                    // entry shows the raw key and logs a warning.
                    description = NbBundle.getMessage(RemoteInfoman.class, key);
                } catch (MissingResourceException ex) {
                    description = key;
                    log.log(Level.WARNING, "No resource for key: " + key, ex);
                }
                value = env.get(key);
                // Special sanitation for time stamps
                if (key.equals("request_config_time") || key.equals("sync_time")) {
                    timestamp = 0;
                    if (value != null) {
                        try {
                            timestamp = Long.parseLong(value.toString());
                        } catch (NumberFormatException ex) {
                            timestamp = 0;
                        }
                    }

                    value = NbBundle.getMessage(RemoteInfomanNode.class, "timestamp.never");
                    if (timestamp > 0) {
                        value = DATE_FORMAT.format(new Date(timestamp));
                    }
                }
                setProps.put(new ReadOnlyProperty(key, description, value));
            }
        }

        return setProps;
    }

    /**
     * Creates the children of the node given a specific Infoman instance.
     *
     * @param infoman Infoman to create children for.
     * @return the children of the node.
     */
    protected static Children createChildren(RemoteInfoman infoman) {
        Children children;
        RemoteUpdateAdapter adapter = infoman.getServer().getRemoteUpdateAdapter();
        // Leaf children are returned when the infoman itself is a CheckableNode, when the adapter
        // has no tasks at all, when this unit has none, or when the lookup throws.
        if (!(infoman instanceof CheckableNode) && adapter.hasTasks()) {
            try {
                RemoteDeviceId id = infoman.getId();

                // Only create a bunch of child nodes if there are children - otherwise skip it to keep the tree pretty.
                Collection<DatasyncTaskValue> tasks = adapter.getTasks(id);
                if (tasks.isEmpty()) {
                    children = Children.LEAF;
                } else {
                    // true makes the factory compute its keys in the background, off the calling
                    // thread.
                    children = Children.create(new TaskChildFactory(infoman, adapter, id), true);
                }
            } catch (Exception ex) {
                children = Children.LEAF;
                Exceptions.printStackTrace(ex);
            }
        } else {
            children = Children.LEAF;
        }

        return children;
    }

    @Override
    public Action[] getActions(boolean context) {
        // Starts a new thread on every call, so opening menus also refreshes the environment
        // values.
        refreshEnvironmentSheet();

        ArrayList<Action> actions = new ArrayList<>();

        List<? extends Action> registeredActions = new ArrayList<>();
        try {
            // If the action registry cannot be parsed, the list keeps only the default node
            // actions.
            registeredActions = MenuUtil.actionsForPaths(new String[]{actionPath});
        } catch (SAXException ex) {
            Exceptions.printStackTrace(ex);
        }
        List<? extends Action> superActions = Arrays.asList(super.getActions(context));
        // Registered device actions come first, and getPreferredAction() relies on this order.
        actions.addAll(registeredActions);
        actions.addAll(superActions);

        return actions.toArray(new Action[actions.size()]);
    }

    /**
     * Listener for changes in the tasks of the Infoman instance represented by
     * this node.
     */
    private class PropertyChangeListenerImpl implements PropertyChangeListener {

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            String property = evt.getPropertyName();

            // Only these three task events matter; all others are ignored.
            if (property.equals("RemoteUpdateAdapter.task.create")
                    || property.equals("RemoteUpdateAdapter.task.cancel")
                    || property.equals("RemoteUpdateAdapter.task.edit")) {
                final DatasyncTaskValue task = (DatasyncTaskValue) evt.getNewValue();
                final AbstractRemoteInfoman infoman = getLookup().lookup(AbstractRemoteInfoman.class);
                // Only do things for the Infoman instance of interest
                if (infoman.getUnitId() == task.getClientId()) {
                    // Also refresh the children in the UI
                    Runnable run = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                NavigationTopComponent nav = NavigationTopComponent.findInstance();
                                final boolean expanded = nav.isNodeExpanded(RemoteInfomanNode.this);
                                // The children are replaced, not refreshed, because a LEAF node
                                // cannot gain children in place. The expansion state is read first
                                // and restored afterwards, since the new children would otherwise
                                // show collapsed.
                                RemoteInfomanNode.this.setChildren(createChildren(infoman));
                                if (expanded) {
                                    nav.expandNode(RemoteInfomanNode.this);
                                }
                            } catch (Exception ex) {
                                Exceptions.printStackTrace(ex);
                            }
                        }
                    };
                    // Node tree changes are made on the event dispatch thread. Events already on
                    // it run at once, so they keep their order with other work on that thread.
                    if (SwingUtilities.isEventDispatchThread()) {
                        run.run();
                    } else {
                        SwingUtilities.invokeLater(run);
                    }
                }
            }
        }
    }
}

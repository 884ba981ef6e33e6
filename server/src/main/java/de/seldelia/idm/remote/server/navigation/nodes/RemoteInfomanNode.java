/*
 * Builds and maintains the navigation-tree node for one remote unit, whose lookup holds the
 * RemoteInfoman it shows. The constructors derive a device-type action folder, load the icon, and
 * register with the server's update adapter and with every RemoteInfomanSheetProvider found in the
 * default lookup; destroy() must undo both registrations. Task events from the adapter rebuild the
 * child list on the Swing event thread. Sheet-provider callbacks set the positionPresent and
 * visibleOnMap flags, which getIcon and getHtmlDisplayName read to grey out or overlay the node,
 * and they merge provider property sets into the sheet. The environment property set is built on
 * ThreadPool threads, so the sheet can be returned before it is filled.
 */
package de.seldelia.idm.remote.server.navigation.nodes;

import de.seldelia.domain.values.datasync.DatasyncTaskValue;
import de.seldelia.idm.core.gui.navigation.NavigationTopComponent;
import de.seldelia.idm.core.gui.navigation.api.Connectable;
import de.seldelia.idm.core.gui.navigation.api.Device;
import de.seldelia.idm.core.gui.navigation.nodes.PropertyChangeNode;
import de.seldelia.idm.core.gui.navigation.sheet.ReadOnlyProperty;
import de.seldelia.idm.core.gui.util.MenuUtil;
import de.seldelia.idm.core.util.ThreadPool;
import de.seldelia.idm.remote.server.api.AbstractRemoteInfoman;
import de.seldelia.idm.remote.server.api.RemoteActionPathProvider;
import de.seldelia.idm.remote.server.api.RemoteDeviceId;
import de.seldelia.idm.remote.server.api.RemoteInfoman;
import de.seldelia.idm.remote.server.api.RemoteInfomanSheetProvider;
import de.seldelia.idm.remote.server.api.RemoteInfomanSheetProviderListener;
import de.seldelia.idm.remote.server.api.RemoteUpdateAdapter;
import de.seldelia.util.unit.MapClientStampUtil;

import java.awt.Image;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.SortedMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.SwingUtilities;

import org.apache.commons.lang3.ArrayUtils;
import org.openide.explorer.view.CheckableNode;
import org.openide.nodes.Children;
import org.openide.nodes.Node;
import org.openide.nodes.Sheet;
import org.openide.util.ContextAwareAction;
import org.openide.util.Exceptions;
import org.openide.util.HelpCtx;
import org.openide.util.ImageUtilities;
import org.openide.util.Lookup;
import org.openide.util.NbBundle;
import org.openide.util.WeakListeners;
import org.openide.util.actions.Presenter;
import org.openide.util.lookup.Lookups;
import org.xml.sax.SAXException;

/**
 * Represents a single remote Infoman instance.
 *
 * The node that is shown in the browser tree of the navigation window.
 */
public class RemoteInfomanNode extends PropertyChangeNode {

    private static final Logger log = Logger.getLogger(RemoteInfomanNode.class.getName());
    /**
     * Drawn over the unit icon at offset 0,0 by getIcon whenever visibleOnMap is set.
     */
    protected static final Image VISIBLE_ON_MAP_OVERLAY = ImageUtilities.loadImage("de/seldelia/idm/remote/server/resources/map_overlay.png");
    /**
     * Shared by every node and used from ThreadPool threads, so callers lock on it while
     * formatting, because SimpleDateFormat is not thread-safe.
     */
    protected static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z");
    /**
     * One listener per sheet provider, kept so destroy() can unregister each one with the same
     * server and unit id used to register it.
     */
    private final List<SheetProviderListener> sheetProviderListeners = new ArrayList<SheetProviderListener>();
    /**
     * Guards the pair of presentation flags while refreshNodePresentation changes them and fires
     * events, and while getIcon derives the decorated image from them.
     */
    protected final Object iconImageLock = new Object();
    /**
     * Cached environment set, built lazily by createSheet and replaced by each
     * refreshEnvironmentSheet run.
     */
    protected Sheet.Set envSet = null;
    /**
     * Base folder of the layer actions; the constructor appends one device-type suffix, so an
     * OMNICOM unit ends with "Actions/Remote/Omnicom".
     */
    protected String actionPath = "Actions/Remote/";
    /**
     * Defaults match the state refreshNodePresentation sets when a provider has no data: black
     * name, no map overlay.
     */
    protected volatile boolean positionPresent = true;
    protected volatile boolean visibleOnMap = false;
    /**
     * Undecorated base icon; getIcon fills it from the superclass if the icon resource loads as
     * null.
     */
    protected Image iconImage = null;
    private PropertyChangeListener listener; // unregister in destroy()!
    /**
     * The weak wrapper holds listener only weakly, so the strong field above is what keeps the
     * listener alive for as long as the node exists.
     */
    private PropertyChangeListener weakListener; // the adapter holds the node weakly through it

    /**
     * Constructs a new RemoteInfoman node.
     *
     * @param infoman The RemoteInfoman instance representing the INFOMAN unit.
     */
    public RemoteInfomanNode(RemoteInfoman infoman) {
        // Children are built from the adapter's tasks before the listener exists, so task events
        // during construction are not seen by this node.
        this(infoman, createChildren(infoman), Lookups.singleton(infoman));
        RemoteUpdateAdapter adapter = infoman.getServer().getRemoteUpdateAdapter();
        listener = new PropertyChangeListenerImpl();
        weakListener = WeakListeners.propertyChange(listener, adapter);
        // Registering the weak wrapper rather than the listener lets the adapter drop the node if
        // it is never destroyed.
        adapter.addPropertyChangeListener(weakListener);
    }

    protected RemoteInfomanNode(RemoteInfoman infoman, Children children, Lookup lookup) {
        super(children, lookup);
        Device.DeviceType deviceType = infoman.getDeviceType();
        // A missing device type uses the Infoman folder, which matches the "assuming INFOMAN" text
        // shown in the properties sheet.
        if(deviceType == null) {
            actionPath += "Infoman";
        } else if( deviceType.equals(Device.DeviceType.INFOMAN)){
            actionPath += "Infoman";
        } else if( deviceType.equals(Device.DeviceType.INFOMAN_EFM)){
            actionPath += "InfomanLite";
        } else if( deviceType.equals(Device.DeviceType.ERCO_GENER)){
            actionPath += "ErcoGener";
        } else if( deviceType.equals(Device.DeviceType.TK_CHEL)){
            actionPath += "TKChel";
        } else if( deviceType.equals(Device.DeviceType.TELIC)){
            actionPath += "Telic";
        } else if( deviceType.equals(Device.DeviceType.GPS_VISION)){
            actionPath += "GPSVision";
        } else if( deviceType.equals(Device.DeviceType.OMNICOM)){
            actionPath += "Omnicom";
        } else if( deviceType.equals(Device.DeviceType.NOMO)){
            actionPath += "NoMo";
        } else {
            // Unmatched types still get a folder, "Actions/Remote/Unknown", so getActions always
            // has a device path to offer.
            log.log(Level.WARNING, "Unknown device type found for unit ''{0}'': {1}", new Object[] {infoman.getName(), deviceType});
            actionPath += "Unknown";
        }
        iconImage = ImageUtilities.loadImage(infoman.getIconBaseWithExtension());
        setDisplayName(infoman.getName());
        // Providers whose data is already loaded set the initial presentation right away; the
        // others update it later through their listener.
        Collection<? extends RemoteInfomanSheetProvider> sheetProviders = Lookup.getDefault().lookupAll(RemoteInfomanSheetProvider.class);
        for(RemoteInfomanSheetProvider sp : sheetProviders) {
            if(sp.isSheetDataPresent(infoman.getServer())) {
                refreshNodePresentation(sp);
            }
            SheetProviderListener spl = new SheetProviderListener(sp);
            // The listener is registered for every provider, whether or not its data is present
            // yet, so that later load and unload events reach this node.
            sp.addRemoteInfomanSheetProviderListener(infoman.getServer(), infoman.getUnitId(), spl);
            sheetProviderListeners.add(spl);
        }
    }

    protected static Children createChildren(RemoteInfoman infoman) {
        RemoteUpdateAdapter adapter = infoman.getServer().getRemoteUpdateAdapter();
        Children children;
        // Units that are CheckableNode instances, and adapters without tasks, always give a leaf
        // node; otherwise child nodes appear only when this unit's id has tasks.
        if (!(infoman instanceof CheckableNode) && adapter.hasTasks()) {
            try {
                RemoteDeviceId id = infoman.getId();
                Collection<DatasyncTaskValue> tasks = adapter.getTasks(id);
                if(tasks.isEmpty()) {
                    children = Children.LEAF;
                } else {
                    // The true flag asks Children.create to compute the task nodes on a background
                    // thread.
                    children = Children.create(new TaskChildFactory(infoman, adapter, id), true);
                }
            } catch(Exception ex) {
                // A failure while reading tasks is printed and the node is shown as a leaf instead
                // of failing construction.
                children = Children.LEAF;
                Exceptions.printStackTrace(ex);
            }
        } else {
            children = Children.LEAF;
        }
        return children;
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
        // The env map is sorted, so properties appear in key order; a null map yields an empty
        // named set.
        SortedMap<String, Object> env = infoman.getEnv();
        if(env != null) {
            for(String key : env.keySet()) {
                String description;
                try {
                    // The key doubles as the resource key for its label; a missing bundle entry
                    // logs a warning and shows the raw key.
                    description = NbBundle.getMessage(RemoteInfoman.class, key);
                } catch(MissingResourceException ex) {
                    description = key;
                    log.log(Level.WARNING, "No resource for key: " + key, ex);
                }
                Object value = env.get(key);
                if(key.equals("request_config_time") || key.equals("sync_time")) {
                    long timestamp = 0;
                    // These two keys hold epoch milliseconds as text; null, unparsable or
                    // non-positive values all end as timestamp 0.
                    if(value != null) try { timestamp = Long.parseLong(value.toString()); } catch(NumberFormatException ex) { timestamp = 0; }
                    // Defaults to the "never" text, which stays for timestamp 0, so an env value
                    // of "abc" or "0" shows as never.
                    value = NbBundle.getMessage(RemoteInfomanNode.class, "timestamp.never");
                    if (timestamp > 0) {
                        try {
                            // A value of "1000" is formatted as one second after the epoch, in the
                            // JVM's default time zone and locale.
                            synchronized (DATE_FORMAT) {
                                value = DATE_FORMAT.format(new Date(timestamp));
                            }
                        } catch(Exception ex) {
                            // If formatting fails, the raw millisecond number is shown instead.
                            value = Long.toString(timestamp);
                        }
                    }
                }
                setProps.put(new ReadOnlyProperty(key, description, value));
            }
        }
        return setProps;
    }

    protected Sheet.Set createPropertiesSheet() {
        RemoteInfoman infoman = getLookup().lookup(RemoteInfoman.class);
        Sheet.Set propSet = Sheet.createPropertiesSet();
        propSet.setName("props");
        propSet.setDisplayName(NbBundle.getMessage(RemoteInfomanNode.class, "RemoteInfomanNode.set.props"));
        // Ids of zero or below are treated as unassigned; for example, unit 0 shows the "unknown"
        // text while unit 42 shows "42".
        long value = infoman.getUnitId();
        String text = ""+value;
        if(value <= 0) {
            text = NbBundle.getMessage(RemoteInfomanNode.class, "RemoteInfomanNode.attribute.value.unknown");
        }
        propSet.put(new ReadOnlyProperty("unitId", NbBundle.getMessage(RemoteInfomanNode.class, "RemoteInfomanNode.attribute.unitId"), text));
        Object name = infoman.getName();
        // Names that are blank or only whitespace show as an empty string, unlike serial number
        // and IP, which show the "n/a" text.
        if(name == null || name.toString().trim().length() == 0) {
            name = "";
        }
        propSet.put(new ReadOnlyProperty("unitName", NbBundle.getMessage(RemoteInfomanNode.class, "RemoteInfomanNode.attribute.unitName"), name));
        Object serialNo = infoman.getSerialNumber();
        if(serialNo == null || serialNo.toString().trim().length() == 0) {
            serialNo = NbBundle.getMessage(RemoteInfomanNode.class, "RemoteInfomanNode.attribute.value.na");
        }
        propSet.put(new ReadOnlyProperty("serialNo", NbBundle.getMessage(RemoteInfomanNode.class, "RemoteInfomanNode.attribute.serialNo"), serialNo));
        // Only Connectable units get an IP row; if the lookup throws, the failure is logged and
        // the row shows "n/a".
        if(infoman instanceof Connectable) {
            Object ipAddress = null;
            try {
                ipAddress = ((Connectable) infoman).getIPAddress();
            } catch(Exception ex) {
                log.log(Level.WARNING, "Could not fetch IP address for unit ''{0}''", infoman.getName());
            }
            if(ipAddress == null || ipAddress.toString().trim().length() == 0) {
                ipAddress = NbBundle.getMessage(RemoteInfomanNode.class, "RemoteInfomanNode.attribute.value.na");
            }
            propSet.put(new ReadOnlyProperty("ipAddress", NbBundle.getMessage(RemoteInfomanNode.class, "RemoteInfomanNode.attribute.ipAddress"), ipAddress));
        }
        Object deviceType = infoman.getDeviceType();
        // The fallback text names INFOMAN, the same type the constructor uses for its action path
        // when the type is null.
        if(deviceType == null || deviceType.toString().trim().length() == 0) {
            deviceType = NbBundle.getMessage(RemoteInfomanNode.class, "RemoteInfomanNode.attribute.value.unknown") + " ("
                    + NbBundle.getMessage(RemoteInfomanNode.class, "RemoteInfomanNode.attribute.value.assuming") + " "
                    + Device.DeviceType.INFOMAN.toString() + ")";
        }
        propSet.put(new ReadOnlyProperty("deviceType", NbBundle.getMessage(RemoteInfomanNode.class, "RemoteInfomanNode.attribute.deviceType"), deviceType));
        return propSet;
    }

    @Override
    protected synchronized Sheet createSheet() {
        final RemoteInfoman infoman = getLookup().lookup(RemoteInfoman.class);
        // The base sheet comes first, then this node's "props" set, then provider sets, so a
        // provider can add rows to "props" by reusing that name.
        final Sheet sheet = super.createSheet();
        Sheet.Set propSet = createPropertiesSheet();
        sheet.put(propSet);

        Collection<? extends RemoteInfomanSheetProvider> sheetProviders = Lookup.getDefault().lookupAll(RemoteInfomanSheetProvider.class);

        // Providers without loaded data contribute nothing here; refreshExtraSheets adds their
        // sets once sheetDataPresent arrives.
        for(RemoteInfomanSheetProvider sp : sheetProviders) {
            if(sp.isSheetDataPresent(infoman.getServer())) {
                Collection<Sheet.Set> sheetSets = sp.createSheets(infoman.getServer(), infoman.getUnitId());
                for (Sheet.Set sheetSet : sheetSets) {
                    // Sets are matched by name: properties of a same-named set are added into the
                    // existing set, and other sets are added whole.
                    Sheet.Set currentSet = sheet.get(sheetSet.getName());
                    // add extensions to existing property sets
                    if(currentSet != null) {
                        currentSet.put(sheetSet.getProperties());
                    } else {
                        sheet.put(sheetSet);
                    }
                }
            }
        }

        // create the sheet for environment properties asynchronously
        Runnable run = new Runnable() {
            @Override
            public void run() {
                try {
                    // A cached environment set is reused, so a rebuilt sheet shows the last loaded
                    // values until refreshEnvironmentSheet runs again.
                    if(envSet == null) {
                        envSet = createEnvironmentSheet(infoman);
                    }
                    sheet.put(envSet);
                } catch(Exception ex) {
                    log.log(Level.INFO, "RemoteInfomanNode.createEnvironmentSheet() runs into", ex);
                }
            }
        };
        // The sheet is returned before the task runs, so the "env" set may be missing from it for
        // a short time.
        ThreadPool.getInstance().execute(run);
        return sheet;
    }

    @Override
    public void destroy() throws IOException {
        // Only the weak wrapper was registered, so that is what gets removed; the step is skipped
        // if the lookup holds no AbstractRemoteInfoman.
        if(listener != null) {
            AbstractRemoteInfoman infoman = getLookup().lookup(AbstractRemoteInfoman.class);
            if(infoman != null) {
                RemoteUpdateAdapter adapter = infoman.getServer().getRemoteUpdateAdapter();
                adapter.removePropertyChangeListener(weakListener);
            }
        }
        RemoteInfoman infoman = getLookup().lookup(RemoteInfoman.class);
        // Unregisters each provider listener with the same server and unit id that the constructor
        // used.
        for(SheetProviderListener spl : sheetProviderListeners) {
            spl.getSheetProvider().removeRemoteInfomanSheetProviderListener(infoman.getServer(), infoman.getUnitId(), spl);
        }
        sheetProviderListeners.clear();
        super.destroy();
    }

    @Override
    public Action[] getActions(boolean context) {
        // Each time the menu is built, a fresh environment-set reload is also queued in the
        // background.
        refreshEnvironmentSheet();
        ArrayList<Action> actions = new ArrayList<Action>();
        List<? extends Action> registeredActions = new ArrayList<Action>();
        String[] paths = new String[] {};
        boolean generalPathAllowed = true;
        RemoteInfoman infoman = getLookup().lookup(RemoteInfoman.class);
        if(infoman != null) {
            Collection<? extends RemoteActionPathProvider> actionPathProviders = Lookup.getDefault().lookupAll(RemoteActionPathProvider.class);
            for(RemoteActionPathProvider actionPathProvider : actionPathProviders) {
                paths = ArrayUtils.addAll(paths, actionPathProvider.getUnitActionPaths(infoman, context));
                // Only for context menus can a provider veto the device-type path; one refusal is
                // enough to drop it, while provider-supplied paths are still kept.
                if(context && generalPathAllowed && !actionPathProvider.isUnitActionPathAllowed(infoman, actionPath)) {
                    generalPathAllowed = false;
                }
            }
        }
        // The device path always comes after all provider paths, so its actions follow theirs in
        // the menu.
        if(generalPathAllowed) {
            paths = ArrayUtils.addAll(paths, new String[] { actionPath });
        }
        try {
            // A parse failure of the action layer is printed and leaves an empty action list.
            registeredActions = MenuUtil.actionsForPaths(paths);
        } catch(SAXException ex) {
            Exceptions.printStackTrace(ex);
        }
        actions.addAll(registeredActions);
        return actions.toArray(new Action[actions.size()]);
    }

    @Override
    public HelpCtx getHelpCtx() {
        return new HelpCtx("de.seldelia.idm.remote.server");
    }

    @Override
    public String getHtmlDisplayName() {
        // Units without a GPS position are shown in grey (bbbbbb) instead of black.
        return "<font color=\"#" + (positionPresent ? "000000" : "bbbbbb") + "\">" + getDisplayName() + "</font>";
    }

    @Override
    public synchronized Image getIcon(int type) {
        // The base image is taken from the field each time and decorated on a local copy, so the
        // greyed or overlaid result is never cached.
        Image image = iconImage;
        if(image == null) {
            iconImage = image = super.getIcon(type);
        }
        synchronized(iconImageLock) {
            // Greyed first and overlaid second, so the map overlay keeps its own colours on a unit
            // without a position.
            if(image != null && !positionPresent) {
                image = ImageUtilities.createDisabledImage(image);
                Icon tmpIcon = ImageUtilities.image2Icon(image);
                image = ImageUtilities.icon2Image(tmpIcon);
            }
            if(image != null && visibleOnMap) {
                image = ImageUtilities.mergeImages(image, VISIBLE_ON_MAP_OVERLAY, 0, 0);
            }
        }
        return image;
    }

    public Object getMarkerId() {
        // The marker id is the decimal unit id, for example 42 becomes "42".
        return Long.toString(getLookup().lookup(RemoteInfoman.class).getUnitId());
    }

    @Override
    public Image getOpenedIcon(int type) {
        // The node has no separate opened look, so expanded and collapsed states share the
        // decorated icon.
        return getIcon(type);
    }

    @Override
    public Action getPreferredAction() {
        Action action = super.getPreferredAction();
        // Uses the non-context action list, so provider vetoes never apply here, and each call
        // also queues an environment refresh through getActions.
        Action[] actions = getActions(false);
        if(actions != null && actions.length > 0) {
            for(Action a : actions) {
                if(a != null) {
                    // Context-aware actions are first bound to the base lookup, so isEnabled is
                    // judged for this unit.
                    if(a instanceof ContextAwareAction) {
                        a = ((ContextAwareAction) a).createContextAwareInstance(super.getLookup());
                    }
                    // The first enabled action that is not a Presenter wins; if none is found, the
                    // superclass's preferred action is kept.
                    if(a.isEnabled() && !(a instanceof Presenter)) {
                        action = a;
                        break;
                    }
                }
            }
        }
        return action;
    }

    /**
     * Will refresh the environment property set of the Infoman properties sheet.
     * This will create a new set on a separate thread and put its properties
     * into the existing set when the new one is available.
     */
    protected synchronized void refreshEnvironmentSheet() {
        Runnable run = new Runnable() {
            @Override
            public void run() {
                RemoteInfoman infoman = getLookup().lookup(RemoteInfoman.class);
                try {
                    // Nothing is rebuilt until an "env" set exists in the sheet, which
                    // createSheet's background task provides.
                    Sheet.Set current = getSheet().get("env");
                    if(current != null) {
                        envSet = createEnvironmentSheet(infoman);
                        Property[] props = envSet.getProperties();
                        // The new values are copied into the set the sheet already holds, while
                        // the event names the fresh envSet.
                        current.put(props);
                        firePropertySetsChange(null, new PropertySet[] { envSet });
                    }
                } catch(Exception ex) {
                    log.log(Level.WARNING, "RemoteInfomanNode.refreshEnvironmentSheet() runs into", ex);
                }
            }
        };
        ThreadPool.getInstance().execute(run);
    }

    private void refreshExtraSheets(RemoteInfomanSheetProvider sp) {
        // Provider sets are merged only after the sheet exists; until then createSheet picks them
        // up itself.
        if(!sheetCreated) {
            return;
        }
        RemoteInfoman infoman = getLookup().lookup(RemoteInfoman.class);
        long unitId = infoman.getUnitId();
        Collection<Sheet.Set> newSets = sp.createSheets(infoman.getServer(), unitId);
        if(newSets != null) {
            Sheet sheet = getSheet();
            for(Sheet.Set newSet : newSets) {
                Sheet.Set current = sheet.get(newSet.getName());
                if(current != null) {
                    // A provider marks a set with a "rebuild" value whose text is "true" (any
                    // case) to have the whole set replaced rather than merged; this lets it drop
                    // properties that are no longer present.
                    Object rebuild = current.getValue("rebuild");
                    // remove and rebuild the set
                    if(rebuild != null && Boolean.TRUE.equals(Boolean.valueOf(rebuild.toString()))) {
                        sheet.remove(newSet.getName());
                        sheet.put(newSet);
                    } else {
                        Property[] props = newSet.getProperties();
                        current.put(props);
                    }
                } else {
                    sheet.put(newSet);
                }
                firePropertySetsChange(null, new PropertySet[] { newSet });
            }
        }
    }

    private void refreshNodePresentation(RemoteInfomanSheetProvider sp) {
        RemoteInfoman infoman = getLookup().lookup(RemoteInfoman.class);
        // The old HTML name is captured before the flags change, so the event carries both the old
        // and new colour.
        String currentName = getHtmlDisplayName();
        long unitId = infoman.getUnitId();
        Map<String, Object> data = sp.getSheetDataForUnitById(infoman.getServer(), unitId);
        // Provider data for the unit means it is on the map; its position flag comes from whether
        // that data holds a GPS position.
        if(data != null) {
            synchronized(iconImageLock) {
                visibleOnMap = true;
                positionPresent = MapClientStampUtil.containsGPSPosition(data);
                fireDisplayNameChange(currentName, getHtmlDisplayName());
                fireIconChange();
            }
        } else {
            // Without provider data, both flags go back to their defaults: black name, no overlay.
            synchronized(iconImageLock) {
                positionPresent = true;
                visibleOnMap = false;
                fireDisplayNameChange(currentName, getHtmlDisplayName());
                fireIconChange();
            }
        }
    }

    private class PropertyChangeListenerImpl implements PropertyChangeListener {

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            String property = evt.getPropertyName();
            // Only task create, cancel and edit events are handled; their new value must be a
            // DatasyncTaskValue.
            if(property.equals("RemoteUpdateAdapter.task.create") || property.equals("RemoteUpdateAdapter.task.cancel")
                    || property.equals("RemoteUpdateAdapter.task.edit")) {
                DatasyncTaskValue task = (DatasyncTaskValue) evt.getNewValue();
                final AbstractRemoteInfoman infoman = getLookup().lookup(AbstractRemoteInfoman.class);
                // Events for other units are ignored by comparing the task's client id with this
                // unit's id.
                if(infoman.getUnitId() == task.getClientId()) {
                    Runnable run = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                NavigationTopComponent nav = NavigationTopComponent.findInstance();
                                // The expansion state is read before the children are replaced, so
                                // the tree can be reopened afterwards.
                                boolean expanded = nav.isNodeExpanded(RemoteInfomanNode.this);
                                // Loops over a copy of the child array, so the loop does not use
                                // the live array while children are being destroyed.
                                Node[] childNodes = ArrayUtils.clone(getChildren().getNodes());
                                for(Node child : childNodes) {
                                    if(child.canDestroy()) {
                                        try {
                                            child.destroy();
                                        } catch(Exception ex) {
                                            // ignore
                                        }
                                    }
                                }
                                // The task list is read again, so a unit whose last task was
                                // cancelled becomes a leaf.
                                setChildren(createChildren(infoman));
                                if(expanded) {
                                    nav.expandNode(RemoteInfomanNode.this);
                                }
                            } catch(Exception ex) {
                                Exceptions.printStackTrace(ex);
                            }
                        }
                    };
                    // Tree changes run on the event thread: directly if already there, otherwise
                    // queued.
                    if(SwingUtilities.isEventDispatchThread()) {
                        run.run();
                    } else {
                        SwingUtilities.invokeLater(run);
                    }
                }
            }
        }
    }

    private class SheetProviderListener implements RemoteInfomanSheetProviderListener {

        private RemoteInfomanSheetProvider sheetProvider;

        public SheetProviderListener(RemoteInfomanSheetProvider sheetProvider) {
            this.sheetProvider = sheetProvider;
        }

        public RemoteInfomanSheetProvider getSheetProvider() {
            return sheetProvider;
        }

        @Override
        public void sheetDataPresent() {
            // New data updates the flags and icon first, then merges the provider's property sets
            // into an existing sheet.
            refreshNodePresentation(sheetProvider);
            refreshExtraSheets(sheetProvider);
        }

        @Override
        public void sheetDataUnloaded() {
            // After unloading, the flags return to their defaults and the sheet is signalled as
            // changed, so that stale provider sets can be dropped.
            refreshNodePresentation(sheetProvider);
            fireSheetChanged();
        }

        @Override
        public void sheetPropertyChanged(String propertyName, Object oldValue, Object newValue) {
            // The change is forwarded only if some property in the current property sets has that
            // name; unknown names are dropped.
            boolean exists = false;
            PropertySet[] propSets = getPropertySets();
            for(PropertySet propSet : propSets) {
                Property[] ps = propSet.getProperties();
                for(Property prop : ps) {
                    if(prop.getName().equals(propertyName)) {
                        exists = true;
                        break;
                    }
                }
            }
            if(exists) {
                firePropertyChange(propertyName, oldValue, newValue);
            }
        }
    }
}

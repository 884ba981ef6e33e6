/*
 * Shows a ZeroConfUnit as a tree node whose lookup holds the unit and whose children come from the
 * task list of the unit's server's RemoteUpdateAdapter. createChildren registers one weakly held
 * listener on that adapter. When the adapter reports a task created, cancelled or edited for this
 * unit's serial number, the listener destroys the current children and builds them again through
 * createChildren. createSheet turns the unit's environment map into read-only properties and
 * renders the epoch-millisecond timestamps as dates. getActions puts the actions registered for
 * ZeroConf units before the inherited ones.
 */
package de.seldelia.idm.remote.server.navigation.nodes;

import de.seldelia.domain.values.datasync.DatasyncTaskValue;
import de.seldelia.idm.core.gui.navigation.api.Device;
import de.seldelia.idm.core.gui.navigation.sheet.ReadOnlyProperty;
import de.seldelia.idm.core.gui.util.MenuUtil;
import de.seldelia.idm.remote.server.api.RemoteDeviceId;
import de.seldelia.idm.remote.server.api.RemoteUpdateAdapter;
import de.seldelia.idm.remote.server.api.ZeroConfUnit;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.swing.Action;

import org.apache.commons.lang3.ArrayUtils;
import org.openide.nodes.AbstractNode;
import org.openide.nodes.Children;
import org.openide.nodes.Node;
import org.openide.nodes.Sheet;
import org.openide.util.Exceptions;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;
import org.openide.util.WeakListeners;
import org.openide.util.lookup.Lookups;
import org.xml.sax.SAXException;

/**
 * Default node for the {@link ZeroConfUnit} class. Displays the properties of a {@link ZeroConfUnit}
 * 
 */
public class ZeroConfUnitNode extends AbstractNode {

  /**
   * The pattern gives weekday, day of month, abbreviated month, four-digit year, 24-hour time and
   * zone name; the four timestamp properties in createSheet all share it.
   */
  private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z");

  /**
   * Creates a new instance of the node wit the given {@link ZeroConfUnit} as lookup
   * 
   * @param item the {@link ZeroConfUnit} used as lookup
   */
  public ZeroConfUnitNode(ZeroConfUnit item) {
    // super must get a Children value before the instance exists, so the node starts as a leaf.
    // createChildren cannot run here because it writes the listener field, so the children are
    // replaced on the next line.
    super(Children.LEAF, Lookups.singleton(item));
    // The listener field is still null here, so this first call is the one that registers the
    // adapter listener.
    setChildren(createChildren(item));
    setIconBaseWithExtension(item.getIconBaseWithExtension());
    setDisplayName(item.getName());
  }

  /**
   * {@inheritDoc}
   * 
   * Returns the appropriate {@link HelpCtx} for context sensitive help.
   */
  @Override
  public HelpCtx getHelpCtx() {
    return new HelpCtx("de.seldelia.idm.remote.server.easyInstall");
  }

  /**
   * Creates the child nodes for the {@link ZeroConfUnit}.
   * 
   * @param zeroConf the {@link ZeroConfUnit} containing the childrens information
   * @return the {@link Children} consisting of task nodes for the given {@link ZeroConfUnit}
   */
  private Children createChildren(ZeroConfUnit zeroConf) {
    // A null unit, an adapter without tasks, an empty task list and any failure all give a leaf.
    Children children = Children.LEAF;
    if (zeroConf != null) {
      RemoteUpdateAdapter adapter = zeroConf.getEFMServer().getRemoteUpdateAdapter();
      // Rebuilds triggered by the listener call this method again; the null check keeps the
      // adapter from collecting one more listener per rebuild.
      if (listener == null) {
        listener = new PropertyChangeListenerImpl();
        // The adapter holds the listener only weakly, so the strong reference in the listener
        // field is what keeps it alive for as long as this node lives.
        adapter.addPropertyChangeListener(WeakListeners.propertyChange(listener, adapter));
      }
      if (adapter.hasTasks()) {
        try {
          RemoteDeviceId id = zeroConf.getId();
          // The fetched tasks only decide between a leaf and a factory; the factory gets the
          // adapter and id, not this collection.
          Collection<DatasyncTaskValue> tasks = adapter.getTasks(id);
          if (tasks.isEmpty()) {
            children = Children.LEAF;
          }
          else {
            // With true, Children.create builds the task nodes asynchronously, off the calling
            // thread.
            children = Children.create(new TaskChildFactory(zeroConf, adapter, id), true);
          }
        }
        catch (Exception ex) {
          // A failure while reading the tasks is logged and leaves the unit without children
          // instead of breaking node construction.
          children = Children.LEAF;
          Exceptions.printStackTrace(ex);
        }
      }
      else {
        children = Children.LEAF;
      }
    }
    return children;
  }

  /**
   * {@inheritDoc}
   * 
   * Creates a new {@link Sheet} object for the properties view consisting of the unit id, the
   * device type and the following entries of the unit's environment:
   * <ul>
   * <li>hardwareSerialNumber</li>
   * <li>description</li>
   * <li>firstMessageReceiveTimestamp</li>
   * <li>firstMessageTimestamp</li>
   * <li>lastMessageReceiveTimestamp</li>
   * <li>lastMessageTimestamp</li>
   * <li>name</li>
   * <li>productSerialNumber</li>
   * <li>zeroconfId</li>
   * </ul>
   * 
   * @see ZeroConfUnit#getEnv()
   */
  @Override
  protected Sheet createSheet() {
    // The constructor put the unit into the lookup, so it is found here.
    ZeroConfUnit unit = getLookup().lookup(ZeroConfUnit.class);
    Sheet sheet = super.createSheet();
    Sheet.Set zeroConf = Sheet.createPropertiesSet();
    zeroConf.setName("zeroConf");
    zeroConf.setDisplayName(NbBundle.getMessage(ZeroConfUnitNode.class, "ZeroConfUnitNode.set.data"));
    try {
      // If getEnv or any later step throws, the catch below only logs it. Because the set is added
      // to the sheet only at the end, a failure leaves the sheet without the whole set.
      Map<String, Object> attributes = unit.getEnv();
      String name;
      String displayName;
      Object value;
      ReadOnlyProperty property;

      name = "unitId";
      displayName = NbBundle.getMessage(ZeroConfUnitNode.class, name);
      value = unit.getUnitId();
      // The value -1 is shown as the localized "unitId.unknown" text instead of the number.
      if (unit.getUnitId() == -1L) {
        value = NbBundle.getMessage(ZeroConfUnitNode.class, name + ".unknown");
      }
      property = new ReadOnlyProperty(name, displayName, value);
      zeroConf.put(property);

      name = "hardwareSerialNumber";
      displayName = NbBundle.getMessage(ZeroConfUnitNode.class, name);
      value = attributes.get(name);
      property = new ReadOnlyProperty(name, displayName, value);
      zeroConf.put(property);

      name = "deviceType";
      displayName = NbBundle.getMessage(ZeroConfUnitNode.class, name);
      value = unit.getDeviceType();
      // For an UNKNOWN type, the raw "deviceType" value from the environment is added in
      // parentheses after the type, so the unrecognised value can still be seen.
      if (Device.DeviceType.UNKNOWN.equals(value)) {
        value = value + " (" + attributes.get(name) + ")";
      }
      property = new ReadOnlyProperty(name, displayName, value);
      zeroConf.put(property);

      name = "description";
      displayName = NbBundle.getMessage(ZeroConfUnitNode.class, name);
      value = attributes.get(name);
      property = new ReadOnlyProperty(name, displayName, value);
      zeroConf.put(property);

      name = "firstMessageReceiveTimestamp";
      displayName = NbBundle.getMessage(ZeroConfUnitNode.class, name);
      value = attributes.get(name);
      // The environment value is parsed from its string form. If it is missing or not a number, ts
      // stays 0. For example, "abc" throws NumberFormatException and falls back to 0.
      long ts = 0;
      if (value != null) {
        try {
          ts = Long.parseLong(value.toString());
        }
        catch (NumberFormatException ex) {
          ts = 0;
        }
      }
      // Only a positive ts replaces the "timestamp.never" text. For example, "1500" is formatted
      // as 1500 ms after the epoch, while "0" or "-5" show as never.
      value = NbBundle.getMessage(ZeroConfUnitNode.class, "timestamp.never");
      if (ts > 0 ) {
        value = DATE_FORMAT.format(new Date(ts));
      }
      property = new ReadOnlyProperty(name, displayName, value);
      zeroConf.put(property);

      name = "firstMessageTimestamp";
      displayName = NbBundle.getMessage(ZeroConfUnitNode.class, name);
      value = attributes.get(name);
      // ts must be reset for each timestamp; otherwise a missing value would show the previous
      // property's time.
      ts = 0;
      if (value != null) {
        try {
          ts = Long.parseLong(value.toString());
        }
        catch (NumberFormatException ex) {
          ts = 0;
        }
      }
      value = NbBundle.getMessage(ZeroConfUnitNode.class, "timestamp.never");
      if (ts > 0 ) {
        value = DATE_FORMAT.format(new Date(ts));
      }
      property = new ReadOnlyProperty(name, displayName, value);
      zeroConf.put(property);

      name = "lastMessageReceiveTimestamp";
      displayName = NbBundle.getMessage(ZeroConfUnitNode.class, name);
      value = attributes.get(name);
      // Same parse-and-format rule as the other timestamps.
      ts = 0;
      if (value != null) {
        try {
          ts = Long.parseLong(value.toString());
        }
        catch (NumberFormatException ex) {
          ts = 0;
        }
      }
      value = NbBundle.getMessage(ZeroConfUnitNode.class, "timestamp.never");
      if (ts > 0 ) {
        value = DATE_FORMAT.format(new Date(ts));
      }
      property = new ReadOnlyProperty(name, displayName, value);
      zeroConf.put(property);

      name = "lastMessageTimestamp";
      displayName = NbBundle.getMessage(ZeroConfUnitNode.class, name);
      value = attributes.get(name);
      // Same parse-and-format rule as the other timestamps.
      ts = 0;
      if (value != null) {
        try {
          ts = Long.parseLong(value.toString());
        }
        catch (NumberFormatException ex) {
          ts = 0;
        }
      }
      value = NbBundle.getMessage(ZeroConfUnitNode.class, "timestamp.never");
      if (ts > 0 ) {
        value = DATE_FORMAT.format(new Date(ts));
      }
      property = new ReadOnlyProperty(name, displayName, value);
      zeroConf.put(property);

      name = "name";
      displayName = NbBundle.getMessage(ZeroConfUnitNode.class, name);
      value = attributes.get(name);
      property = new ReadOnlyProperty(name, displayName, value);
      zeroConf.put(property);

      name = "productSerialNumber";
      displayName = NbBundle.getMessage(ZeroConfUnitNode.class, name);
      value = attributes.get(name);
      property = new ReadOnlyProperty(name, displayName, value);
      zeroConf.put(property);

      name = "zeroconfId";
      displayName = NbBundle.getMessage(ZeroConfUnitNode.class, name);
      value = attributes.get(name);
      property = new ReadOnlyProperty(name, displayName, value);
      zeroConf.put(property);

      // The set is added last, so it appears only when every property above was built.
      sheet.put(zeroConf);
    }
    catch (Exception ex) {
      Exceptions.printStackTrace(ex);
    }
    return sheet;
  }

  /**
   * The {@link PropertyChangeListener} used to handle changes in the {@link RemoteUpdateAdapter}.
   * 
   */
  private class PropertyChangeListenerImpl implements PropertyChangeListener{

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
      // Only task create, cancel and edit events trigger a rebuild; all other adapter properties
      // are ignored.
      String property = evt.getPropertyName();
      if (property.equals("RemoteUpdateAdapter.task.create") || property.equals("RemoteUpdateAdapter.task.cancel") || property.equals("RemoteUpdateAdapter.task.edit")) {
        ZeroConfUnit zeroConf = getLookup().lookup(ZeroConfUnit.class);
        // For these events the new value is expected to be the affected task. Its client serial
        // number picks out the unit whose children must change.
        DatasyncTaskValue task = (DatasyncTaskValue) evt.getNewValue();
        if (zeroConf.getSerialNumber().equals(task.getClientSerialNumber())) {
          // The node array is cloned so that destroying children does not disturb the array being
          // iterated.
          Node[] childNodes = ArrayUtils.clone(getChildren().getNodes());
          for (Node child : childNodes) {
            if (child.canDestroy()) {
              try {
                child.destroy();
              }
              catch (Exception ex) {
                // failures to destroy a child are ignored
              }
            }
          }
          // The listener field is already set, so this rebuild adds no further adapter listener.
          setChildren(createChildren(zeroConf));
        }
      }
    }
    
  }

  /**
   * Strong reference to the listener wrapped by WeakListeners in createChildren; without it the
   * weak registration could be dropped.
   */
  private PropertyChangeListener listener;
  
  @Override
  public Action[] getActions(boolean context) {
    List<Action> actions = new ArrayList<>();
    List<? extends Action> registeredActions = new ArrayList<>();
    try {
      // If the registered action definitions fail to parse, the failure is logged and only the
      // inherited actions are offered.
      registeredActions = MenuUtil.actionsForPaths(new String[]{"Actions/Remote/ZeroConf"});
    }
    catch (SAXException ex) {
      Exceptions.printStackTrace(ex);
    }
    List<? extends Action> superActions = Arrays.asList(super.getActions(context));
    actions.addAll(registeredActions);
    actions.addAll(superActions);
    // The order puts the registered ZeroConf actions ahead of the inherited AbstractNode actions.
    return actions.toArray(new Action[actions.size()]);
  }

}

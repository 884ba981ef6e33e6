package de.seldelia.idm.remote.server.util;

import de.seldelia.domain.values.datasync.DatasyncMetainfoValue;
import de.seldelia.domain.values.datasync.DatasyncResourceValue;
import de.seldelia.domain.values.datasync.DatasyncTaskValue;
import de.seldelia.idm.core.gui.navigation.NavigationTopComponent;
import de.seldelia.idm.core.gui.navigation.api.Capability;
import de.seldelia.idm.core.gui.navigation.api.Device.DeviceType;
import de.seldelia.idm.core.gui.navigation.api.NavigationItem;
import de.seldelia.idm.core.gui.navigation.api.RemoteNavigationItem;
import de.seldelia.idm.core.gui.navigation.api.RemoteNavigationItem.Type;
import de.seldelia.idm.core.gui.util.DialogUtil;
import de.seldelia.idm.remote.server.actions.server.RefreshTreeAction;
import de.seldelia.idm.remote.server.api.AbstractRemoteInfoman;
import de.seldelia.idm.remote.server.api.EFMServer;
import de.seldelia.idm.remote.server.api.RemoteDeviceId;
import de.seldelia.idm.remote.server.api.ServerFeatureProvider;
import de.seldelia.idm.remote.server.api.UnitTreeElement;
import de.seldelia.idm.remote.server.api.ZeroConfUnit;
import de.seldelia.idm.remote.server.navigation.DatasyncResourceNavigationItem;
import de.seldelia.idm.remote.server.navigation.DatasyncTaskNavigationItem;
import de.seldelia.idm.remote.server.navigation.EFMServerNavigationItem;
import de.seldelia.idm.remote.server.navigation.OperatorGroupNavigationItem;
import de.seldelia.idm.remote.server.navigation.OperatorNavigationItem;
import de.seldelia.util.useuser.UseUserTreeNodeBean;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.netbeans.api.progress.ProgressHandle;
import org.netbeans.api.progress.ProgressHandleFactory;
import org.openide.nodes.Node;
import org.openide.util.Exceptions;
import org.openide.util.Lookup;
import org.openide.util.NbBundle;

/**
 * Utility class to handle building navigation trees.
 */
public class TreeUtil {

	private static final String UNIT_ID_STRING = NbBundle.getMessage(TreeUtil.class, "TreeUtil.unitIdStr");
	private static final String UNIT_SERIAL_STRING = NbBundle.getMessage(TreeUtil.class, "TreeUtil.serialStr");

	/**
	 * Creates the NavigationItem for installed units.
	 * @param children The list of children; {@code null} or an empty list will result in an empty item
	 * @return the corresponding NavigationItem
	 */
	public static NavigationItem createUnitsNavigation(List<UnitTreeElement> children) {
		String description = NbBundle.getMessage(TreeUtil.class, "TreeUtil.installedUnitsRoot.name");
		NavigationItem item = new RemoteNavigationItem(description, null, Type.INSTALLED_DEVICES);

		if (children != null && !children.isEmpty()) {
			NavigationItem sub;
			for (UnitTreeElement child : children) {
				sub = TreeUtil.createNavigationTree(child);
				if (sub != null) {
					sub.setParent(item);
				}
			}
		}
		return item;
	}

	/**
	 * Creates the NavigationItem for units from a {@link UnitTreeElement}.
	 *
	 * @param tree The tree which shall be tranformed into a NavigationItem
	 *
	 * @return the corresponding NavigationItem
	 */
	public static NavigationItem createNavigationTree(UnitTreeElement tree) {
		Object contained = tree.getContainedObject();
		List<UnitTreeElement> children = tree.getChildren();

		NavigationItem item = null;

		if (children != null && !children.isEmpty()) {
			//
			// create group
			item = new RemoteNavigationItem((String) contained, null, Type.INSTALLED_DEVICES);

			for (UnitTreeElement child : children) {
				NavigationItem sub = TreeUtil.createNavigationTree(child);
				if (sub != null) {
					sub.setParent(item);
				}
			}

		} else if (contained instanceof AbstractRemoteInfoman) {
			//
			// create infoman
			String iconBase = TreeUtil.createIconBase(tree.getIconBase());
			AbstractRemoteInfoman infoman = (AbstractRemoteInfoman) contained;
			// Sets the icon base on the infoman held by the element itself, and that same instance
			// is returned as the tree item.
			infoman.setIconBase(iconBase);
			item = infoman;
		}

		return item;
	}

	/**
	 * Creates the NavigationItem for operators.
	 *
	 * @param operators The operator tree; must not be {@code null}
	 *
	 * @return the corresponding NavigationItem
	 */
	public static NavigationItem createOperatorNavigation(UseUserTreeNodeBean operators) {
		String description = NbBundle.getMessage(TreeUtil.class, "TreeUtil.operators.name");
		NavigationItem item = new RemoteNavigationItem(description, null, Type.OPERATORS);
		item.setActionPath("Actions/Remote/Operators/Root");
		NavigationItem sub;
		List<UseUserTreeNodeBean> children = operators.getChildren();
		// The TreeSet sorts operators with UseUserComparator and drops duplicates. A null child
		// list gives an empty root.
		TreeSet<UseUserTreeNodeBean> childSet = new TreeSet<>(new UseUserComparator());
		if (children != null) {
			childSet.addAll(children);
		}

		if (!childSet.isEmpty()) {
			for (UseUserTreeNodeBean child : childSet) {
				sub = TreeUtil.createNavigationTreeOp(child);
				if (sub != null) {
					sub.setParent(item);
				}
			}
		}
		return item;
	}

	/**
	 * Creates the NavigationItem for operators from a NavigationTreeNodeBean
	 *
	 * @param tree The tree which shall be tranformed into a NavigationItem; must not be {@code null}
	 *
	 * @return the corresponding NavigationItem
	 */
	public static NavigationItem createNavigationTreeOp(UseUserTreeNodeBean tree) {
		NavigationItem sub;

		// Create group
		NavigationItem item;
		// Basic beans become single operators, all others groups. Both kinds still get their
		// sorted children attached.
		if (tree.isBasic()) {
			item = new OperatorNavigationItem(tree);
		} else {
			item = new OperatorGroupNavigationItem(tree);
		}

		// Add children
		List<UseUserTreeNodeBean> children = tree.getChildren();
		TreeSet<UseUserTreeNodeBean> childSet = new TreeSet<>(new UseUserComparator());
		if (children != null) {
			childSet.addAll(children);
		}

		if (!childSet.isEmpty()) {
			for (UseUserTreeNodeBean child : childSet) {
				sub = TreeUtil.createNavigationTreeOp(child);
				if (sub != null) {
					sub.setParent(item);
				}
			}
		}
		return item;
	}

	/**
	 * Creates the NavigationItem for units from a {@link UnitTreeElement}.
	 * <p>
	 * Same as {@link #createNavigationTree(UnitTreeElement) }, but <em>filters</em> the items,
	 * which should be approved (all others are removed from the returned navigation tree).
	 * </p>
	 * <p>
	 * Approving is done for the specified {@code deviceType}, which works as follows:
	 * <ol>
	 * <li>If {@code deviceType} is {@link DeviceType#ANY any} or
	 * {@link DeviceType#UNKNOWN unknown}, all device types are approved.</li>
	 * <li>Otherwise a unit is approved, if its device type equals {@code deviceType}.</li>
	 * <li>Units which are not approved are left out; groups which are left without
	 * children are removed as well.</li>
	 * </ol>
	 * </p>
	 *
	 * @param tree The tree which shall be tranformed into a NavigationItem; must not be {@code null}
	 * @param deviceType The deviceType to filter for; must not be {@code null}
	 *
	 * @return the corresponding NavigationItem or {@code null}, if no item is approved by the filter
	 */
	public static NavigationItem createNavigationTree(UnitTreeElement tree, DeviceType deviceType) {
		//
		// create children by recursion
		Object contained = tree.getContainedObject();
		List<UnitTreeElement> children = tree.getChildren();

		NavigationItem item = null;

		if (children != null && !children.isEmpty()) {
			// create group
			item = new RemoteNavigationItem((String) contained, null, Type.INSTALLED_DEVICES);

			for (UnitTreeElement child : children) {
				NavigationItem sub = TreeUtil.createNavigationTree(child, deviceType);
				if (sub != null) {
					sub.setParent(item);
				}
			}

			// remove this item from the tree, if it has no more children
			if (item.getChildren() == null || item.getChildren().isEmpty()) {
				if (item.getParent() != null) {
					item.getParent().removeChild(item);
				}
				item = null;
			}
		} else if (contained instanceof AbstractRemoteInfoman) {
			// create infoman
			String iconBase = TreeUtil.createIconBase(tree.getIconBase());
			AbstractRemoteInfoman infoman = (AbstractRemoteInfoman) contained;

			// check, if infoman is approved by filter: otherwise remove it
			if (deviceType.equals(DeviceType.ANY)
					|| deviceType.equals(DeviceType.UNKNOWN)
					|| deviceType.equals(infoman.getDeviceType())) {

				try {
					// Works on a clone, so the icon base and parent set for this filtered tree do
					// not touch the infoman held by the UnitTreeElement. If cloning fails, the
					// unit is left out like an unapproved one.
					infoman = infoman.clone();
					infoman.setIconBase(iconBase);
					item = infoman;
				} catch (CloneNotSupportedException ex) {
					item = null;
				}
			}
		}

		return item;
	}

	/**
	 * Creates the NavigationItem for datasync tasks.
	 *
	 * @param tasks The tasks; may be {@code null} or empty
	 *
	 * @return the corresponding NavigationItem root
	 */
	public static NavigationItem createTaskNavigation(Map<RemoteDeviceId, Collection<DatasyncTaskValue>> tasks) {

		// Stays null when there are no tasks, so callers must handle a missing root.
		NavigationItem tasksItem = null;

		if (tasks != null && !tasks.isEmpty()) {

			tasksItem = new RemoteNavigationItem(NbBundle.getMessage(TreeUtil.class,
					"TreeUtil.openTasks.name"), null, Type.TASKS);

			for (RemoteDeviceId id : tasks.keySet()) {
				// create a folder for each unit
				long unitId = id.getUnitId();
				String serial = id.getSerialNumber();
				// One folder per unit, in the map's key order.
				String name = TreeUtil.buildFolderName(unitId, serial);
				RemoteNavigationItem unitFolder = new RemoteNavigationItem(name, tasksItem, Type.TASKS);
				tasksItem.addChild(unitFolder);

				for (DatasyncTaskValue task : tasks.get(id)) {
					NavigationItem taskItem = new DatasyncTaskNavigationItem(task, unitFolder);
					unitFolder.addChild(taskItem);
				}
			}
		}

		return tasksItem;
	}

	/**
	 * Creates the NavigationItem for resource types.
	 *
	 * @param resourcesTree The resource by the common name of their device type and resource type
	 *
	 * @return the corresponding NavigationItem root
	 */
	public static NavigationItem createResourceNavigation(Map<String, Map<String, Collection<DatasyncResourceValue>>> resourcesTree) {
		NavigationItem resourcesItem = null;

		// Stays null for a null or empty map. Each inner map and collection must not be null.
		if (resourcesTree != null && !resourcesTree.isEmpty()) {
			resourcesItem = new RemoteNavigationItem(
					NbBundle.getMessage(TreeUtil.class, "TreeUtil.resources.name"), null, Type.RESOURCES);
			for (String deviceType : resourcesTree.keySet()) {
				RemoteNavigationItem deviceTypeFolder = new RemoteNavigationItem(deviceType,
						resourcesItem,
						Type.RESOURCES);
				resourcesItem.addChild(deviceTypeFolder);

				Map<String, Collection<DatasyncResourceValue>> deviceTypeResources = resourcesTree.get(deviceType);
				for (String res : deviceTypeResources.keySet()) {
					//
					// set default values
					String name = res;
					String actionPath = "Actions/Remote/Server/Resources/Types";

					//
					// check if we have a resource with special requirements
					if (res.equals(StringUtils.remove("Telit Modem Firmware", " "))) {
						name = "Telit Modem Firmware";

					} else if (res.equals(StringUtils.remove("Software", " "))) {
						name = "Software";

					} else if (res.equals(StringUtils.remove("NoMo Firmware", " "))) {
						name = "NoMo Firmware";

					} else {
						//
						// default: resource items depend on the device type this resource is for
						actionPath = "Actions/Remote/Server/Resources/" + deviceType;
					}

					RemoteNavigationItem resTypeFolder = new RemoteNavigationItem(name,
							deviceTypeFolder,
							Type.RESOURCES);
					resTypeFolder.setActionPath(actionPath);
					deviceTypeFolder.addChild(resTypeFolder);

					Collection<DatasyncResourceValue> resources = deviceTypeResources.get(res);
					for (DatasyncResourceValue resource : resources) {
						DatasyncResourceNavigationItem resItem = new DatasyncResourceNavigationItem(resource);

						//
						// check if we have some items with special requirements
						if ("NoMo Firmware".equals(name)) {
							resItem.setActionPath("Actions/Remote/Server/Resources/NoMoFirmware");

						} else if (isConfigurationResourceItem(resItem)) {
							//
							// all configuration resource have the same action
							resItem.setActionPath("Actions/Remote/Server/Resources/Config");
						}
						resTypeFolder.addChild(resItem);
					}
				}
			}
		}

		return resourcesItem;
	}

	/**
	 * Creates the NavigationItem for available software.
	 *
	 * @param software The list of available software
	 *
	 * @return the corresponding NavigationItem root
	 */
	public static NavigationItem createSoftwareNavigation(Collection<DatasyncResourceValue> software) {
		NavigationItem softwareItem = null;

		// Stays null for null or empty input. Every software item shares the same child action
		// path.
		if (software != null && !software.isEmpty()) {
			String description = NbBundle.getMessage(TreeUtil.class, "TreeUtil.availableSoftware.name");
			softwareItem = new RemoteNavigationItem(description, null, Type.SOFTWARE);
			softwareItem.setActionPath("Actions/Remote/Software/Root");

			for (DatasyncResourceValue resource : software) {
				DatasyncResourceNavigationItem resItem = new DatasyncResourceNavigationItem(resource);
				resItem.setActionPath("Actions/Remote/Software/Child");
				softwareItem.addChild(resItem);
			}
		}

		return softwareItem;
	}

	/**
	 * Creates the NavigationItem for devices from a list of {@link ZeroConfUnit}.
	 *
	 * @param units The units which shall be tranformed into a NavigationItem
	 *
	 * @return the corresponding NavigationItem
	 */
	public static NavigationItem createZeroConfNavigation(List<ZeroConfUnit> units) {
		NavigationItem parent = new RemoteNavigationItem(NbBundle.getMessage(TreeUtil.class,
				"TreeUtil.notInstalledUnits.name"),
				null,
				Type.NOT_INSTALLED_DEVICES);

		Map<String, NavigationItem> deviceTypes = new HashMap<>();
		// units must not be null. Every unit is added to exactly one device type group.
		for (ZeroConfUnit unit : units) {
			String type;
			try {
				// A non-blank "deviceType" in the unit environment overrides the unit's own device
				// type. If reading it throws, the unit's own type is used.
				type = (String) unit.getEnv().get(ZeroConfUnit.DEVICE_TYPE);
				if (type == null || type.trim().length() == 0) {
					type = unit.getDeviceType().toString();
				}
			} catch (Exception ex) {
				type = unit.getDeviceType().toString();
			}

			String localizedType;
			try {
				localizedType = NbBundle.getMessage(TreeUtil.class, "notInstalledDevice.type." + type);
			} catch (MissingResourceException ex) {
				// Without a bundle entry the raw type is shown. If it came from the environment
				// and differs from the unit's device type, both are shown, e.g. "X (Y)".
				localizedType = type;
				if (!unit.getDeviceType().toString().equals(type)) {
					localizedType = unit.getDeviceType().toString() + " (" + type + ")";
				}
			}

			// Groups are keyed by the raw type, not by the localized label. The first unit of a
			// type creates its group.
			NavigationItem group = deviceTypes.get(type);
			if (group == null) {
				NavigationItem newGroup = new RemoteNavigationItem(localizedType, parent, Type.NOT_INSTALLED_DEVICES);
				parent.addChild(newGroup);
				group = newGroup;
				deviceTypes.put(type, group);
			}

			group.addChild(unit);
		}
		return parent;
	}

	/**
	 * Counts the number of units in the tree.
	 *
	 * @param item The item whose tree children should be counted; must not be {@code null}
	 * @return The number of units of the tree
	 */
	public static int countUnitsInTree(NavigationItem item) {
		return count(item, true);
	}

	/**
	 * Counts the number of groups in the tree.
	 *
	 * @param item The item whose tree children should be counted; must not be {@code null}
	 * @return The number of groups of the tree
	 */
	public static int countGroupsInTree(NavigationItem item) {
		return count(item, false);
	}

	/**
	 * Gets all leaves of the given NavigationItem
	 *
	 * @param item The item whose leaves shall be returned
	 *
	 * @return A list with all leaves from the tree
	 */
	public static List<NavigationItem> getLeaves(NavigationItem item){
		ArrayList<NavigationItem> leaves = new ArrayList<>();

		List<NavigationItem> children = item.getChildren();
		// A null or empty child list makes the item itself a leaf, so a childless root returns a
		// list with just the root.
		if(children != null && !children.isEmpty()){
			for(NavigationItem child: children){
				leaves.addAll(getLeaves(child));
			}
		} else {
			leaves.add(item);
		}

		return leaves;
	}

	private static int count(NavigationItem item, boolean countLeaves) {
		int count = 0;

		// Counts only the direct children of item, not deeper levels. A child with an empty child
		// list counts as a unit, any other as a group. item and every child must return a non-null
		// child list.
		for (NavigationItem parent : item.getChildren()) {
			List<NavigationItem> children = parent.getChildren();
			if (children.isEmpty() && countLeaves) {
				count++;
			} else if (!children.isEmpty() && !countLeaves) {
				count++;
			}
		}

		return count;
	}

	private static String createIconBase(String unit) {
		return String.format("de/seldelia/idm/remote/server/resources/units/%s", unit);
	}

	private static String buildFolderName(long unitId, String serial) {
		StringBuilder builder = new StringBuilder();
		// A unit id of 0 means there is no id, so the folder is labelled with the serial string
		// and serial number instead. Example: unit id 42 gives the id label, a space and "42".
		builder.append(unitId != 0 ? UNIT_ID_STRING : UNIT_SERIAL_STRING);
		builder.append(" ");
		builder.append(unitId != 0 ? unitId : serial);

		return builder.toString();
	}

	/**
	 * Refreshes the passed tree item
	 *
	 * @param item The item which should be refreshed
	 */
	public static void refreshTreeForServerItem(EFMServerNavigationItem item) {
		if (item != null) {
			RefreshServerTreeTask task = new RefreshServerTreeTask(item);
			// Runs the refresh on its own thread and returns at once. SwingWorker still calls
			// done() on the event dispatch thread, so done() takes the direct run.run() path.
			Thread thread = new Thread(task, "RefreshServerTreeTask");
			thread.start();
		}
	}

	/**
	 * Checks, if the specified item is an item for a configuration resource.
	 * <p>
	 * This is determined by searching the metainfos for {@code type=INFOMAN_CONFIG}.
	 * </p>
	 *
	 * @param item The item to check; might be {@code null}
	 *
	 * @return {@code true}, if the item is for a configuration, else {@code false}
	 */
	public static boolean isConfigurationResourceItem(DatasyncResourceNavigationItem item) {
		if (item != null) {
			DatasyncResourceValue value = item.getResourceInstance();
			if (value != null) {
				List<DatasyncMetainfoValue> metaInfos = value.getMetainfos();
				if (metaInfos != null) {
					for (DatasyncMetainfoValue metaInfo : metaInfos) {
						// ObjectUtils.equals tolerates null keys and values. Any single
						// "type=INFOMAN_CONFIG" entry is enough.
						if (ObjectUtils.equals("type", metaInfo.getKey())
								&& ObjectUtils.equals("INFOMAN_CONFIG", metaInfo.getValue())) {

							return true;
						}
					}
				}
			}
		}

		return false;
	}

	private static class RefreshServerTreeTask extends SwingWorker<Void, Void> {

		private static final Logger log = Logger.getLogger(RefreshServerTreeTask.class.getName());

		private final Map<Type, NavigationItem> insertMap = new EnumMap<>(Type.class);

		private Exception pendingException = null;
		private final EFMServerNavigationItem item;

		public RefreshServerTreeTask(EFMServerNavigationItem item) {
			this.item = item;
		}

		@Override
		protected Void doInBackground() {
			String title = NbBundle.getMessage(RefreshTreeAction.class, "RefreshTreeAction.progress.title");
			ProgressHandle handle = ProgressHandleFactory.createHandle(title);
			handle.start();
			handle.switchToIndeterminate();
			try {
				EFMServer server = item.getServerInstance();
				Collection<Capability> capabilities = server.getCapabilities();
				int progressCount = 0;
				Collection<? extends ServerFeatureProvider> featureProviders = Lookup.getDefault().lookupAll(ServerFeatureProvider.class);
				handle.switchToDeterminate(featureProviders.size());
				for (ServerFeatureProvider fp : featureProviders) {
					if (fp.isCapabilityFullfilled(capabilities)) {
						// A failing provider is logged and skipped, so the other features still
						// reach the tree. An exception outside this block, e.g. from
						// getCapabilities, is kept and reported in done().
						try {
							NavigationItem navItem = fp.createItemForServerTree(handle, item);
							if (navItem != null) {
								insertMap.put(fp.getRemoteNavigationItemType(), navItem);
							}
						} catch (Exception ex) {
							log.log(Level.WARNING, "Could not create items for " + fp.getRemoteNavigationItemType(), ex);
						}
					}
					// Each provider advances the progress, whether its capabilities are met or not.
					handle.progress(++progressCount);
				}

			} catch (Exception ex) {
				pendingException = ex;

			} finally {
				// Always ends the progress indicator, even when the server call fails.
				handle.finish();
			}

			return null;
		}

		@Override
		protected void done() {
			if (pendingException != null) {
				log.log(Level.SEVERE, "runs into", pendingException);
				String msg = NbBundle.getMessage(RefreshTreeAction.class, "RefreshTreeAction.error.timeout");
				DialogUtil.showErrorDialog(msg);

			} else {
				//
				// merge, add or remove the item of each feature type below the server item
				for (Type navType : insertMap.keySet()) {
					NavigationItem navItem = insertMap.get(navType);
					NavigationItem root = null;
					Iterator<NavigationItem> children = item.getChildren().iterator();
					while (root == null
							&& children.hasNext()) {
						NavigationItem child = children.next();
						if (child instanceof RemoteNavigationItem) {
							Type type = ((RemoteNavigationItem) child).getType();
							if (type != null && type.equals(navType)) {
								root = child;
							}
						}
					}

					final NavigationItem navRoot = root;
					Runnable run = new Runnable() {

						@Override
						public void run() {
							//
							// remember expanded nodes
							try {
								NavigationTopComponent nav = NavigationTopComponent.findInstance();
								Node node = nav.findNodeByNavigationItem(item);
								nav.findExpandedNodes(node);
							} catch (Exception ex) {
								Exceptions.printStackTrace(ex);
							}

							// A new item with children is merged into the existing branch of its
							// type, or added if there is none. A new item without children removes
							// the existing branch instead.
							if (navItem != null && !navItem.getChildren().isEmpty()) {
								if (navRoot != null) {
									navRoot.merge(navItem);

								} else {
									item.addChild(navItem);
								}

							} else if (navRoot != null) {
								item.removeChild(navRoot);
							}

							//
							// expand
							NavigationTopComponent nav = NavigationTopComponent.findInstance();
							Node node = nav.findNodeByNavigationItem(item);
							nav.expandOriginalNodes(node);
						}
					};

					if (SwingUtilities.isEventDispatchThread()) {
						run.run();
					} else {
						SwingUtilities.invokeLater(run);
					}
				}
			}
		}
	}

	/**
	 * Orders operators for display and for the TreeSets that hold them: null last, non-basic
	 * entries (groups) before basic ones, then by lower-cased name, personnel number and id. A
	 * TreeSet drops any bean that compares 0 to one already added, so two beans with equal name,
	 * personnel number and id appear only once.
	 */
	private static class UseUserComparator implements Comparator<UseUserTreeNodeBean> {

		@Override
		public int compare(UseUserTreeNodeBean o1, UseUserTreeNodeBean o2) {
			//
			// null is sorted last
			if (o1 == null) {
				return 1;
			}
			if (o2 == null) {
				return -1;
			}

			//
			// sort groups first
			if (o1.isBasic() != o2.isBasic()) {
				if (o1.isBasic()) {
					return 1;
				} else {
					return -1;
				}
			}

			//
			// sort by name
			int c = o1.getName().toLowerCase().compareTo(o2.getName().toLowerCase());
			if (c == 0) {

				//
				// sort by personnel no
				String persNo1 = o1.getPersonnelNo();
				String persNo2 = o2.getPersonnelNo();

				// two without personnel no are sorted by key
				if (persNo1 == null && persNo2 == null) {
					return ((Long) o1.getId()).compareTo(o2.getId());
				}
				if (persNo1 == null) {
					return 1;
				}

				if (persNo2 == null) {
					return -1;
				}

				c = persNo1.toLowerCase().compareTo(persNo2.toLowerCase());
				if (c == 0) {

					//
					// sort by key
					c = ((Long) o1.getId()).compareTo(o2.getId());
				}
			}

			return c;
		}
	}
}

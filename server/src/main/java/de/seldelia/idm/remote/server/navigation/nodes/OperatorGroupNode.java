/*
 * Shows a group of operators as a navigation tree node with read-only name, description and
 * operator-count properties, and accepts operator nodes that are dropped or pasted onto it.
 * getDropType checks the dragged node and builds a PasteType. Its paste either inserts the
 * operator straight away or, when the operator already sits in a group, pops up a menu whose
 * entries call moveUseUserIntoGroup to move or copy it. Both paths use the adapter of the server
 * item found above this group, then refresh that server's tree.
 */
package de.seldelia.idm.remote.server.navigation.nodes;

import de.seldelia.idm.core.gui.navigation.NavigationTopComponent;
import de.seldelia.idm.core.gui.navigation.api.NavigationItem;
import de.seldelia.idm.core.gui.navigation.api.impl.NavigationItemNode;
import de.seldelia.idm.core.gui.util.DialogUtil;
import de.seldelia.idm.remote.server.api.EFMServer;
import de.seldelia.idm.remote.server.navigation.EFMServerNavigationItem;
import de.seldelia.idm.remote.server.navigation.OperatorGroupNavigationItem;
import de.seldelia.idm.remote.server.navigation.OperatorNavigationItem;
import de.seldelia.idm.remote.server.util.TreeUtil;
import de.seldelia.util.useuser.UseUserTreeNodeBean;

import java.awt.Component;
import java.awt.Point;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import org.apache.commons.lang3.ObjectUtils;
import org.openide.nodes.Children;
import org.openide.nodes.Node;
import org.openide.nodes.NodeTransfer;
import org.openide.nodes.PropertySupport;
import org.openide.nodes.Sheet;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;
import org.openide.util.datatransfer.PasteType;
import org.openide.windows.WindowManager;

public class OperatorGroupNode extends NavigationItemNode {

	/**
	 * Used only when moveUseUserIntoGroup fails.
	 */
	private static final Logger log = Logger.getLogger(OperatorGroupNode.class.getName());

	public OperatorGroupNode(OperatorGroupNavigationItem item) {
		this(item, null);
	}

	/**
	 * A null actionPath leaves the action path as the superclass sets it.
	 */
	public OperatorGroupNode(OperatorGroupNavigationItem item, String actionPath) {

		super(item);

		if (actionPath != null) {
			setActionPath(actionPath);
		}

	}

	/* (non-Javadoc)
	 * @see org.openide.nodes.Node#getHelpCtx()
	 */
	@Override
	public HelpCtx getHelpCtx() {
		return new HelpCtx("de.seldelia.idm.remote.server");
	}

	/* (non-Javadoc)
	 * @see org.openide.nodes.Node#createPasteTypes(java.awt.datatransfer.Transferable, java.util.List)
	 */
	@Override
	protected void createPasteTypes(Transferable t, List<PasteType> s) {

		// The superclass paste types come first. The operator insert is added after them, and only
		// when getDropType accepts the transferable.
		super.createPasteTypes(t, s);

		//Insert
		PasteType paste = getDropType(t, DnDConstants.ACTION_MOVE, -1);
		// The action passed above sets the ACTION_MOVE bit, so a clipboard paste takes the same
		// path as a move drop. getDropType never reads the -1 index.
		if (null != paste) {
			s.add(paste);
		}

	}

	/* (non-Javadoc)
	 * @see org.openide.nodes.Node#getCookie(java.lang.Class)
	 */
	@Override
	public Cookie getCookie(Class clazz) {

		// A caller asking for a cookie type that this node's Children object implements gets the
		// children themselves. Any other class goes to the superclass.
		Children children = getChildren();

		if (clazz.isInstance(children)) {
			return (Cookie) children;
		}

		return super.getCookie(clazz);
	}

	/* (non-Javadoc)
	 * @see org.openide.nodes.Node#getDropType(java.awt.datatransfer.Transferable, int, int)
	 */
	public PasteType getDropType(Transferable t, final int action, int index) {

		// Yields null, meaning no drop, unless all of these hold: the transfer carries a node,
		// that node's lookup holds an OperatorNavigationItem, it is not already a direct child of
		// this node, this group and the operator resolve to the same non-null server item, and the
		// operator's id is not among this group bean's direct children.
		final Node dropNode = NodeTransfer.node(t, 7);

		if (null != dropNode) {

			OperatorNavigationItem useUserItem = dropNode.getLookup().lookup(OperatorNavigationItem.class);
			if (!this.equals(dropNode.getParentNode()) && useUserItem != null) {

				// Kept in finals so the PasteType and menu listeners can make the change later,
				// after this method has returned.
				final long useUserId = useUserItem.getData().getId();
				final UseUserTreeNodeBean useGroup = ((OperatorGroupNavigationItem) navigationItem).getData();
				final EFMServerNavigationItem serverItem = getServerNavigationItem(navigationItem);

				// ObjectUtils.equals is null-safe. The explicit null check still rejects a group
				// outside any server even when the operator has no server either.
				if (serverItem != null &&
						ObjectUtils.equals(serverItem, getServerNavigationItem(useUserItem)) && !isChild(useUserId, useGroup)) {

					final EFMServer server = serverItem.getServerInstance();

					return new PasteType() {
						@Override
						public Transferable paste() throws IOException {

							// Without the move bit, paste changes nothing and just hands back the
							// transferable.
							if ((action & DnDConstants.ACTION_MOVE) != 0) {

								long tmpCurrentGroupId = -1L;
								// The operator's current group is its parent navigation item. -1
								// stands for a parent that is missing or is no group.
								NavigationItem remItem = useUserItem.getParent();

								if (remItem != null && remItem instanceof OperatorGroupNavigationItem) {
									tmpCurrentGroupId = ((OperatorGroupNavigationItem) remItem).getData().getId();
								}

								// Copied to a final local so the listeners below can capture it.
								final long currentGroupId = tmpCurrentGroupId;

								if (currentGroupId == -1L) {
									//Not in a group yet => only insert
									moveUseUserIntoGroup(server, serverItem, useUserId, -1L);
								} else {
									// Move inserts into this group and drops the old membership.
									// Copy passes -1, so only the insert runs and the operator
									// ends up in both groups. Neither entry runs until the user
									// picks it, so paste returns before any server call.
									JPopupMenu menu = new JPopupMenu();

									JMenuItem move = new JMenuItem(
											NbBundle.getMessage(OperatorGroupNode.class, "OperatorGroupNode.attribute.move")
											);
									move.addActionListener(new ActionListener() {
										@Override
										public void actionPerformed(ActionEvent e) {
											moveUseUserIntoGroup(server, serverItem, useUserId, currentGroupId);
										}
									});

									JMenuItem copy = new JMenuItem(
											NbBundle.getMessage(OperatorGroupNode.class, "OperatorGroupNode.attribute.copy")
											);
									copy.addActionListener(new ActionListener() {
										@Override
										public void actionPerformed(ActionEvent e) {
											moveUseUserIntoGroup(server, serverItem, useUserId, -1L);
										}
									});

									menu.add(move);
									menu.add(copy);

									//Show the menu at the mouse, falling back to the main window
									Component comp = NavigationTopComponent.getDefault();
									Point mp = comp.getMousePosition();
									if (mp == null) {
										comp = WindowManager.getDefault().getMainWindow();
										mp = comp.getMousePosition();
									}
									// Outside the main window too, e.g. on a keyboard paste: its top left corner.
									if (mp == null) {
										mp = new Point();
									}
									menu.show(comp, mp.x, mp.y);
								}

							}

							// The original transferable is returned in every branch.
							return t;
						}
					};
				}
			}
		}

		return null;
	}

	/**
	 * Inserts the operator into this group, then removes it from currentGroupId unless it is -1,
	 * and refreshes the server's tree. A failed insert leaves the operator in its old group. Any
	 * exception, even one after a successful insert, is logged and shown, and the tree is
	 * refreshed to what the server holds.
	 */
	private void moveUseUserIntoGroup(EFMServer server, EFMServerNavigationItem serverItem, long useUserId, long currentGroupId) {
		try {
			server.getRemoteOperatorAdapter().insertOperatorIntoGroup(useUserId, ((OperatorGroupNavigationItem) navigationItem).getData().getId());
			if (currentGroupId != -1L) {
				server.getRemoteOperatorAdapter().removeOperatorFromGroup(useUserId, currentGroupId);
			}
			TreeUtil.refreshTreeForServerItem(serverItem);
		} catch (Exception ex) {
			log.log(Level.WARNING, "Moving useUser into other group runs into", ex);
			DialogUtil.showErrorDialog(NbBundle.getMessage(OperatorGroupNode.class, "OperatorGroupNode.move.failed.msg"));
			TreeUtil.refreshTreeForServerItem(serverItem);
		}
	}

	/**
	 * Checks the group bean's direct children by id only. A null or empty list gives false, and
	 * nested members are not searched.
	 */
	private boolean isChild(long useUserId, UseUserTreeNodeBean useGroup) {

		List<UseUserTreeNodeBean> children = useGroup.getChildren();
		if (children != null && !children.isEmpty()) {
			for (UseUserTreeNodeBean c : children) {
				if (useUserId == c.getId()) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Walks up the parents of the item to its server item.
	 */
	private EFMServerNavigationItem getServerNavigationItem(NavigationItem item) {

		// Returns the item itself when it already is a server item, and null when no ancestor is
		// one.
		EFMServerNavigationItem serverItem = null;
		while (item != null && !(item instanceof EFMServerNavigationItem)) {
			item = item.getParent();
		}

		if (item != null && item instanceof EFMServerNavigationItem) {
			serverItem = (EFMServerNavigationItem) item;
		}

		return serverItem;
	}

	/* (non-Javadoc)
	 * @see org.openide.nodes.Node#createSheet()
	 */
	@Override
	protected Sheet createSheet() {

		Sheet sheet = super.createSheet();

		Sheet.Set groupSet = Sheet.createPropertiesSet();
		groupSet.setName("operatorGroup");
		groupSet.setDisplayName(
				NbBundle.getMessage(OperatorGroupNode.class, "OperatorGroupNode.set.operatorGroup"));

		// Values are read from the bean when the sheet is built. Each ReadOnlyImpl keeps its own
		// copy, so later changes to the group bean don't show in these properties until the sheet
		// is built again.
		OperatorGroupNavigationItem item = getLookup().lookup(OperatorGroupNavigationItem.class);
		UseUserTreeNodeBean useGroup = item.getData();

		String nameDisplayName = NbBundle.getMessage(OperatorGroupNode.class, "OperatorGroupNode.attribute.name");
		PropertySupport.ReadOnly<String> nameProperty = new OperatorGroupNode.ReadOnlyImpl<String>("name", nameDisplayName, useGroup.getName(), String.class);
		groupSet.put(nameProperty);

		String descDisplayName = NbBundle.getMessage(OperatorGroupNode.class, "OperatorGroupNode.attribute.desc");
		PropertySupport.ReadOnly<String> descProperty = new OperatorGroupNode.ReadOnlyImpl<String>("desc", descDisplayName, useGroup.getDesc(), String.class);
		groupSet.put(descProperty);

		// The operators count is whatever TreeUtil.countUnitsInTree returns for this group's
		// navigation item, not the size of the bean's child list.
		int unitCount = TreeUtil.countUnitsInTree(item);
		String operatorsDisplayName = NbBundle.getMessage(OperatorGroupNode.class, "OperatorGroupNode.attribute.operators");
		PropertySupport.ReadOnly<Integer> operatorsProperty = new OperatorGroupNode.ReadOnlyImpl<Integer>("operators", operatorsDisplayName, unitCount, Integer.class);
		groupSet.put(operatorsProperty);

		sheet.put(groupSet);

		return sheet;
	}

	/**
	 * A read-only property that returns the value fixed at construction and has an empty short
	 * description.
	 */
	private class ReadOnlyImpl<T> extends PropertySupport.ReadOnly<T> {

		private final T value;

		public ReadOnlyImpl(String name, String displayName, T value, Class<T> type) {
			super(name, type, displayName, "");
			this.value = value;
		}

		@Override
		public T getValue() throws IllegalAccessException, InvocationTargetException {
			return value;
		}
	}

}

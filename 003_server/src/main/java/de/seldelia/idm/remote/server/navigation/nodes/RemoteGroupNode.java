package de.seldelia.idm.remote.server.navigation.nodes;

import de.seldelia.idm.core.gui.navigation.api.NavigationItem;
import de.seldelia.idm.core.gui.navigation.api.RemoteNavigationItem;
import de.seldelia.idm.core.gui.navigation.api.impl.NavigationItemNode;
import de.seldelia.idm.remote.server.util.TreeUtil;

import java.lang.reflect.InvocationTargetException;

import org.openide.nodes.PropertySupport;
import org.openide.nodes.Sheet;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;

/**
 * Navigation node for a group of remote items. Its sheet shows two counts taken from TreeUtil.
 */
public class RemoteGroupNode extends NavigationItemNode {

	public RemoteGroupNode(RemoteNavigationItem item) {
		this(item, null);
	}

	public RemoteGroupNode(RemoteNavigationItem item, String actionPath) {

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
	 * @see org.openide.nodes.Node#createSheet()
	 */
	@Override
	protected Sheet createSheet() {

		Sheet sheet = super.createSheet();

		Sheet.Set unitSet = Sheet.createPropertiesSet();
		unitSet.setName("group");
		unitSet.setDisplayName(
				NbBundle.getMessage(RemoteGroupNode.class, "RemoteGroupNode.set.group"));

		// The lookup uses the NavigationItem interface, so any item type found in the lookup is
		// accepted.
		NavigationItem item = (NavigationItem) getLookup().lookup(NavigationItem.class);

		// Both counts are taken once, when the sheet is built, and do not follow later changes to
		// the tree.
		int unitCount = TreeUtil.countUnitsInTree(item);
		String unitsDisplayName = NbBundle.getMessage(RemoteGroupNode.class, "RemoteGroupNode.attribute.units");
		PropertySupport.ReadOnly<Integer> unitsProperty = new RemoteGroupNode.ReadOnlyImpl("units", unitsDisplayName, unitCount);
		unitSet.put(unitsProperty);

		int groupCount = TreeUtil.countGroupsInTree(item);
		String groupsDisplayName = NbBundle.getMessage(RemoteGroupNode.class, "RemoteGroupNode.attribute.groups");
		PropertySupport.ReadOnly<Integer> groupsProperty = new RemoteGroupNode.ReadOnlyImpl("groups", groupsDisplayName, groupCount);
		unitSet.put(groupsProperty);

		sheet.put(unitSet);

		return sheet;
	}

	/**
	 * Integer-only variant. The stored int is boxed on each getValue call.
	 */
	private class ReadOnlyImpl extends PropertySupport.ReadOnly<Integer> {

		private int value;

		public ReadOnlyImpl(String name, String displayName, int value) {
			super(name, Integer.class, displayName, "");
			this.value = value;
		}

		@Override
		public Integer getValue() throws IllegalAccessException, InvocationTargetException {
			return value;
		}
	}

}

/*
 * Shows one operator as a navigation tree node whose property sheet lists the operator's name,
 * description, personnel number, key id and mechanic flag, all read-only. The node can be cut, so
 * it can go to the clipboard and be taken up by the operator group node's paste and drop handling.
 * The values are read from the operator bean once, when the sheet is built.
 */
package de.seldelia.idm.remote.server.navigation.nodes;

import de.seldelia.idm.core.gui.navigation.api.impl.NavigationItemNode;
import de.seldelia.idm.remote.server.navigation.OperatorNavigationItem;
import de.seldelia.util.useuser.UseUserTreeNodeBean;

import java.lang.reflect.InvocationTargetException;

import org.openide.nodes.PropertySupport;
import org.openide.nodes.Sheet;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;

public class OperatorNode extends NavigationItemNode {

	public OperatorNode(OperatorNavigationItem item) {
		this(item, null);
	}

	/**
	 * A null actionPath leaves the action path as the superclass sets it.
	 */
	public OperatorNode(OperatorNavigationItem item, String actionPath) {

		super(item);

		if (actionPath != null) {
			setActionPath(actionPath);
		}

	}

	/* (non-Javadoc)
	 * @see org.openide.nodes.Node#canCut()
	 */
	@Override
	public boolean canCut() {
		// Allowing cut lets the operator be placed on the clipboard, from which a group node's
		// paste can move or copy it.
		return true;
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

		Sheet.Set operatorSet = Sheet.createPropertiesSet();
		operatorSet.setName("operator");
		operatorSet.setDisplayName(
				NbBundle.getMessage(OperatorNode.class, "OperatorNode.set.operator"));

		// Each property keeps the bean value it receives here, so later changes to the operator
		// bean don't show until the sheet is built again.
		OperatorNavigationItem item = getLookup().lookup(OperatorNavigationItem.class);
		UseUserTreeNodeBean useUser = item.getData();

		String nameDisplayName = NbBundle.getMessage(OperatorNode.class, "OperatorNode.attribute.name");
		PropertySupport.ReadOnly<String> nameProperty = new OperatorNode.ReadOnlyImpl<String>("name", nameDisplayName, useUser.getName(), String.class);
		operatorSet.put(nameProperty);

		String descDisplayName = NbBundle.getMessage(OperatorNode.class, "OperatorNode.attribute.desc");
		PropertySupport.ReadOnly<String> descProperty = new OperatorNode.ReadOnlyImpl<String>("desc", descDisplayName, useUser.getDesc(), String.class);
		operatorSet.put(descProperty);

		String personnelNoDisplayName = NbBundle.getMessage(OperatorNode.class, "OperatorNode.attribute.personnelNo");
		PropertySupport.ReadOnly<String> personnelNoProperty = new OperatorNode.ReadOnlyImpl<String>("personnelNo", personnelNoDisplayName, useUser.getPersonnelNo(), String.class);
		operatorSet.put(personnelNoProperty);

		String keyIdDisplayName = NbBundle.getMessage(OperatorNode.class, "OperatorNode.attribute.keyId");
		PropertySupport.ReadOnly<String> keyIdProperty = new OperatorNode.ReadOnlyImpl<String>("keyId", keyIdDisplayName, useUser.getKeyId(), String.class);
		operatorSet.put(keyIdProperty);

		String mechanicDisplayName = NbBundle.getMessage(OperatorNode.class, "OperatorNode.attribute.mechanic");
		// The isMechanic result is boxed into a Boolean to fit the generic property.
		PropertySupport.ReadOnly<Boolean> mechanicProperty = new OperatorNode.ReadOnlyImpl<Boolean>("mechanic", mechanicDisplayName, useUser.isMechanic(), Boolean.class);
		operatorSet.put(mechanicProperty);

		sheet.put(operatorSet);

		return sheet;
	}

	/**
	 * A read-only property that returns the value given at construction and has an empty short
	 * description. Nothing shown here reassigns the value.
	 */
	private class ReadOnlyImpl<T> extends PropertySupport.ReadOnly<T> {

		private T value;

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

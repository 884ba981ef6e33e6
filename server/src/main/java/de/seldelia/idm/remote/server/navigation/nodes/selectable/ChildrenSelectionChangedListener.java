/*
 * Keeps the tri-state selection of ancestor nodes consistent after a node's selection changes. On
 * a selection-changed event, it walks up from the node's parent to the root. For each ancestor it
 * recomputes the state from all descendants: TRUE means all selected, FALSE means none selected,
 * and null means mixed. An ancestor is updated only when its stored state differs.
 */
package de.seldelia.idm.remote.server.navigation.nodes.selectable;

import de.seldelia.idm.remote.server.navigation.nodes.AggregateFilterNode;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.apache.commons.lang3.ObjectUtils;
import org.openide.nodes.Children;
import org.openide.nodes.Node;

public class ChildrenSelectionChangedListener implements PropertyChangeListener {

	private Node node;

	public ChildrenSelectionChangedListener(Node node) {
		this.node = node;
	}
	
	@Override
	public void propertyChange(PropertyChangeEvent evt) {

        if (SelectableNode.PROP_SELECTION_CHANGED.equals(evt.getPropertyName())) {

        	// Start at the parent, because the event's node already holds its new state.
        	Node groupNode = this.node.getParentNode();

        	while (groupNode != null) {
        		
        		Boolean selected = checkChildrenSelectionOfNode(groupNode);
        		
        		if (ObjectUtils.notEqual(selected,  groupNode.getLookup().lookup(SelectableNode.class).isSelected())) {
        			
        			// The state is set without notification, and filter wrappers are refreshed
        			// explicitly so their display follows.
        			groupNode.getLookup().lookup(SelectableNode.class).setSelectedWithoutNotify(selected);
        			
        			if (groupNode instanceof AggregateFilterNode) {
        				
        				((AggregateFilterNode)groupNode).fireNodeChanged();
        				
        			}
        			
        		}
        		
        		groupNode = groupNode.getParentNode();
        	}
        }   
	}
	
	
	private Boolean checkChildrenSelectionOfNode(Node groupNode) {

		// Children are read from the original node behind a filter wrapper, not from the wrapper.
		if (groupNode instanceof AggregateFilterNode) {
			groupNode = ((AggregateFilterNode)groupNode).getOriginal();
		}

		boolean someSelected = false;
		boolean someDeselected = false;
		
		Children children = groupNode.getChildren();
		
		for (int i = 0; i < children.getNodesCount(); i++) {
			
			Node child = children.getNodeAt(i);
			
			if (child instanceof AggregateFilterNode) {
				child = ((AggregateFilterNode)child).getOriginal();
			}

			SelectableNode checkNode = child.getLookup().lookup(SelectableNode.class);
			if (checkNode != null) {				
				if (Boolean.TRUE.equals(checkNode.isSelected())) {
					someSelected = true;
				} else if (Boolean.FALSE.equals(checkNode.isSelected())) {
					someDeselected = true;
				} else {
					// mixed state
					someSelected = true;
					someDeselected = true;
					break;
				}
			}
			
			if (!child.isLeaf()) {
				
				// Descendants count too, and a mixed subtree makes the whole result mixed at once.
				Boolean childSelection = checkChildrenSelectionOfNode(child);
				
				if (childSelection == null) {
					return childSelection;
				}
					
				if (Boolean.TRUE.equals(childSelection)) {
					someSelected = true;
				} else if (Boolean.FALSE.equals(childSelection)) {
					someDeselected = true;
				}
				
			}
				
		}
		
		Boolean selected = null;
		
		// Examples: children TRUE and FALSE give null, and no selectable children give FALSE.
		if (!someSelected) {
			selected = Boolean.FALSE;
		} else if (!someDeselected) {
			selected = Boolean.TRUE;
		} else {
			selected = null;  // mixed state
		}
		
		return selected;
	}
}

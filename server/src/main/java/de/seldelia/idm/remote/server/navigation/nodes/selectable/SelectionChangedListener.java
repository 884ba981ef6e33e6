package de.seldelia.idm.remote.server.navigation.nodes.selectable;

import de.seldelia.idm.core.gui.navigation.filter.NavigationFilter;
import de.seldelia.idm.remote.server.navigation.nodes.AggregateFilterNode;
import de.seldelia.idm.remote.server.navigation.nodes.ChangeableNode;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.apache.commons.lang3.ObjectUtils;
import org.openide.nodes.Children;
import org.openide.nodes.Node;

/**
 * A property change listener, which checks the selection state of nodes
 *
 * Listener that checks if selection for given group or one of its children changes and propagates
 * the change to parent or child nodes respectively, if needed. <p>
 * If the selected state of the group changes, its children are changed accordingly, and the group
 * and its parents check if they are only partially selected (some of their children are selected,
 * some not) or not. <p>
 * Only one listener is used for each group.
 */
public class SelectionChangedListener implements PropertyChangeListener {

    /** Group node. */
    private Node groupNode;
    /** Original node without any filter node around. */
    private Node originalGroupNode = null;
    

    /**
     * Constructor.
     * 
     * @param groupNode group node
     */
    public SelectionChangedListener(Node groupNode) {
        // Keep group node
        this.groupNode = groupNode;
        // Start from the given node and strip every AggregateFilterNode layer, however deeply
        // nested. The stored selection lives on the bare node, so it is written to and read from
        // there, while events and tree navigation use the wrapped groupNode.
        this.originalGroupNode = this.groupNode;
        // Get original node by removing all filter nodes around
        while (this.originalGroupNode instanceof AggregateFilterNode) {
            this.originalGroupNode = ((AggregateFilterNode)this.originalGroupNode).getOriginal();
        }
    }

    /**
     * Check selection of children to find out if the subject node is completely selected,
     * partially selected or completely deselected.
     * 
     * @param groupNode group node
     * @param includingInvisible also check children hidden by filter nodes
     * @return combined selection state of the children (null if partially selected)
     */
    private Boolean checkChildrenSelectionOfNode(Node groupNode, boolean includingInvisible) {
        // When including invisible children, check the subject node without any filter nodes
        if (includingInvisible && groupNode instanceof AggregateFilterNode) {
            // Only one filter layer of the subject node is removed here. Child nodes below are
            // unwrapped in a loop.
            groupNode = ((AggregateFilterNode)groupNode).getOriginal();
        }
        boolean someSelected = false;
        boolean someDeselected = false;
        // Get all children
        Children children = groupNode.getChildren();        
        for (int i = 0; i < children.getNodesCount(); i++) {
            // Get child node
            Node child = children.getNodeAt(i);
            // When including invisible children, check child node without any filter nodes
            while (includingInvisible && child instanceof AggregateFilterNode) {
                child = ((AggregateFilterNode)child).getOriginal();
            }
            // Check child (if selectable)
            SelectableNode checkNode = child.getLookup().lookup(SelectableNode.class);
            // Nodes without a SelectableNode add nothing to the flags, but their children are
            // still examined below.
            if (checkNode != null) {
                // Get state (may be null)
                if (Boolean.TRUE.equals(checkNode.isSelected())) {
                    // Remember that some are selected
                    someSelected = true;
                } else if (Boolean.FALSE.equals(checkNode.isSelected())) {
                    // Remember that some are deselected
                    someDeselected = true;
                } else {
                    // If some partial selected, set sum to partially selected
                    someSelected = true;
                    // A partially selected child makes the whole sum partial. Breaking here also
                    // skips recursing into this child, which could not change the result.
                    someDeselected = true;
                    // Stop here, since we've have now a sum value for the current group
                    break;
                }
            }
            // Check children of current children (if nonleaf)
            if (!child.isLeaf()) {
                // Check selection of children of children (may be null if someSelected == someDeselected == true)
                Boolean childSelection = checkChildrenSelectionOfNode(child, includingInvisible);
                // If children of this child are partially selected, stop here and return this value (regardless other selection states)
                if (childSelection == null) {
                    // A partially selected subtree decides the result at once. Remaining siblings
                    // are not examined.
                    return childSelection;
                }
                // Remember that some are selected
                if (Boolean.TRUE.equals(childSelection)) {
                    someSelected = true;
                    // Remember that some are deselected
                } else if (Boolean.FALSE.equals(childSelection)) {
                    someDeselected = true;
                }
            }
        }
        // Compute sum
        Boolean selected = null;
        // The flags combine as follows. If no child counted as selected, the sum is FALSE; this
        // also covers a group with no selectable children at all. If some are selected and none
        // deselected, the sum is TRUE. If both flags are set, the sum is null, meaning partially
        // selected.
        if (!someSelected) {
            selected = Boolean.FALSE;
        } else if (!someDeselected) {
            selected = Boolean.TRUE;            
        }
        // Return state for subject node
        return selected;
    }

    /** 
     * Notify child node of changes and propagate changes to children and parents.
     * 
     * @param evt event
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Only this property name is handled; every other property change is ignored.
        if ("SelectableNode.selectionChanged".equals(evt.getPropertyName())) {
            // Get old selected state of node without any parent filters
            Boolean wasSelected = null;
            Object oldValue = evt.getOldValue();
            if (oldValue != null) {
                // The value is read via toString, so a Boolean and the strings "true"/"false" both
                // work. Any other text parses as false, and a null value stays null (partial).
                wasSelected = Boolean.parseBoolean(oldValue.toString());
            }
            // Get new selected state of node without any parent filters
            Boolean isSelected = null;
            Object newValue = evt.getNewValue();
            if (newValue != null) {
                isSelected = Boolean.parseBoolean(newValue.toString());
            }
            // If old state and new state differ, fire a selectionChanged event (if group node is changeable)
            if (ObjectUtils.notEqual(wasSelected, isSelected)) {
                if (groupNode instanceof ChangeableNode) {
                    ((ChangeableNode)groupNode).fireSelectionChanged();
                }
            }
            // Check children (if non-leaf)
            if (!groupNode.isLeaf()) {
                // Lookup selected state of the visible children
                // and also of the children, which maybe are invisible due a filter
                Boolean selectedExcludingInvisible = checkChildrenSelectionOfNode(groupNode, false);
                // The visible-only and full child states are compared. If they differ, children
                // hidden by the current filter disagree with the visible ones.
                Boolean selectedIncludingInvisible = checkChildrenSelectionOfNode(groupNode, true);
                // If state including and excluding invisible differs, change state for all children = "pass down"
                if (ObjectUtils.notEqual(selectedExcludingInvisible, selectedIncludingInvisible)) {
                    // Toggle state in this case
                    isSelected = (selectedExcludingInvisible == null ? Boolean.TRUE : !selectedExcludingInvisible);
                    wasSelected = !isSelected;
                }
            }
            // Propagate changes down to all child nodes, if the selected state changes
            if (isSelected != null && !isSelected.equals(wasSelected)) {
                setChildrenOfNodeSelected(groupNode, isSelected);
            }         

            // Update the (final) selection state of all parents of the current node
            // (if changed from partially selected to deselected / selected or vice versa)
            Node parentNode = groupNode.getParentNode();
            // Every ancestor up to the root recomputes its state from all children, hidden ones
            // included. Its bare node is only updated when the stored value differs.
            while (parentNode != null) {
                // Get original node without any filter nodes around, to check selection state
                Node originalParentNode = parentNode;
                while (originalParentNode instanceof AggregateFilterNode) {
                    originalParentNode = ((AggregateFilterNode)originalParentNode).getOriginal();
                }
                // Check and set parent node, if its selection state changes
                Boolean selected = checkChildrenSelectionOfNode(parentNode, true);
                if (ObjectUtils.notEqual(selected, originalParentNode.getLookup().lookup(SelectableNode.class).isSelected())) {
                    // Lookup original node without any filter again to be sure to get the right node (or better its SelectableNode part :()
                    originalParentNode.getLookup().lookup(SelectableNode.class).setSelectedWithoutNotify(selected);
                    // Parent node need not be changeable, so check the type before calling fireNodeChanged
                    if (parentNode instanceof ChangeableNode) {
                        ((ChangeableNode)parentNode).fireNodeChanged();
                    }
                }
                parentNode = parentNode.getParentNode();
            }
            // Update the selection state of the group node itself (without filters)
            if (!groupNode.isLeaf()) {
                
                // Check and set group node, if its selection state changes
                Boolean selected = checkChildrenSelectionOfNode(groupNode, true);
                // The group's own stored state is recomputed from all children, so a push-down
                // above ends as TRUE or FALSE here.
                if (ObjectUtils.notEqual(selected, originalGroupNode.getLookup().lookup(SelectableNode.class).isSelected())) {
                    // Lookup original node without any filter again to be sure to get the right node (or better its SelectableNode part :()
                    originalGroupNode.getLookup().lookup(SelectableNode.class).setSelectedWithoutNotify(selected);
                    // Group node need not be changeable, so check the type before calling fireNodeChanged
                    if (groupNode instanceof ChangeableNode) {
                        ((ChangeableNode)groupNode).fireNodeChanged();
                    }
                }
            }
        }
    }

    /** 
     * Set all children up to the leaf nodes selected / deselected.
     * 
     * @param groupNode group node
     * @param selected selection state to set
     */
    private void setChildrenOfNodeSelected(Node groupNode, Boolean selected) {
        Children children = groupNode.getChildren();
        for (int i = 0; i < children.getNodesCount(true); i++) {
            // Set current selected
            Node childNode = children.getNodeAt(i);
            // Lookup child node without filter
            Node originalChildNode = childNode;
            while (originalChildNode instanceof AggregateFilterNode) {
                originalChildNode = ((AggregateFilterNode)originalChildNode).getOriginal();
            }
            // Lookup parent filter, if one exists
            NavigationFilter filter = null;
            // The filter belongs to the parent filter node. A child that matches neither by
            // display name nor by isViable is skipped together with its whole subtree, so it keeps
            // its stored state.
            if (groupNode instanceof AggregateFilterNode) {
                filter = ((AggregateFilterNode)groupNode).getNavigationFilter();
            }
            // If no filter exists OR child matches filter, process it
            if (filter == null || (filter != null && (filter.filter(childNode.getDisplayName()) || filter.isViable(childNode)))) {
                // Set selected state "without notify", since listeners are not needed for the correct tree state
                SelectableNode checkNode = originalChildNode.getLookup().lookup(SelectableNode.class);
                if (checkNode != null) {
                    // The state is written on the unwrapped node, while the filter test and the
                    // recursion use the wrapped childNode. This way the nested filter nodes apply
                    // at every level.
                    checkNode.setSelectedWithoutNotify(selected);
                    // The child's node fires the change, so the view redraws its check box.
                    if (childNode instanceof ChangeableNode) {
                        ((ChangeableNode)childNode).fireNodeChanged();
                    }
                }
                // Set children of current child
                if (!childNode.isLeaf()) {
                    setChildrenOfNodeSelected(childNode, selected);
                }
            }
        }
    }
    
}

package de.seldelia.idm.remote.server.navigation.nodes.selectable;

import de.seldelia.idm.core.gui.navigation.filter.NavigationFilter;
import de.seldelia.idm.remote.server.navigation.nodes.AggregateFilterNode;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.apache.commons.lang3.ObjectUtils;
import org.openide.nodes.Children;
import org.openide.nodes.Node;

/**
 * A property change listener, which checks the selection state of nodes
 */
public class SelectionChangedListener implements PropertyChangeListener {

    /**
     * Innermost unwrapped node of the group, the one that holds the group's own selection state.
     */
    private Node originalGroupNode = null;
    private AggregateFilterNode groupNode;

    public SelectionChangedListener(AggregateFilterNode groupNode) {
        this.groupNode = groupNode;
        originalGroupNode = groupNode;
        // Unwraps nested filter wrappers until a plain node is reached.
        while (originalGroupNode instanceof AggregateFilterNode) {
            originalGroupNode = ((AggregateFilterNode) originalGroupNode).getOriginal();
        }
    }

    /**
     * Checks the children selection of the given group node
     *
     * @param groupNode         The group node
     * @param includingInvisible Should we check the complete original tree or only the visible nodes
     * @return <code>true</code> if all children are selected, <code>false</code>
     *         if all chequable children are not selected and <code>null</code>
     *         if selection is undetermined
     */
    private Boolean checkChildrenSelectionOfNode(Node groupNode, boolean includingInvisible) {
        // With includingInvisible, children are counted on the unfiltered original, so children
        // hidden by the filter count too.
        if (includingInvisible && groupNode instanceof AggregateFilterNode) {
            groupNode = ((AggregateFilterNode) groupNode).getOriginal();
        }

        boolean someSelected = false;
        boolean someDeselected = false;

        Children children = groupNode.getChildren();
        for (int i = 0; i < children.getNodesCount(); i++) {
            Node child = children.getNodeAt(i);
            // Each child is fully unwrapped so its selection is read from the original node.
            while (includingInvisible && child instanceof AggregateFilterNode) {
                child = ((AggregateFilterNode) child).getOriginal();
            }
            SelectableNode checkNode = (SelectableNode) child.getLookup().lookup(SelectableNode.class);
            if (checkNode != null) {
                if (Boolean.TRUE.equals(checkNode.isSelected())) {
                    someSelected = true;
                } else if (Boolean.FALSE.equals(checkNode.isSelected())) {
                    someDeselected = true;
                } else {
                    someSelected = true;
                    someDeselected = true;
                    break;
                }
            }
            if (!child.isLeaf()) {
                Boolean childSelection = checkChildrenSelectionOfNode(child, includingInvisible);
                // An undetermined subtree at any depth makes this node undetermined too.
                if (childSelection == null) {
                    return childSelection;
                } else if (Boolean.TRUE.equals(childSelection)) {
                    someSelected = true;
                } else if (Boolean.FALSE.equals(childSelection)) {
                    someDeselected = true;
                }
            }
        }

        // Result: no selected child gives false (also for no children or no selectable ones),
        // selected with none deselected gives true, both gives null. Example: children true, false
        // gives null.
        Boolean selected = null;
        if (!someSelected) {
            selected = false;
        } else if (!someDeselected) {
            selected = true;
        }
        return selected;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        if ("SelectableNode.selectionChanged".equals(evt.getPropertyName())) {
            Boolean wasSelected = null;
            Object oldValue = evt.getOldValue();
            if (oldValue != null) {
                // Any value whose text is not "true", ignoring case, becomes false; only a null
                // value stays null.
                wasSelected = Boolean.parseBoolean(oldValue.toString());
            }
            Boolean isSelected = null;
            Object newValue = evt.getNewValue();
            if (newValue != null) {
                isSelected = Boolean.parseBoolean(newValue.toString());
            }

            // check if we select leaves or some compound node in the component tree
            if (!groupNode.isLeaf()) {
                Boolean selectedExcludingInvisible = checkChildrenSelectionOfNode(groupNode, false);
                Boolean selectedIncludingInvisible = checkChildrenSelectionOfNode(groupNode, true);
                // If the filter hides children whose state differs from the visible ones, the
                // click acts on the visible set. Visible all selected gives false, visible none or
                // mixed gives true.
                if (ObjectUtils.notEqual(selectedExcludingInvisible, selectedIncludingInvisible)) {
                    // visible and complete selection differ: derive the new state from the visible nodes
                    isSelected = selectedExcludingInvisible == null ? true : !selectedExcludingInvisible;
                    // Forces the change check below to pass, so the visible children are always
                    // updated here.
                    wasSelected = !isSelected;
                }
            }

            // check if we should select the children nodes
            if (isSelected != null && !isSelected.equals(wasSelected)) {
                // Only a real change to a determined state is pushed down to the children.
                setChildrenOfNodeSelected(groupNode, isSelected);
            }

            // check selection of all parents
            Node parentNode = groupNode.getParentNode();
            // Recomputes every ancestor bottom-up from the full tree. Each ancestor must have a
            // SelectableNode in the lookup of its unwrapped node.
            while (parentNode != null) {
                Node originalParentNode = parentNode;
                while (originalParentNode instanceof AggregateFilterNode) {
                    originalParentNode = ((AggregateFilterNode) originalParentNode).getOriginal();
                }
                Boolean selected = checkChildrenSelectionOfNode(parentNode, true);
                if (ObjectUtils.notEqual(selected, ((SelectableNode) originalParentNode.getLookup().lookup(SelectableNode.class)).isSelected())) {
                    ((SelectableNode) originalParentNode.getLookup().lookup(SelectableNode.class)).setSelectedWithoutNotify(selected);
                    // The state is stored on the unwrapped node; the wrapper only fires a change
                    // so the view redraws.
                    if (parentNode instanceof AggregateFilterNode) {
                        ((AggregateFilterNode) parentNode).fireNodeChanged();
                    }
                }

                parentNode = parentNode.getParentNode();
            }
            // After the children change, the group's own tri-state is derived from all of them,
            // hidden ones included.
            if (!groupNode.isLeaf()) {
                Boolean selected = checkChildrenSelectionOfNode(groupNode, true);
                if (ObjectUtils.notEqual(selected, ((SelectableNode) originalGroupNode.getLookup().lookup(SelectableNode.class)).isSelected())) {
                    ((SelectableNode) originalGroupNode.getLookup().lookup(SelectableNode.class)).setSelectedWithoutNotify(selected);
                    groupNode.fireNodeChanged();
                }
            }
        }
    }

    /**
     * Sets the selectable select value of all chequable children of the given
     * node to the given value.
     *
     * @param groupNode The group node
     * @param selected   Should the chequable children be selected or not
     */
    private void setChildrenOfNodeSelected(Node groupNode, Boolean selected) {
        Children children = groupNode.getChildren();
        // Passing true asks for the complete child count.
        for (int i = 0; i < children.getNodesCount(true); i++) {
            Node childNode = children.getNodeAt(i);
            Node originalChildNode = childNode;
            while (originalChildNode instanceof AggregateFilterNode) {
                originalChildNode = ((AggregateFilterNode) originalChildNode).getOriginal();
            }
            NavigationFilter filter = null;
            // The filter of the parent decides which children are affected.
            if (groupNode instanceof AggregateFilterNode) {
                filter = ((AggregateFilterNode) groupNode).getNavigationFilter();
            }
            // Only children that pass the filter are changed; hidden children keep their state.
            if (filter == null || filter.filter(childNode.getDisplayName()) || filter.isViable(childNode)) {
                SelectableNode checkNode = (SelectableNode) originalChildNode.getLookup().lookup(SelectableNode.class);
                if (checkNode != null) {
                    checkNode.setSelectedWithoutNotify(selected);
                    if (childNode instanceof AggregateFilterNode) {
                        ((AggregateFilterNode) childNode).fireNodeChanged();
                    }
                }
                if (!childNode.isLeaf()) {
                    setChildrenOfNodeSelected(childNode, selected);
                }
            }
        }
    }
}

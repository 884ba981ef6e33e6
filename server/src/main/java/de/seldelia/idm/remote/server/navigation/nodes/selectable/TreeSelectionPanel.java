package de.seldelia.idm.remote.server.navigation.nodes.selectable;

import de.seldelia.idm.core.gui.navigation.api.Device;
import de.seldelia.idm.core.gui.navigation.filter.AcceptAllFilter;
import de.seldelia.idm.core.gui.navigation.filter.NavigationFilter;
import de.seldelia.idm.core.gui.navigation.filter.TextFilter;
import de.seldelia.idm.core.gui.util.NotificationMessage;
import de.seldelia.idm.core.gui.util.Validatable;
import de.seldelia.idm.core.gui.util.ValidationListener;
import de.seldelia.idm.remote.server.navigation.nodes.AggregateFilterNode;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import org.openide.NotifyDescriptor;
import org.openide.explorer.ExplorerManager;
import org.openide.explorer.ExplorerUtils;
import org.openide.explorer.view.OutlineView;
import org.openide.nodes.Children;
import org.openide.nodes.Node;
import org.openide.nodes.NodeAdapter;
import org.openide.util.Lookup;
import org.openide.util.NbBundle;

/**
 * A panel for selection or de-selection of a set of selectable domain objects via a tree.
 *
 * Panel for selecting a sub set of a tree.
 */
public class TreeSelectionPanel extends javax.swing.JPanel implements ExplorerManager.Provider, Lookup.Provider, Validatable {
    
    /* Logger */
    private static final Logger log = Logger.getLogger(TreeSelectionPanel.class.getName());
    
    /* Validation */
    private final NodeValidationListener nvl = new NodeValidationListener();    
    /**
     * Guarded by its own monitor in add, remove and both fire methods. The fire methods hold the
     * lock and iterate while calling listeners, so a callback must not add or remove listeners.
     */
    protected final List<ValidationListener> listeners = new ArrayList<ValidationListener>(); 
      
    /* Explorer */
    protected final ExplorerManager em = new ExplorerManager();
    /* Lookup */
    protected final Lookup lookup;
    /* Message for label on top of panel */
    protected final String message;
    /* Column title */
    protected final String columnTitle;
    
    
    
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JLabel descLbl;
    private javax.swing.JLabel filterLbl;
    private javax.swing.JPanel filterPanel;
    private javax.swing.JTextField filterTxtFld;
    private javax.swing.JScrollPane treeView;
    // End of variables declaration//GEN-END:variables
   
    public TreeSelectionPanel(String message, String columnTitle, Node rootNode) {
        // initComponents creates treeView, so it must run before the OutlineView setup below. The
        // final applyFilter("") installs an AcceptAllFilter wrapper as the first root and attaches
        // nvl to it.
        super();
        // Remember label of panel and column title of table
        this.message = message;
        this.columnTitle = columnTitle;
        // Init GUI
        initComponents();
        // Disable drag and drop
        ((OutlineView)treeView).setDragSource(false);
        ((OutlineView)treeView).setDropTarget(false);
        // Configure other functions
        ((OutlineView)treeView).setPopupAllowed(false);
        ((OutlineView)treeView).setTreeSortable(true);
        ((OutlineView)treeView).setQuickSearchAllowed(false);
        ((OutlineView)treeView).setDefaultActionAllowed(false);
        ((OutlineView)treeView).getOutline().setColumnHidingAllowed(false);
        ((OutlineView)treeView).getOutline().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Create lookup
        this.lookup = ExplorerUtils.createLookup(em, getActionMap()); 
        // Apply empty filter
        applyFilter("", rootNode);
    }
    
    /**
     * Add given listener.
     * 
     * @param vl validation listener
     */
    public void addValidationListener(ValidationListener vl) {
        synchronized (listeners) {
            listeners.add(vl);
        }
    }

    /**
     * Applies the given filter string: Sets a filter node as root context for explorer manager.
     * 
     * @param filterString filter string
     * @param root root node with all nodes to be shown
     */
    private void applyFilter(String filterString, Node root) {
        // Remove listener on old root context
        Node previousRoot = em.getRootContext();
        // nvl is moved from the old root to the new one, so only the current root context carries
        // it.
        if (previousRoot != null) {
            previousRoot.removeNodeListener(nvl);
        }
        // Create new filter
        NavigationFilter filter = new TextFilter(filterString, false);
        // If filter string is empty
        if (filterString == null || filterString.length() == 0) {
            // Accept all instead of empty string
            filter = new AcceptAllFilter();
        }
        // If passed node is a filter node
        if (root instanceof AggregateFilterNode) {
            // Get original node without any filters around
            root = ((AggregateFilterNode)root).getOriginal();
        }
        // Create new filter node
        Node newRoot = new AggregateFilterNode(root, Device.DeviceType.ANY, filter);
        // The passed root was unwrapped above, so repeated filtering always wraps the original
        // tree, never an earlier filter node. A leaf root replaces the filtered wrapper with the
        // single-argument one.
        if (root.isLeaf()) {
            // A leaf root gets a filter node without filter
            newRoot = new AggregateFilterNode(root);
        }
        // Set new filter node as root context
        em.setRootContext(newRoot);
        // Add node validation listener to new root
        newRoot.addNodeListener(nvl);

        // Expand all nodes (easier getting viable nodes recognizable)
        expandNodeRecursive(newRoot);
        // Refresh view
        treeView.repaint();
    }
    
    /**
     * Returns true if at least one node is selected.
     * 
     * @return any node selected?
     */
    @Override
    public boolean checkValidation() {
        return isAnyNodeSelected();
    }

    /**
     * Expand node and all of its children.
     * 
     * @param node node to expand
     */
    protected void expandNodeRecursive(Node node) {
        // Expand node
        ((OutlineView)treeView).expandNode(node);
        // Expand all children
        Children children = node.getChildren();
        // Recurses through every child, so the whole tree below the given node is expanded, one
        // call per node.
        for (int i = 0; i < children.getNodesCount(true); i++) {
            Node child = children.getNodeAt(i);
            expandNodeRecursive(child);
        }                
    }
     
    /**
     * Please call this method whenever the notification message changes.
     */
    @Override
    public void fireNotificationChanged() {
        // Inform all listeners of notification change
        synchronized(listeners) {
            for (ValidationListener vl : listeners) {
                vl.notificationChanged();
            }
        }
    }

    /**
     * Please call this method whenever the validation result changes.
     */
    @Override
    public void fireValidationChanged() {
        // Inform all listeners of validation change
        synchronized(listeners) {
            for (ValidationListener vl : listeners) {
                vl.validationChanged();
            }
        }
    }
    
    /**
     * Provides access to this panel's explorer manager.
     * 
     * @return explorer manager
     */
    @Override
    public ExplorerManager getExplorerManager() {
        return em;
    }
    
    /**
     * Provides access to this panel's lookup instance.
     * 
     * @return lookup
     */
    @Override
    public Lookup getLookup() {
        return lookup;
    }

    /**
     * Returns notification message, if validation is not fulfilled ("nothing selected").
     * 
     * @return notification message
     */
    @Override
    public NotificationMessage getNotificationMessage() {
        if (!isAnyNodeSelected()) {
            return new NotificationMessage(NotifyDescriptor.ERROR_MESSAGE, 
                    NbBundle.getMessage(TreeSelectionPanel.class, "TreeSelectionPanel.nothingSelected.msg"));
        }
        return null;
    } 
    
    /**
     * Get all selected nodes.
     * 
     * @param domainObjectType  type of domain object to be searched in node
     * @return list of selected domain objects
     */
    public <T> List<T> getSelectedObjects(Class<? extends T> domainObjectType) {
        // Selection is read from the unwrapped tree, so objects hidden by the current filter are
        // still returned.
        Node root = em.getRootContext();
        // Get original node without any filters around
        if (root instanceof AggregateFilterNode) {
            root = ((AggregateFilterNode)root).getOriginal();
        }
        return getSelectedObjects(domainObjectType, root);
    }

    /**
     * Get all selected nodes.
     * 
     * @param domainObjectType  type of domain object to be searched in node
     * @param node node whose children are visited
     * @return list of selected domain objects
     */
    protected <T> List<T> getSelectedObjects(Class<? extends T> domainObjectType, Node node) {
        List<T> selectedDomainObjects = new ArrayList<T>();
        // Get original node without any filters around
        if (node instanceof AggregateFilterNode) {
            node = ((AggregateFilterNode)node).getOriginal();
        }
        // Visit any children of current node
        Children children = node.getChildren();
        for (int i = 0; i < children.getNodesCount(true); i++) {
            // Get current child
            Node child = children.getNodeAt(i);
            // Search for original node without any filters around
            while (child instanceof AggregateFilterNode) {
                child = ((AggregateFilterNode)child).getOriginal();
            }
            SelectableNode checkNode = child.getLookup().lookup(SelectableNode.class);
            // A partially selected node (null) also contributes its domain object.
            // isAnyNodeSelected, by contrast, accepts only TRUE.
            if (checkNode != null) {
                // Get state (may be null)
                Boolean selected = checkNode.isSelected();
                // Consider child node as selected, if it is selected or partially selected
                if (selected == null || Boolean.TRUE.equals(selected)) {
                    // Get domain object of node
                    T domainObject = child.getLookup().lookup(domainObjectType);
                    if (domainObject != null) {
                        selectedDomainObjects.add(domainObject);
                    }
                }
            }
            // Recursion runs for every child, selected or not, so a selected node below a
            // deselected one is still found. An object found on several nodes is added once per
            // node.
            selectedDomainObjects.addAll(getSelectedObjects(domainObjectType, child));
        }
        return selectedDomainObjects;
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        descLbl = new javax.swing.JLabel();
        // Created as an OutlineView although the field is declared as a JScrollPane. Every cast to
        // OutlineView in this class depends on this.
        treeView = new OutlineView(columnTitle);
        filterPanel = new javax.swing.JPanel();
        filterLbl = new javax.swing.JLabel();
        filterTxtFld = new javax.swing.JTextField();

        setLayout(new java.awt.BorderLayout());

        org.openide.awt.Mnemonics.setLocalizedText(descLbl, message);
        descLbl.setBorder(javax.swing.BorderFactory.createEmptyBorder(5, 5, 5, 5));
        add(descLbl, java.awt.BorderLayout.NORTH);

        treeView.setBorder(null);
        add(treeView, java.awt.BorderLayout.CENTER);

        filterPanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(5, 5, 5, 5));
        filterPanel.setLayout(new java.awt.BorderLayout());

        org.openide.awt.Mnemonics.setLocalizedText(filterLbl, org.openide.util.NbBundle.getMessage(TreeSelectionPanel.class, "TreeSelectionPanel.filterLbl.text")); // NOI18N
        filterLbl.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 3));
        filterPanel.add(filterLbl, java.awt.BorderLayout.WEST);

        filterTxtFld.setText(org.openide.util.NbBundle.getMessage(TreeSelectionPanel.class, "TreeSelectionPanel.filterTxtFld.text")); // NOI18N
        filterTxtFld.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyReleased(java.awt.event.KeyEvent evt) {
                filterTxtFldKeyReleased(evt);
            }
        });
        filterPanel.add(filterTxtFld, java.awt.BorderLayout.CENTER);

        add(filterPanel, java.awt.BorderLayout.SOUTH);
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Key released on filter text field.
     * 
     * @param evt event
     */
    private void filterTxtFldKeyReleased(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_filterTxtFldKeyReleased
        // Get root node (including filter node)
        final Node root = em.getRootContext();
        // Apply filter
        final String filterString = filterTxtFld.getText();
        // The current filter root and the full text are captured here. applyFilter unwraps that
        // root again, so each keystroke rebuilds the view from the original tree rather than
        // filtering the filtered result.
        Runnable run = new Runnable() {
            @Override
            public void run() {
                applyFilter(filterString, root);
            }
        };
        // Call applyFilter in GUI thread (but only if necessary)
        if (SwingUtilities.isEventDispatchThread()) {
            run.run();
        } else {
            SwingUtilities.invokeLater(run);
        }
    }//GEN-LAST:event_filterTxtFldKeyReleased

    /**
     * Check if any node is selected. This implies selected parent nodes.
     * 
     * @return valid selection?
     */
    protected boolean isAnyNodeSelected() {
        Node root = em.getRootContext();
        // Get original node without any filters around
        if (root instanceof AggregateFilterNode) {
            root = ((AggregateFilterNode)root).getOriginal();
        }
        return isAnyNodeSelected(root);
    }
    
    /**
     * Check if any node is selected. This implies selected parent nodes.
     * 
     * @param node node whose children are checked
     * @return valid selection?
     */
    protected boolean isAnyNodeSelected(Node node) {
        // Begin with no one selected
        boolean ret = false;
        // Get original node without any filters around
        if (node instanceof AggregateFilterNode) {
            node = ((AggregateFilterNode)node).getOriginal();
        }
        // Visit any children of current node
        Children children = node.getChildren();
        for (int i = 0; i < children.getNodesCount(true); i++) {
            // Get current child
            Node child = children.getNodeAt(i);
            // Search for original node without any filters around
            while (child instanceof AggregateFilterNode) {
                child = ((AggregateFilterNode)child).getOriginal();
            }
            SelectableNode checkNode = child.getLookup().lookup(SelectableNode.class);
            if (checkNode != null) {
                // Get state (may be null)
                Boolean selected = checkNode.isSelected();
                if (Boolean.TRUE.equals(selected)) {
                    // Stops at the first stored TRUE anywhere below. Partial (null) states alone
                    // never make the selection valid.
                    return true;
                }
            }
            if (isAnyNodeSelected(child)) {
                return true;
            }
        }
        return ret;
    }
    
    /**
     * Remove given listener.
     * 
     * @param vl validation listener
     */
    public void removeValidationListener(ValidationListener vl) {
        synchronized (listeners) {
            listeners.remove(vl);
        }
    }

    /**
     * Select a subset of a tree: nodes whose domain object is contained in the given list are
     * selected, all other nodes with a domain object are deselected.
     * 
     * @param domainObjectType type of domain object to be searched in node
     * @param selectedObjects list of selected domain objects
     */
    public <T> void setSelectedObjects(Class<? extends T> domainObjectType, List<T> selectedObjects) {
        // Unlike the getters, the root context is not unwrapped here. Children are visited as the
        // current root context returns them.
        Node root = em.getRootContext();
        // Mark pre-selection
        setSelectedObjects(domainObjectType, selectedObjects, root);
        // Fire validation change
        fireValidationChanged();
        treeView.repaint();
        treeView.revalidate();
    }
    
    /**
     * Mark pre-selection of the children nodes from within the given list.
     * 
     * @param domainObjectType type of domain object to be searched in node
     * @param selectedObjects list of selected domain objects
     * @param node node whose children are visited
     */
    protected <T> void setSelectedObjects(Class<? extends T> domainObjectType, List<T> selectedObjects, Node node) {
        Children children = node.getChildren();
        for (int i = 0; i < children.getNodesCount(true); i++) {
            // Get child node
            Node child = children.getNodeAt(i);
            // Update selection
            SelectableNode checkNode = child.getLookup().lookup(SelectableNode.class);
            if (checkNode != null) {
                // Get domain object of node
                T domainObject = child.getLookup().lookup(domainObjectType);
                if (domainObject != null) {
                    // Nodes without a domain object of this type keep their state. Membership is
                    // decided by List.contains, i.e. by equals. setSelected is used here rather
                    // than setSelectedWithoutNotify.
                    checkNode.setSelected(selectedObjects.contains(domainObject));
                }
            }
            // Set children up to the leaf nodes
            setSelectedObjects(domainObjectType, selectedObjects, child);
        }
    }
    
    /**
     * Update validation electively.
     */
    private class NodeValidationListener extends NodeAdapter {
        
        /**
         * Called when attributes of a node change. The table maybe was updated.
         * 
         * @param evt node change event
         */
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            // Fire validation change on node change
            fireValidationChanged();
            // Update view
            treeView.repaint();
            // Any property change on the root triggers revalidation, whether or not it concerns
            // selection.
            treeView.revalidate();
        }
        
    }
}

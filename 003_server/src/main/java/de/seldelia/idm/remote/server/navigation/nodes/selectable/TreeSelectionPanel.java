package de.seldelia.idm.remote.server.navigation.nodes.selectable;

import de.seldelia.idm.core.gui.navigation.api.Device;
import de.seldelia.idm.core.gui.navigation.filter.AcceptAllFilter;
import de.seldelia.idm.core.gui.navigation.filter.NavigationFilter;
import de.seldelia.idm.core.gui.navigation.filter.TextFilter;
import de.seldelia.idm.core.gui.util.NotificationMessage;
import de.seldelia.idm.core.gui.util.Validatable;
import de.seldelia.idm.core.gui.util.ValidationListener;
import de.seldelia.idm.remote.server.navigation.nodes.AggregateFilterNode;

import java.awt.BorderLayout;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

import org.openide.awt.Mnemonics;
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
 */
public class TreeSelectionPanel extends JPanel implements ExplorerManager.Provider, Lookup.Provider, Validatable {

    /**
     * Guarded by synchronizing on the list itself; the fire methods hold this lock while calling
     * each listener.
     */
    protected final List<ValidationListener> listeners = new ArrayList<ValidationListener>();
    /**
     * The Explorer Manager for the shown tree
     */
    protected final ExplorerManager em = new ExplorerManager();
    /**
     * The lookup containing the explorer manager and the action map
     */
    protected final Lookup lookup;
    /**
     * The message for the navigation tree
     */
    protected final String message;
    /**
     * The column title of the navigation tree
     */
    protected final String columnTitle;
    private JLabel descLbl;
    private JLabel filterLbl;
    private JTextField filterTxtFld;
    private JPanel jPanel1;
    private JScrollPane treeView;

    /**
     * Creates new form TreeSelectionPanel
     * @param message     The message for the navigation tree
     * @param columnTitle The column title of the navigation tree
     * @param rootNode    The root node of the shown tree
     */
    public TreeSelectionPanel(String message, String columnTitle, Node rootNode) {
        // Both must be set before initComponents, which reads them for the label and the column
        // title.
        this.message = message;
        this.columnTitle = columnTitle;
        initComponents();

        ((OutlineView) treeView).setDragSource(false);
        ((OutlineView) treeView).setDropTarget(false);
        ((OutlineView) treeView).setPopupAllowed(false);
        ((OutlineView) treeView).setTreeSortable(true);
        ((OutlineView) treeView).setQuickSearchAllowed(false);
        ((OutlineView) treeView).setDefaultActionAllowed(false);
        ((OutlineView) treeView).getOutline().setColumnHidingAllowed(false);
        ((OutlineView) treeView).getOutline().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        // Lookup
        lookup = ExplorerUtils.createLookup(em, getActionMap());

        // An empty filter string uses the accept-all filter, so the first tree shows every node.
        applyFilter("", rootNode);
    }

    /**
     * Adds the given validation listener to the panel
     *
     * @param vl The validation listener
     */
    @Override
    public void addValidationListener(ValidationListener vl) {
        synchronized (listeners) {
            listeners.add(vl);
        }
    }

    /**
     * Applies the given filter (if any) to the tree.
     *
     * @param filterString The filter string
     * @param root         The root node of the new tree
     */
    private void applyFilter(String filterString, Node root) {
        // Set filter
        NavigationFilter filter = new TextFilter(filterString, false);
        // A null or empty string replaces the text filter with one that accepts all nodes.
        if (filterString == null || filterString.length() == 0) {
            filter = new AcceptAllFilter();
        }

        // Always filter the original tree, not a previously filtered one
        if (root instanceof AggregateFilterNode) {
            // Unwraps one level, giving the node the previous filter wrapped.
            root = ((AggregateFilterNode) root).getOriginal();
        }
        Node newRoot = new AggregateFilterNode(root, Device.DeviceType.ANY, filter);
        // A leaf root is wrapped without a filter.
        if (root.isLeaf()) {
            newRoot = new AggregateFilterNode(root);
        }
        em.setRootContext(newRoot);

        // Any property change on the new root triggers revalidation and a repaint. Each call to
        // this method adds a listener to its own new root.
        newRoot.addNodeListener(new NodeAdapter() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                fireValidationChanged();
                treeView.repaint();
                treeView.revalidate();
            }
        });

        // This method expands all nodes.
        expandNodeRecursive(newRoot);

        treeView.repaint();
    }

    @Override
    public boolean checkValidation() {
        // The panel is valid only while at least one node anywhere in the tree is selected.
        return isAnyNodeSelected();
    }

    /**
     * This method expands all nodes.
     *
     * @param node the node to be expanded
     */
    protected void expandNodeRecursive(Node node) {
        ((OutlineView) treeView).expandNode(node);
        Children children = node.getChildren();
        // Passing true asks for the complete child count, so every node gets expanded.
        for (int i = 0; i < children.getNodesCount(true); i++) {
            Node child = children.getNodeAt(i);
            expandNodeRecursive(child);
        }
    }

    public void fireNotificationChanged() {
        synchronized (listeners) {
            for (ValidationListener vl : listeners) {
                vl.notificationChanged();
            }
        }
    }

    public void fireValidationChanged() {
        synchronized (listeners) {
            for (ValidationListener vl : listeners) {
                vl.validationChanged();
            }
        }
    }

    @Override
    public ExplorerManager getExplorerManager() {
        return em;
    }

    @Override
    public Lookup getLookup() {
        return lookup;
    }

    @Override
    public NotificationMessage getNotificationMessage() {
        // A message is returned only when nothing is selected; otherwise null.
        if (!isAnyNodeSelected()) {
            return new NotificationMessage(0, NbBundle.getMessage(TreeSelectionPanel.class, "TreeSelectionPanel.nothingSelected.msg"));
        }

        return null;
    }

    /**
     * Gets the selected domain objects of the given type.
     *
     * @param domainObjectType  The type of the domain objects
     * @return The domain objects of the given type, which are selected in the tree
     */
    public <T> List<T> getSelectedObjects(Class<? extends T> domainObjectType) {
        // Searches the unfiltered tree, so selected nodes hidden by the current filter are
        // included.
        Node root = em.getRootContext();
        if (root instanceof AggregateFilterNode) {
            root = ((AggregateFilterNode) root).getOriginal();
        }
        return getSelectedObjects(domainObjectType, root);
    }

    /**
     * Returns the selected domain objects of the given type below the given node recursively.
     *
     * @param domainObjectType  The type of the domain objects
     * @param node              The node whose subtree is searched
     * @return The domain objects of the given type, which are selected in the subtree
     */
    protected <T> List<T> getSelectedObjects(Class<? extends T> domainObjectType, Node node) {
        List<T> selectedDomainObjects = new ArrayList<T>();

        if (node instanceof AggregateFilterNode) {
            node = ((AggregateFilterNode) node).getOriginal();
        }
        Children children = node.getChildren();
        for (int i = 0; i < children.getNodesCount(); i++) {
            Node child = children.getNodeAt(i);
            // Selection state is read from the unwrapped node that stores it.
            while (child instanceof AggregateFilterNode) {
                child = ((AggregateFilterNode) child).getOriginal();
            }
            SelectableNode checkNode = (SelectableNode) child.getLookup().lookup(SelectableNode.class);
            if (checkNode != null) {
                Boolean selected = checkNode.isSelected();
                // An undetermined (null) node counts as selected. Example: a group with one of two
                // children selected adds the group's object and that child's object.
                if (selected == null || Boolean.TRUE.equals(selected)) {
                    T domainObject = child.getLookup().lookup(domainObjectType);
                    if (domainObject != null) {
                        selectedDomainObjects.add(domainObject);
                    }
                }
            }
            // Descends into every child, whatever its own state.
            selectedDomainObjects.addAll(getSelectedObjects(domainObjectType, child));
        }

        return selectedDomainObjects;
    }

    private void initComponents() {

        descLbl = new JLabel();
        treeView = new OutlineView(columnTitle);
        jPanel1 = new JPanel();
        filterLbl = new JLabel();
        filterTxtFld = new JTextField();

        setLayout(new BorderLayout());

        Mnemonics.setLocalizedText(descLbl, message);
        descLbl.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        add(descLbl, BorderLayout.NORTH);

        treeView.setBorder(null);
        add(treeView, BorderLayout.CENTER);

        jPanel1.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        jPanel1.setLayout(new BorderLayout());

        Mnemonics.setLocalizedText(filterLbl, NbBundle.getMessage(TreeSelectionPanel.class, "TreeSelectionPanel.filterLbl.text"));
        filterLbl.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 3));
        jPanel1.add(filterLbl, BorderLayout.WEST);

        filterTxtFld.setText(NbBundle.getMessage(TreeSelectionPanel.class, "TreeSelectionPanel.filterTxtFld.text")); // NOI18N
        filterTxtFld.addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent evt) {
                filterTxtFldKeyReleased(evt);
            }
        });
        jPanel1.add(filterTxtFld, BorderLayout.CENTER);

        add(jPanel1, BorderLayout.SOUTH);
    }

    /**
     * Each key release rebuilds the filtered tree from the original. Selection is stored on the
     * original nodes, so it is kept when the filter text changes.
     */
    private void filterTxtFldKeyReleased(KeyEvent evt) {
        Node root = em.getRootContext();
        String filterString = filterTxtFld.getText();
        applyFilter(filterString, root);
    }

    /**
     * Check whether a node in the complete node tree is selected.
     *
     * @return <code>true</code> iff one of the nodes is selected in the tree
     */
    protected boolean isAnyNodeSelected() {
        // Checks the unfiltered tree, so a selection hidden by the filter still counts.
        Node root = em.getRootContext();
        if (root instanceof AggregateFilterNode) {
            root = ((AggregateFilterNode) root).getOriginal();
        }
        return isAnyNodeSelected(root);
    }

    /**
     * Check whether a node in the subtree given by an input node is selected.
     *
     * @return <code>true</code> iff one of the nodes is selected in the tree
     */
    protected boolean isAnyNodeSelected(Node node) {
        boolean ret = false;

        if (node instanceof AggregateFilterNode) {
            node = ((AggregateFilterNode) node).getOriginal();
        }
        Children children = node.getChildren();
        for (int i = 0; i < children.getNodesCount(); i++) {
            Node child = children.getNodeAt(i);
            while (child instanceof AggregateFilterNode) {
                child = ((AggregateFilterNode) child).getOriginal();
            }

            SelectableNode checkNode = (SelectableNode) child.getLookup().lookup(SelectableNode.class);
            if (checkNode != null) {
                Boolean selected = checkNode.isSelected();
                // Only TRUE counts here; an undetermined node still has a selected descendant,
                // which the recursion finds.
                if (Boolean.TRUE.equals(selected)) {
                    return true;
                }
            }
            // Recursion runs even when this child is not selected, since a descendant may be.
            if (isAnyNodeSelected(child)) {
                return true;
            }
        }

        return ret;
    }

    @Override
    public void removeValidationListener(ValidationListener vl) {
        synchronized (listeners) {
            listeners.remove(vl);
        }
    }
}

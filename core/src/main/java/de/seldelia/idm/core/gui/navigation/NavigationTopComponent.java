package de.seldelia.idm.core.gui.navigation;

import de.seldelia.idm.core.gui.navigation.api.NavigationItem;
import de.seldelia.idm.core.gui.navigation.api.Server;
import de.seldelia.idm.core.gui.navigation.api.ServerNavigationItem;
import de.seldelia.idm.core.gui.navigation.filter.NavigationFilter;
import de.seldelia.idm.core.gui.navigation.filter.TextFilter;
import de.seldelia.idm.core.gui.navigation.nodes.NavigationFilterNode;

import java.awt.Image;
import java.awt.dnd.DnDConstants;
import java.beans.PropertyVetoException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ActionMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.tree.TreeSelectionModel;

import org.apache.commons.lang3.ObjectUtils;
import org.openide.awt.ActionID;
import org.openide.awt.ActionReference;
import org.openide.explorer.ExplorerManager;
import org.openide.explorer.ExplorerUtils;
import org.openide.explorer.view.BeanTreeView;
import org.openide.explorer.view.TreeView;
import org.openide.nodes.AbstractNode;
import org.openide.nodes.Node;
import org.openide.util.Exceptions;
import org.openide.util.HelpCtx;
import org.openide.util.ImageUtilities;
import org.openide.util.Lookup;
import org.openide.util.NbBundle;
import org.openide.windows.TopComponent;
import org.openide.windows.WindowManager;

/**
 * Top component which displays the Navigation pane.
 * <p>
 * The pane consists of three parts: 
 * <ol>
 *  <li><b>Navigation tree view</b>: The main part in the center of the pane, 
 *      it displays the navigation tree contents. Any selection made by the user
 *      in the navigation tree view has influence on the properties view and possibly
 *      also other NetBeans elements of the GUI</li>
 *  <li><b>Filter area</b>: The lower area of the pane shows a filter text box to which
 *      text can be entered for filtering elements in the navigation tree which contain
 *      the given input text</li>
 *  <li><b>Search settings</b>: The search settings button allows to toggle a small additional 
 *      panel which allows to choose some search settings such as case-sensitivity.</li>
 * </ol>
 */
@TopComponent.Description(
        preferredID = "NavigationTopComponent",
        persistenceType = TopComponent.PERSISTENCE_ALWAYS
)
@TopComponent.Registration(mode = "explorer", openAtStartup = true, position = 10)
@ActionID(category = "Window", id = "de.seldelia.idm.core.gui.navigation.NavigationTopComponent")
@ActionReference(path = "Menu/Window", position = 100)
@TopComponent.OpenActionRegistration(displayName = "#CTL_NavigationAction", preferredID = "NavigationTopComponent")
public final class NavigationTopComponent extends TopComponent implements ExplorerManager.Provider, DocumentListener {
    
    private static final Logger log = Logger.getLogger(NavigationTopComponent.class.getName());
    
    /**
     * This instance is created lazily by getDefault. It is used only when the window system does
     * not supply the component.
     */
    private static NavigationTopComponent instance;
    private JPanel controlPanel;
	private JLabel filterLbl;
	private JButton clearFilterBtn;
	private JScrollPane navigationPane;
	private JToggleButton filterSettingsBtn;
	private JPanel jSearchPanel;
	private JTextField filterTxtFld;
    
    /** The name of this TopComponent's preferred id */
    protected static final String PREFERRED_ID = "NavigationTopComponent";
    
    /** The list of expanded nodes recorded by {@link #findExpandedNodes(Node)}
     * so they can be restored by {@link #expandOriginalNodes(Node)}.
     */
    private final List<NavigationItem> expandedNodes = new ArrayList<NavigationItem>();
    /** A temporary list of expanded nodes before filter was applied. */
    private final List<NavigationItem> expandedNodesBeforeFilter = new ArrayList<NavigationItem>();

    /** The explorer manager of this component */
    private final ExplorerManager em = new ExplorerManager();
    /** The lookup of this component */
    private Lookup lookup;
    /** The navigation tree view instance */
    private TreeView view;
    /** The nodes which were selected when the expanded nodes were recorded
     * to be reselected after the nodes are expanded again.
     */
    private Node[] selectedNodes;
	private JCheckBox matchCaseChkBox;

    /** Creates new form NavigationTopComponent */
    public NavigationTopComponent() {
        
        // Configure the visual elements (tree view and filtering stuff)
        initComponents();
        
        setName(NbBundle.getMessage(NavigationTopComponent.class, "CTL_NavigationTopComponent"));
        setToolTipText(NbBundle.getMessage(NavigationTopComponent.class, "HINT_NavigationTopComponent"));
        
        // The lookup follows the explorer manager's selected nodes and this action map.
        // Associating it makes the tree selection visible to other parts of the GUI.
        ActionMap aMap = getActionMap();
        lookup = ExplorerUtils.createLookup(em, aMap);
        associateLookup(lookup);
        
        // Add the navigation tree to the exploring manager and configure it
        em.setRootContext(new NavigationRootNode());
        ((BeanTreeView)navigationPane).setRootVisible(false);
        ((BeanTreeView)navigationPane).setDragSource(true);
        ((BeanTreeView)navigationPane).setDropTarget(true);
        ((BeanTreeView)navigationPane).setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        ((BeanTreeView)navigationPane).setAllowedDragActions(DnDConstants.ACTION_MOVE);
        ((BeanTreeView)navigationPane).setAllowedDropActions(DnDConstants.ACTION_MOVE);
        // initComponents creates navigationPane as a BeanTreeView, so the casts above hold only
        // after that call. The root stays hidden while no filter is active. One node can be
        // selected at a time, and drag and drop only moves.
        view = (TreeView)navigationPane;
        
        // The filter settings form will be hidden per default and can be toggled to be visible
        // by a button click.
        matchCaseChkBox.setVisible(false);
        // Quick search is disabled in the tree view
        view.setQuickSearchAllowed(false);
    }
    
    /**
     * Cleares the displayed filter text so the navigation is not filtered anymore.
     * The cleared filter text will then cause the navigation shown to be restored
     * to its original state.
     */
    public void clearFilter() {
		// Emptying the text fires a document event, and handleFilterInput then restores the
		// unfiltered tree. This happens only while the component is open, because the listener is
		// registered in componentOpened.
		filterTxtFld.setText("");		
	}

	/** This method is called from within the constructor to
     * initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is
     * always regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        navigationPane = new BeanTreeView();
        controlPanel = new JPanel();
        jSearchPanel = new javax.swing.JPanel();
        filterLbl = new javax.swing.JLabel();
        filterTxtFld = new javax.swing.JTextField();
        clearFilterBtn = new javax.swing.JButton();
        filterSettingsBtn = new javax.swing.JToggleButton();
        matchCaseChkBox = new javax.swing.JCheckBox();

        setLayout(new java.awt.BorderLayout());
        add(navigationPane, java.awt.BorderLayout.CENTER);

        controlPanel.setLayout(new javax.swing.BoxLayout(controlPanel, javax.swing.BoxLayout.Y_AXIS));

        org.openide.awt.Mnemonics.setLocalizedText(filterLbl, org.openide.util.NbBundle.getMessage(NavigationTopComponent.class, "NavigationTopComponent.filterLbl.text")); // NOI18N

        filterTxtFld.setText(org.openide.util.NbBundle.getMessage(NavigationTopComponent.class, "NavigationTopComponent.filterTxtFld.text")); // NOI18N

        clearFilterBtn.setIcon(new javax.swing.ImageIcon(getClass().getResource("/de/seldelia/idm/core/delFilter.png"))); // NOI18N
        clearFilterBtn.setToolTipText(org.openide.util.NbBundle.getMessage(NavigationTopComponent.class, "NavigationTopComponent.filter.clear.tooltip")); // NOI18N
        clearFilterBtn.setMaximumSize(new java.awt.Dimension(20, 20));
        clearFilterBtn.setMinimumSize(new java.awt.Dimension(16, 16));
        clearFilterBtn.setPreferredSize(new java.awt.Dimension(20, 20));
        clearFilterBtn.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                clearFilterBtnActionPerformed(evt);
            }
        });

        filterSettingsBtn.setIcon(new javax.swing.ImageIcon(getClass().getResource("/de/seldelia/idm/core/filter.png"))); // NOI18N
        filterSettingsBtn.setToolTipText(org.openide.util.NbBundle.getMessage(NavigationTopComponent.class, "NavigationTopComponent.filter.settings.tooltip")); // NOI18N
        filterSettingsBtn.setMaximumSize(new java.awt.Dimension(20, 20));
        filterSettingsBtn.setMinimumSize(new java.awt.Dimension(16, 16));
        filterSettingsBtn.setPreferredSize(new java.awt.Dimension(20, 20));
        filterSettingsBtn.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                filterSettingsBtnActionPerformed(evt);
            }
        });

        org.openide.awt.Mnemonics.setLocalizedText(matchCaseChkBox, org.openide.util.NbBundle.getMessage(NavigationTopComponent.class, "NavigationTopComponent.matchCaseChkBox.text")); // NOI18N
        matchCaseChkBox.setMargin(new java.awt.Insets(2, 0, 2, 2));
        matchCaseChkBox.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                matchCaseChkBoxItemStateChanged(evt);
            }
        });

        javax.swing.GroupLayout jSearchPanelLayout = new javax.swing.GroupLayout(jSearchPanel);
        jSearchPanel.setLayout(jSearchPanelLayout);
        jSearchPanelLayout.setHorizontalGroup(
            jSearchPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jSearchPanelLayout.createSequentialGroup()
                .addComponent(filterLbl)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(filterTxtFld, javax.swing.GroupLayout.DEFAULT_SIZE, 301, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(clearFilterBtn, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(filterSettingsBtn, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
            .addGroup(jSearchPanelLayout.createSequentialGroup()
                .addComponent(matchCaseChkBox)
                .addContainerGap())
        );
        jSearchPanelLayout.setVerticalGroup(
            jSearchPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jSearchPanelLayout.createSequentialGroup()
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(matchCaseChkBox)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jSearchPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.CENTER)
                    .addComponent(filterLbl)
                    .addComponent(filterTxtFld, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(clearFilterBtn, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(filterSettingsBtn, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)))
        );

        controlPanel.add(jSearchPanel);

        add(controlPanel, java.awt.BorderLayout.SOUTH);
    }// </editor-fold>//GEN-END:initComponents

    private void clearFilterBtnActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_clearFilterBtnActionPerformed
    	clearFilter();
    }//GEN-LAST:event_clearFilterBtnActionPerformed

    private void filterSettingsBtnActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_filterSettingsBtnActionPerformed
		// The check box follows the toggle state. The constructor hides it because the toggle
		// starts out unselected.
		matchCaseChkBox.setVisible(filterSettingsBtn.isSelected());
    }//GEN-LAST:event_filterSettingsBtnActionPerformed

    private void matchCaseChkBoxItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_matchCaseChkBoxItemStateChanged
    	// A change in case sensitivity re-runs the filter with the current text. With blank text
    	// this only restores the unfiltered tree, if a filter was active.
    	handleFilterInput();
    }//GEN-LAST:event_matchCaseChkBoxItemStateChanged

    /**
     * Gets default instance. Do not use directly: reserved for *.settings files only,
     * i.e. deserialization routines; otherwise you could get a non-deserialized instance.
     * To obtain the singleton instance, use {@link #findInstance}.
     */
    public static synchronized NavigationTopComponent getDefault() {
        // Synchronized, so two concurrent callers cannot create two instances.
        if (instance == null) {
            instance = new NavigationTopComponent();
        }
        return instance;
    }

    /**
     * Obtain the NavigationTopComponent instance. Never call {@link #getDefault} directly!
     */
    public static synchronized NavigationTopComponent findInstance() {
        // The instance owned by the window system is preferred. With a warning, this falls back to
        // getDefault when no component has this id or the id belongs to another type.
        TopComponent win = WindowManager.getDefault().findTopComponent(PREFERRED_ID);
        if (win == null) {
            Logger.getLogger(NavigationTopComponent.class.getName()).warning(
                    "Cannot find NavigationTopComponent component. It will not be located properly in the window system.");
            return getDefault();
        }
        if (win instanceof NavigationTopComponent) {
            return (NavigationTopComponent) win;
        }
        Logger.getLogger(NavigationTopComponent.class.getName()).warning(
                "There seem to be multiple components with the 'NavigationTopComponent' ID. "
                        + "That is a potential source of errors and unexpected behavior.");
        return getDefault();
    }

    @Override
    public HelpCtx getHelpCtx() {
        HelpCtx ret = super.getHelpCtx();
        
        Node[] nodes = em.getSelectedNodes();
        // Node-specific help applies only when exactly one node is selected. With none or several
        // selected, or when the node returns null, the component's own help is used.
        if (nodes.length == 1) {
            ret = nodes[0].getHelpCtx();
            if (ret == null) {
                ret = super.getHelpCtx();
            }
        }
        return ret;
    }

    /**
     * This component is always persisted by the window system
     */
    @Override
    public int getPersistenceType() {
        return TopComponent.PERSISTENCE_ALWAYS;
    }

    @Override
    public void componentOpened() {
        // The filter reacts to typing only while the component is open. Each open adds the
        // listener and each close removes it.
        filterTxtFld.getDocument().addDocumentListener(this);
    }

    @Override
    public void componentClosed() {
        filterTxtFld.getDocument().removeDocumentListener(this);
    }

    /** Returns the preferred id of this component */
    @Override
    protected String preferredID() {
        return PREFERRED_ID;
    }

    public ExplorerManager getExplorerManager() {
        return em;
    }

    @Override
    public void insertUpdate(DocumentEvent e) {
        handleFilterInput();
    }

    @Override
    public void removeUpdate(DocumentEvent e) {
        handleFilterInput();
    }

    @Override
    public void changedUpdate(DocumentEvent e) {
        // Attribute changes also re-run the filter, even when the text itself is unchanged.
        handleFilterInput();
    }

    /**
     * Applies or removes the text filter. Empty or whitespace-only text counts as no filter. A
     * non-blank pattern always filters the unwrapped original tree, so filter nodes never stack.
     * Example: typing "ab" after "a" wraps the original root again with a filter for "ab"; it does
     * not filter the "a" result.
     */
    private synchronized void handleFilterInput() {
        String pattern = filterTxtFld.getText();
        Node root = em.getRootContext();
        if (pattern.trim().length() != 0) {
        	((BeanTreeView)navigationPane).setRootVisible(true);
			// Case sensitivity comes from the check box even while the box is hidden.
			NavigationFilter filter = new TextFilter(pattern, matchCaseChkBox.isSelected());
            
            // When a filter is already active, the expansion recorded at its start is kept.
            // Expansion is recorded only in the else branch, on the switch from unfiltered, so
            // later keystrokes cannot overwrite it with the state produced by expandAll.
            if (root instanceof NavigationFilterNode) {
                // Remember the original node behind a filtered node
                Node original = ((NavigationFilterNode)root).getOriginal();
                // Re-apply the filter to the original node
                Node newNode = new NavigationFilterNode(original, filter);
                // A leaf original is wrapped with the one-argument constructor instead of the
                // filtering one.
                if (original.isLeaf()) {
                    newNode = new NavigationFilterNode(original);
                }
                // Set the new filter node as root context
                em.setRootContext(newNode);

            } else { // non-filtered navigation tree
                // Remember currently expanded nodes before filter is applied
                findExpandedNodes(root, expandedNodesBeforeFilter);
                // First filter the new node, then check if filtered root is a leaf node or not
                Node filtered = new NavigationFilterNode(root, filter);
                if (root.isLeaf()) {
                    filtered = new NavigationFilterNode(root);
                }
                // Then set the new filter node as root context
                em.setRootContext(filtered);
            }

            // Every remaining node is shown expanded, which is why the earlier expansion must be
            // recorded before this point.
            view.expandAll();
        } else {
        	((BeanTreeView)navigationPane).setRootVisible(false);
			root = em.getRootContext();
            // Nothing happens when no filter is active. Otherwise the original tree is put back,
            // the recorded expansion and selection are restored, and that record is cleared.
            if (root instanceof NavigationFilterNode) {
                Node original = ((NavigationFilterNode) root).getOriginal();
				em.setRootContext(original);
                // Expand the original nodes, i.e. those which were expanded
                // before the filtering is started
                expandOriginalNodes(original, expandedNodesBeforeFilter);
            }
        }
    }
    
    /**
     * Sets the given navigation node as currently selected by the user.
     * The selection is retried up to ten times until exactly the given node
     * is selected.
     * 
     * @param node The node to select
     */
    public void setSelectedNode(Node node) {
        try {
            // The call repeats until exactly this one node is selected, with at most 10 retries
            // after the first try, so 11 calls in total. Any exception is logged as a warning, not
            // thrown. A selection that still differs after the retries is left as it is.
            em.setExploredContextAndSelection(node, new Node[]{node});
            int i = 0;
            Node[] selected = em.getSelectedNodes();
            while (i < 10 && (selected == null || selected.length != 1 || 
                    !selected[0].equals(node))) {
                em.setExploredContextAndSelection(node, new Node[]{node});
                selected = em.getSelectedNodes();
                i++;
            }
        } catch (Exception ex) {
            log.log(Level.WARNING, "Could not select given node", ex);
        }
    }

    /**
     * Tries to find all instances inside the navigation tree
     * which implement or extend the given type.
     * 
     * @param type  The class to search for instances
     * @return      Either all navigation items in the navigation tree of this component
     *              implementing or extending the given type or null if no matching 
     *              navigation items were found
     */
    public <T extends NavigationItem> Collection<T> findNavigationItemsByType(final Class<? extends T> type) {
        // Returns null, not an empty collection, when nothing matches. While a filter is active,
        // only nodes the filter kept are searched.
        return _findNavigationItemsByType(em.getRootContext(), type);
    }

    /**
     * Tries to find the navigation item in this navigation tree which matches
     * the given server instance.
     *
     * @param server    The server to look for in the navigation tree
     * @return          Either the found server navigation item or <code>null</code> if none was found
     */
    public ServerNavigationItem findServerNavigationItemByServer(Server server) {
        Collection<ServerNavigationItem> serverItems = findNavigationItemsByType(ServerNavigationItem.class);
        // This null check is needed because findNavigationItemsByType returns null when nothing
        // matches. ObjectUtils.equals is null-safe, so a null server matches an item whose server
        // instance is null. The first match in tree order is returned.
        if (serverItems != null) {
            for (ServerNavigationItem item : serverItems) {
                if (item != null && ObjectUtils.equals(server, item.getServerInstance())) {
                    return item;
                }
            }
        }

        return null;
    }

    /**
     * Tries to find all instances inside the navigation tree of the server
     * in question which implement or extend the given type.
     *
     * @param <T>       Type of item to search in the navigation tree
     * @param server    The server whose nodes to look for in the navigation tree
     * @param type      The navigation node type to search for
     * @return          All nodes of type <T> of the given server, empty if no match was found
     * @see #findNavigationItemsOfServerByType(Server, java.lang.Class)
     */
    public <T extends Node> Collection<T> findNodesOfServerByType(Server server, final Class<? extends T> type) {
        ServerNavigationItem server_item = findServerNavigationItemByServer(server);
        if (server_item != null) {
            Node server_node = findNodeByNavigationItem(server_item);
            if (server_node != null) {
                // Nodes come back unwrapped, and the search walks the original children, so an
                // active filter does not hide matches here.
                return _findNodesByType(server_node, type);
            }
        }

        // An empty list means the server or its node was not found.
        return Collections.emptyList();
    }

    /**
     * Tries to find all instances inside the navigation tree of the server
     * in question which implement or extend the given type.
     *
     * @param <T>       Type of navigation item to search in the navigation tree
     * @param server    The server whose navigation items to look for in the navigation tree
     * @param type      The navigation node type to search for
     * @return          Either all navigation items of type <T> of the given server, an empty
     *                  list if the server was not found or null if no match was found
     * @see #findNodesOfServerByType(Server, java.lang.Class)
     */
    public <T extends NavigationItem> Collection<T> findNavigationItemsOfServerByType(Server server, final Class<? extends T> type) {
        ServerNavigationItem server_item = findServerNavigationItemByServer(server);
        if (server_item != null) {
            Node server_node = findNodeByNavigationItem(server_item);
            if (server_node != null) {
                // This can return null when the server is found but has no matching items. A
                // missing server or node gives an empty list instead.
                return _findNavigationItemsByType(server_node, type);
            }
        }

        return Collections.emptyList();
    }

    /**
     * Recursively search the given root node for navigation items which may implement
     * or extend the given type.
     * 
     * @param <T>   The navigation item type to search in the navigation tree
     * @param node  The root node at which to start the search
     * @param type  The navigation item type to look for
     * @return      A list of all found navigation items of the given type or null if no matching
     *              instance was found
     */
    private <T extends NavigationItem> Collection<T> _findNavigationItemsByType(Node node,
            final Class<? extends T> type) {
        Collection<T> ret = new ArrayList<T>();
        // First unwrap current node
        Node originalNode = node;
        if (node instanceof NavigationFilterNode) {
            originalNode = ((NavigationFilterNode)node).getOriginal();
        }
        // Then check if current node represents a matching navigation item
        NavigationItem nodeNavItem = originalNode.getLookup().lookup(
                NavigationItem.class);
        if (nodeNavItem != null && type.isInstance(nodeNavItem)) {
            ret.add((T)nodeNavItem);
        }
        // Recursively iterate over children if the given node element is not a leaf
        if (!originalNode.isLeaf()) {
            // The leaf test uses the unwrapped node, but the children come from the node as given.
            // Under a filter, only the children the filter kept are visited.
            for (Node child : node.getChildren().getNodes()) {
                Collection<T> itemNodeList = _findNavigationItemsByType(child, type);
                if (itemNodeList != null && !itemNodeList.isEmpty()) {
                    ret.addAll(itemNodeList);
                }
            }
        }

        // An empty result becomes null, which is why the loop above checks for both null and
        // empty.
        if (!ret.isEmpty()) {
            return ret;
        }

        return null;
    }
    
    /**
     * Tries to find the navigation item given as param inside the navigation tree.
     * 
     * @param item  The navigation item to find inside the navigation tree of this component
     * @return      Either the tree node representing the navigation object or null
     */
    public Node findNodeByNavigationItem(final NavigationItem item) {
        return _findNodeByNavigationItem(em.getRootContext(), item);
    }
    
    /**
     * Recursively iterates over the given root node to find a node 
     * representing the given navigation item.
     * 
     * @param  node     The node to analyze as to whether it represents a matching
     *                  navigation item node
     * @param  item     The navigation item to find inside the navigation tree
     * @return          The navigation node or <code>null</code> if no node was found
     */
    private Node _findNodeByNavigationItem(Node node, final NavigationItem item) {
        Node originalNode = node;
        if (node instanceof NavigationFilterNode) {
            originalNode = ((NavigationFilterNode)node).getOriginal();
        }
        // First check if current node represents the searched item
        NavigationItem nodeNavItem = originalNode.getLookup().lookup(
                NavigationItem.class);
        // Items are compared with equals, not by identity.
        if (nodeNavItem != null && nodeNavItem.equals(item)) {
            // Returns the node as found, which may be the filter wrapper, so it belongs to the
            // tree currently shown.
            return node;
        }
        
        // Recursively iterate over children
        if (!node.isLeaf()) {
            for (Node child : node.getChildren().getNodes()) {
                Node itemNode = _findNodeByNavigationItem(child, item);
                if (itemNode != null) {
                    return itemNode;
                }
            }
        }
        
        return null;
    }

    /**
     * Recursively search the given root node for inner nodes which may implement
     * or extend the given type.
     *
     * @param <T>   Type of node to search in the navigation tree
     * @param node  The root node at which to start the search
     * @param type  The node type to look for
     * @return      A list of all found nodes of the given type
     */
    private <T extends Node> Collection<T> _findNodesByType(Node node,
            final Class<? extends T> type) {
        Collection<T> ret = new ArrayList<T>();
        // First unwrap current node
        Node originalNode = node;
        if (node instanceof NavigationFilterNode) {
            originalNode = ((NavigationFilterNode)node).getOriginal();
        }
        // Then check if current node is of the matching type
        if (type.isInstance(originalNode)) {
            ret.add((T)originalNode);
        }
        // Recursively iterate over children if the given node element is not a leaf
        if (!originalNode.isLeaf()) {
            // Unlike the item search, children come from the unwrapped node here. The result never
            // holds filter wrappers and is never null.
            for (Node child : originalNode.getChildren().getNodes()) {
                Collection<T> childNodes = _findNodesByType(child, type);
                if (!childNodes.isEmpty()) {
                    ret.addAll(childNodes);
                }
            }
        }

        return ret;
    }

    /**
     * Recursively find all expanded nodes of the root node including all of its 
     * children and store them to the expanded nodes list.
     * 
     * @param root The root node to find all expanded nodes for
     */
    public void findExpandedNodes(Node root) {
        findExpandedNodes(root, expandedNodes);
    }
    
    /**
     * Recursively find all expanded nodes of the root node including all of its 
     * children and store them in the given expanded nodes list.
     * 
     * @param root              Root node to start the search recursively
     * @param expandedNodes     List to store the found expanded nodes
     */
    private void findExpandedNodes(Node root, List<NavigationItem> expandedNodes) {
        // Save selection which we need to reset after search
        selectedNodes = em.getSelectedNodes();
        // Clearing first means each call replaces the record rather than adding to it. The
        // selection saved above also overwrites any earlier saved one.
        expandedNodes.clear();
        _findExpandedNodes(root, expandedNodes);
    }
    
    /**
     * Recursively search for expanded nodes in the given root node and all of
     * its children and store them in the given expanded nodes list.
     * 
     * @param node              Root node to start the search recursively
     * @param expandedNodes     List to store the found expanded nodes
     */
    private void _findExpandedNodes(Node node, List<NavigationItem> expandedNodes) {
        Node originalNode = node;
        if (node != null && node instanceof NavigationFilterNode) {
            originalNode = ((NavigationFilterNode)node).getOriginal();
        }
        
        if (node != null && !node.isLeaf()) {
            NavigationItem navItem = originalNode.getLookup().lookup(NavigationItem.class);
            // A node is recorded only when it is expanded and backed by a navigation item; the
            // expanded children of any expanded node, such as the root, are visited. Items are
            // stored instead of nodes so the record still matches after the tree is re-wrapped,
            // since the restore step compares items with equals.
            if (view.isExpanded(node)) {
                if (navItem != null) {
                    expandedNodes.add(navItem);
                }
                for (Node child : node.getChildren().getNodes()) {
                    if (view.isExpanded(child)) {
                        _findExpandedNodes(child, expandedNodes);
                    }
                }
            }

        }
    }

    /**
     * Expand all nodes which are stored in the expanded nodes list.
     * 
     * @param root Root node to recursively expand all of its children which expanded nodes
     *             are stored in this component.
     */
    public void expandOriginalNodes(Node root) {
        // This uses the component's own record, separate from the one kept for filtering.
        expandOriginalNodes(root, expandedNodes);
    }

    /**
     * Expand the given root node and all of its children if they are contained
     * in the list of expanded nodes given by the parameter. Then reset the list.
     * 
     * @param root              Root of tree to expand all nodes contained in the
     *                          expandedNodes list
     * @param expandedNodes     List of all nodes which were expanded by the user
     */
    private void expandOriginalNodes(Node root, List<NavigationItem> expandedNodes) {
        // First expand all filtered nodes to be able to select all original nodes
        // which were expanded before
        _expandOriginalNodes(root, expandedNodes);

        // Empty expanded nodes storage after the nodes are expanded again
        expandedNodes.clear();

        // Now re-select all nodes whichh were selected before
        if (selectedNodes != null && selectedNodes.length > 0) {
            try {
                // Restores the selection saved by the last findExpandedNodes call. It is used once
                // and dropped in finally, even when the change is vetoed.
                em.setSelectedNodes(selectedNodes);
            } catch (PropertyVetoException ex) {
                Exceptions.printStackTrace(ex);
            } finally {
                selectedNodes = null;
            }
        }
    }
    
    /**
     * Expand the given root node and all of its children which are contained in the
     * given list of previously expanded nodes.
     * 
     * @param root              Root of tree to expand if containing a matching node 
     *                          from the expanded nodes list
     * @param expandedNodes     List of all nodes which were expanded by the user before
     */
    private void _expandOriginalNodes(Node root, List<NavigationItem> expandedNodes) {
        Node originalNode = root;
        if (root != null && root instanceof NavigationFilterNode) {
            originalNode = ((NavigationFilterNode)root).getOriginal();
        }

        // Recurse to all children if current node is not a leaf
        if (root != null && !root.isLeaf()) {
            NavigationItem nodeNavItem = originalNode.getLookup().lookup(NavigationItem.class);
            // The record never holds null, so nodes without a navigation item are never expanded
            // here. Children are visited whether or not their parent was expanded.
            if (expandedNodes.contains(nodeNavItem)) {
                view.expandNode(root);
            }
            for (Node child : root.getChildren().getNodes()) {
                _expandOriginalNodes(child, expandedNodes);
            }
        }
    }

    /**
     * Asks the underlying view whether the given node is expanded in the navigation tree.
     * 
     * @param node  Node for which to find out whether it is expanded in the tree view
     * @return      Whether the node is expanded or not
     */
    public boolean isNodeExpanded(Node node) throws Exception {
        return view.isExpanded(node);
    }

    /**
     * Expands the given node in the navigation tree view.
     * 
     * @param node  Node to expand
     */
    public void expandNode(Node node) throws Exception {
        view.expandNode(node);
    }

    /**
     * The root node of the navigation tree whose children are the top level
     * navigation nodes. It also assigns the navigation display name and the
     * navigation icon to the root node.
     */
    private class NavigationRootNode extends AbstractNode {
        
        public NavigationRootNode() {
            super(new TopLevelNavigationChildren());
        }

        @Override
        public String getDisplayName() {
            return NbBundle.getMessage(NavigationTopComponent.class, 
                    "NavigationTopComponent.rootNode.name");
        }
        
        @Override
        public Image getIcon(int type) {
            return ImageUtilities.loadImage("de/seldelia/idm/core/filter.png");
        }
        
        @Override
        public Image getOpenedIcon(int type) {
            // The opened and closed states share the same icon.
            return getIcon(type);
        }
    }
}

package de.seldelia.idm.remote.server.gui;

import de.seldelia.idm.core.gui.navigation.api.Device;
import de.seldelia.idm.core.gui.navigation.api.NavigationItem;
import de.seldelia.idm.core.gui.navigation.api.impl.NavigationItemNode;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.tree.TreeSelectionModel;

import org.openide.explorer.ExplorerManager;
import org.openide.explorer.view.BeanTreeView;
import org.openide.nodes.AbstractNode;
import org.openide.nodes.Children;
import org.openide.nodes.Node;
import org.openide.util.NbBundle;

/**
 * Shows a tree of units, of which one can be chosen.
 */
public class UnitSelectionPanel extends JPanel implements ExplorerManager.Provider {

    private final ExplorerManager em = new ExplorerManager();
    private final BeanTreeView view = new BeanTreeView();

    /**
     * @param deviceType the type of the units offered
     */
    public UnitSelectionPanel(Device.DeviceType deviceType) {
        super(new BorderLayout(0, 6));
        add(new JLabel(NbBundle.getMessage(UnitSelectionPanel.class, "UnitSelectionPanel.message", deviceType)), BorderLayout.NORTH);
        view.setRootVisible(false);
        view.setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        view.setPreferredSize(new Dimension(350, 300));
        add(view, BorderLayout.CENTER);
        setUnits(null);
    }

    @Override
    public ExplorerManager getExplorerManager() {
        return em;
    }

    /**
     * @param root the root of the units to offer; null offers none
     */
    public void setUnits(NavigationItem root) {
        em.setRootContext(root == null ? new AbstractNode(Children.LEAF) : new NavigationItemNode(root));
        view.expandAll();
    }

    /**
     * @return the item of the chosen node, or null when none is chosen
     */
    public NavigationItem getSelectedUnit() {
        Node[] selected = em.getSelectedNodes();
        return selected.length == 1 ? selected[0].getLookup().lookup(NavigationItem.class) : null;
    }
}

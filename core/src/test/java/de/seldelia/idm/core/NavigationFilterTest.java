/*
 * Opens the navigation pane, expands Local, Favorites and Devices, selects Callback, and then
 * types "SENSOR" into the filter field. The tree must keep only the matching nodes and their
 * ancestors, and with match case on nothing matches. The clear button must then restore the
 * original root, the expansion and the selection. Node lookups and tree walks run on the EDT and
 * go by display names.
 */
package de.seldelia.idm.core;

import de.seldelia.idm.core.gui.navigation.NavigationTopComponent;
import de.seldelia.idm.core.gui.navigation.nodes.NavigationFilterNode;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JTextField;
import javax.swing.JToggleButton;

import org.junit.Test;
import org.openide.explorer.ExplorerManager;
import org.openide.nodes.Node;

import static de.seldelia.idm.core.TestPlatform.onEdt;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Types into the navigation pane's filter field, switches on "match case", then clears the
 * filter with its button.
 */
public class NavigationFilterTest {

    @Test
    public void filterByNameThenClearRestoresExpansionAndSelection() throws Exception {
        TestPlatform.start();
        NavigationTopComponent pane = TestPlatform.openNavigation();
        ExplorerManager em = pane.getExplorerManager();
        // Nodes are looked up, expanded and selected on the EDT; the Devices node is kept so its
        // expansion can be checked after clearing.
        Node devices = onEdt(() -> {
            Node local = child(em.getRootContext(), "Local");
            Node favorites = child(local, "Favorites");
            Node found = child(favorites, "Devices");
            pane.expandNode(local);
            pane.expandNode(favorites);
            pane.expandNode(found);
            // Callback sits directly under Local, not under Favorites.
            em.setSelectedNodes(new Node[]{child(local, "Callback")});
            return found;
        });

        JCheckBox matchCase = TestPlatform.find(pane, JCheckBox.class, null);
        // The filter field is searched for next to the match-case box, so another text field in
        // the pane cannot be picked up.
        JTextField field = TestPlatform.find(matchCase.getParent(), JTextField.class, null);
        onEdt(() -> {
            // Matching ignores case by default, so Sensor One and Sensor Two remain along with
            // their ancestors, while unit beta, Camera, Gateway and Callback drop out.
            field.setText("SENSOR");
            return null;
        });
        assertEquals(List.of("Navigation", "Local", "Favorites", "Devices", "Unit Alpha", "Sensor One", "Sensor Two"),
                onEdt(() -> shown(em.getRootContext(), new ArrayList<>())));

        onEdt(() -> {
            // The match-case box only shows after the toggle is clicked, so the toggle comes
            // first.
            TestPlatform.find(field.getParent(), JToggleButton.class, null).doClick();
            assertTrue("the toggle shows the match-case box", matchCase.isVisible());
            matchCase.doClick();
            return null;
        });
        // With case matched, no name contains "SENSOR", so only the root remains.
        assertEquals(List.of("Navigation"), onEdt(() -> shown(em.getRootContext(), new ArrayList<>())));

        onEdt(() -> {
            // The JButton next to the field clears the filter.
            TestPlatform.find(field.getParent(), JButton.class, null).doClick();
            return null;
        });
        assertEquals("", field.getText());
        // While a filter is active the root context is a NavigationFilterNode; after clearing, the
        // original root has to be back and Devices expanded again.
        assertTrue(onEdt(() -> !(em.getRootContext() instanceof NavigationFilterNode) && pane.isNodeExpanded(devices)));
        assertArrayEquals(new String[]{"Callback"}, onEdt(() -> names(em.getSelectedNodes())));
    }

    private static Node child(Node parent, String name) {
        // getNodes(true) asks for the complete child list instead of a possibly partial one.
        for (Node node : parent.getChildren().getNodes(true)) {
            if (name.equals(node.getDisplayName())) {
                return node;
            }
        }
        // Fails the test and names the missing node and its parent.
        throw new AssertionError(name + " not under " + parent.getDisplayName());
    }

    /**
     * Depth-first and pre-order: each parent is listed before its children, in child order.
     */
    private static List<String> shown(Node node, List<String> names) {
        names.add(node.getDisplayName());
        for (Node child : node.getChildren().getNodes(true)) {
            shown(child, names);
        }
        return names;
    }

    private static String[] names(Node[] nodes) {
        String[] names = new String[nodes.length];
        for (int i = 0; i < nodes.length; i++) {
            names[i] = nodes[i].getDisplayName();
        }
        return names;
    }
}

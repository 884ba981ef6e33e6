package de.seldelia.idm.core;

import de.seldelia.idm.core.gui.navigation.api.NavigationItem;
import de.seldelia.idm.core.gui.navigation.api.NavigationManager;
import de.seldelia.idm.core.gui.navigation.api.impl.LocalNavigationItem;
import de.seldelia.idm.core.gui.navigation.api.impl.LocalNavigationManager;
import de.seldelia.idm.core.gui.navigation.api.impl.NavigationItemNode;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.openide.modules.ModuleInstall;
import org.openide.nodes.Node;
import org.openide.util.Lookup;

import static org.junit.Assert.assertEquals;
import static de.seldelia.idm.core.TestPlatform.onEdt;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Starts and stops the core module: the local branch comes from the favorites providers, and the
 * favorites are saved when the program exits. A node is made for an item while the item fires a
 * change under its own lock, and the nodes that a change of an item's children replaced are let go.
 */
public class LocalNavigationTest {

    @Test
    public void startBuildsTheLocalBranchAndExitSavesTheFavorites() throws Exception {
        ModuleInstall installer = CoreStartTest.installerOf("de.seldelia.idm.core");
        installer.restored();
        LocalNavigationManager manager = Lookup.getDefault().lookup(LocalNavigationManager.class);
        assertTrue(Lookup.getDefault().lookupAll(NavigationManager.class).contains(manager));
        List<String> devices = new ArrayList<>();
        for (NavigationItem item : manager.getFavorites().getChildren()) {
            if (item.getName().equals("Devices")) {
                item.getChildren().forEach(child -> devices.add(child.getName()));
            }
        }
        assertEquals(List.of("Unit Alpha", "unit beta", "Gateway"), devices);

        installer.close();
        assertTrue("saved before the program ends", TestPlatform.TestDevices.stored);
    }

    /** The reload fires under the item's lock and waits for Children.MUTEX, under which nodes are made. */
    @Test
    public void aNodeIsMadeWhileItsItemHoldsItsLock() throws Exception {
        NavigationItem item = new LocalNavigationItem("Units");
        Thread explorer = new Thread(() -> new NavigationItemNode(item));
        synchronized (item) {
            explorer.start();
            explorer.join(5000);
            assertFalse("the node does not wait for the item's lock", explorer.isAlive());
        }
    }

    /** Adding an item rebuilds its parent's child nodes; the nodes that the rebuild replaced are let go. */
    @Test
    public void nodesReplacedOnAChildrenChangeAreLetGo() throws Exception {
        NavigationItem devices = new LocalNavigationItem("Devices");
        new LocalNavigationItem("Sensor One", new LocalNavigationItem("Unit Alpha", devices));
        Node node = new NavigationItemNode(devices);
        WeakReference<Node> replaced = new WeakReference<>(onEdt(() -> node.getChildren().getNodes(true)[0]));
        onEdt(() -> {
            devices.addChild(new LocalNavigationItem("Gateway"));
            return null;
        });
        assertEquals(2, (int) onEdt(() -> node.getChildren().getNodes(true).length));
        for (int i = 0; i < 50 && replaced.get() != null; i++) {
            System.gc();
            Thread.sleep(100);
        }
        assertNull("the item no longer holds the replaced node", replaced.get());
    }
}

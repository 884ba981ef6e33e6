package de.seldelia.idm.core;

import de.seldelia.idm.core.gui.navigation.NavigationTopComponent;
import de.seldelia.idm.core.gui.navigation.api.NavigationItem;
import de.seldelia.idm.core.gui.navigation.api.favorites.FavoritesChildrenProviderFactory;
import de.seldelia.idm.core.gui.navigation.api.impl.LocalNavigationItem;

import java.awt.EventQueue;
import java.awt.Frame;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.jar.Manifest;

import org.junit.Test;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.modules.ModuleInstall;
import org.openide.nodes.Node;
import org.openide.util.lookup.ServiceProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Starts the core module as the platform does: its installer from the module manifest, its
 * registered services and layer, then looks at the main window and the navigation pane.
 */
public class CoreStartTest {

    static ModuleInstall installerOf(String codeNameBase) throws Exception {
        for (URL url : Collections.list(CoreStartTest.class.getClassLoader().getResources("META-INF/MANIFEST.MF"))) {
            Manifest manifest = new Manifest(url.openStream());
            if (codeNameBase.equals(manifest.getMainAttributes().getValue("OpenIDE-Module"))) {
                String installer = manifest.getMainAttributes().getValue("OpenIDE-Module-Install");
                return (ModuleInstall) Class.forName(installer.replace(".class", "").replace('/', '.')).getDeclaredConstructor().newInstance();
            }
        }
        throw new AssertionError("no module " + codeNameBase);
    }

    @Test
    public void startShowsMainWindowAndNavigationPane() throws Exception {
        installerOf("de.seldelia.idm.core").restored();

        boolean mainWindow = false;
        for (Frame frame : Frame.getFrames()) {
            mainWindow |= frame instanceof RootFrame && "NbMainWindow".equals(frame.getName());
        }
        assertTrue("the main window is the core's frame", mainWindow);

        FileObject ref = FileUtil.getConfigFile("Windows2/Modes/explorer/NavigationTopComponent.wstcref");
        assertNotNull("the pane is docked in the explorer area", ref);
        assertTrue("and opened at start", ref.asText().contains("<state opened=\"true\"/>"));
        FileObject menu = FileUtil.getConfigFile("Menu/Window/de-seldelia-idm-core-gui-navigation-NavigationTopComponent.shadow");
        assertNotNull("the Window menu opens it", FileUtil.getConfigFile((String) menu.getAttribute("originalFile")));

        List<String> shown = new ArrayList<>();
        EventQueue.invokeAndWait(() -> {
            Node root = NavigationTopComponent.findInstance().getExplorerManager().getRootContext();
            for (Node node : root.getChildren().getNodes(true)) {
                shown.add(node.getDisplayName());
                for (Node child : node.getChildren().getNodes(true)) {
                    shown.add(node.getDisplayName() + "/" + child.getDisplayName());
                }
            }
        });
        assertEquals(List.of("Local", "Local/Favorites", "Local/Callback"), shown);
    }

    /** A favorites provider of this test, so that the local branch is shown. */
    @ServiceProvider(service = FavoritesChildrenProviderFactory.class)
    public static class TestFavorites implements FavoritesChildrenProviderFactory {

        @Override
        public NavigationItem getNavigationItem() {
            return new LocalNavigationItem("Test favorites");
        }

        @Override
        public List<NavigationItem> load() {
            return Collections.emptyList();
        }

        @Override
        public void store() {
        }
    }
}

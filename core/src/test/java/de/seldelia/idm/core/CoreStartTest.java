/*
 * Starts the core module once for this class by creating the installer named in its manifest and
 * calling restored, then checks what the start left behind: the main frame, the pane's window and
 * menu entries, the navigation tree that is shown, and the refusal of a self-signed HTTPS
 * certificate. Each test calls startCore first, so whichever runs first does the start.
 */
package de.seldelia.idm.core;

import de.seldelia.idm.core.gui.navigation.NavigationTopComponent;
import de.seldelia.idm.core.gui.navigation.api.NavigationItem;
import de.seldelia.idm.core.gui.navigation.api.favorites.FavoritesChildrenProviderFactory;
import de.seldelia.idm.core.gui.navigation.api.impl.LocalNavigationItem;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.EventQueue;
import java.awt.Frame;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.jar.Manifest;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;

import org.junit.Test;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.modules.ModuleInstall;
import org.openide.nodes.Node;
import org.openide.util.lookup.ServiceProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Starts the core module as the platform does: its installer from the module manifest, its
 * registered services and layer, then looks at the main window and the navigation pane, and at
 * the checking of server certificates.
 */
public class CoreStartTest {

    /**
     * Static, so it spans every test of the class; it is read and set only inside the synchronized
     * startCore.
     */
    private static boolean started;

    /** Starts the core module once for the tests of this class. */
    private static synchronized void startCore() throws Exception {
        if (!started) {
            installerOf("de.seldelia.idm.core").restored();
            started = true;
        }
    }

    /**
     * Scans every MANIFEST.MF on the class path for the one whose OpenIDE-Module equals the code
     * name base exactly, so a value with a suffix such as "/1" would not match.
     */
    static ModuleInstall installerOf(String codeNameBase) throws Exception {
        for (URL url : Collections.list(CoreStartTest.class.getClassLoader().getResources("META-INF/MANIFEST.MF"))) {
            Manifest manifest = new Manifest(url.openStream());
            if (codeNameBase.equals(manifest.getMainAttributes().getValue("OpenIDE-Module"))) {
                String installer = manifest.getMainAttributes().getValue("OpenIDE-Module-Install");
                // The install attribute is a resource path such as "a/b/Installer.class"; dropping
                // ".class" and turning slashes into dots gives "a.b.Installer" for Class.forName.
                return (ModuleInstall) Class.forName(installer.replace(".class", "").replace('/', '.')).getDeclaredConstructor().newInstance();
            }
        }
        throw new AssertionError("no module " + codeNameBase);
    }

    @Test
    public void startShowsMainWindowAndNavigationPane() throws Exception {
        startCore();

        boolean mainWindow = false;
        for (Frame frame : Frame.getFrames()) {
            // The flag turns true only for a RootFrame named NbMainWindow; other frames leave it
            // unchanged.
            mainWindow |= frame instanceof RootFrame && "NbMainWindow".equals(frame.getName());
        }
        assertTrue("the main window is the core's frame", mainWindow);

        // The window system's reference file for the pane in the explorer mode; its text holds the
        // opened state.
        FileObject ref = FileUtil.getConfigFile("Windows2/Modes/explorer/NavigationTopComponent.wstcref");
        assertNotNull("the pane is docked in the explorer area", ref);
        assertTrue("and opened at start", ref.asText().contains("<state opened=\"true\"/>"));
        FileObject menu = FileUtil.getConfigFile("Menu/Window/de-seldelia-idm-core-gui-navigation-NavigationTopComponent.shadow");
        // The menu entry is a shadow, and the file named by its originalFile attribute must exist.
        assertNotNull("the Window menu opens it", FileUtil.getConfigFile((String) menu.getAttribute("originalFile")));

        List<String> shown = new ArrayList<>();
        // Nodes are read on the event thread, and getNodes(true) waits for children that are
        // computed lazily, so the list is complete when invokeAndWait returns.
        EventQueue.invokeAndWait(() -> {
            Node root = NavigationTopComponent.findInstance().getExplorerManager().getRootContext();
            for (Node node : root.getChildren().getNodes(true)) {
                shown.add(node.getDisplayName());
                for (Node child : node.getChildren().getNodes(true)) {
                    shown.add(node.getDisplayName() + "/" + child.getDisplayName());
                }
            }
        });
        // Two levels are collected, parents and then "parent/child"; the exact match allows only
        // Local at the top, with these two children in this order.
        assertEquals(List.of("Local", "Local/Favorites", "Local/Callback"), shown);
    }

    /** After the start, an HTTPS server whose certificate no trust store holds is refused. */
    @Test
    public void httpsServerWithAnUntrustedCertificateIsRefused() throws Exception {
        startCore();
        // nanoTime keeps the file names of runs apart; the file is removed when the JVM exits.
        File store = new File(System.getProperty("java.io.tmpdir"), "CoreStartTest-" + System.nanoTime() + ".p12");
        store.deleteOnExit();
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair",
                "-alias", "server", "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-validity", "2",
                "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "changeit").redirectErrorStream(true).start();
        // The merged output is drained so that keytool cannot block on a full pipe before waitFor
        // returns.
        keytool.getInputStream().transferTo(OutputStream.nullOutputStream());
        assertEquals("a self-signed certificate for 127.0.0.1", 0, keytool.waitFor());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "changeit".toCharArray());
        SSLContext serverContext = SSLContext.getInstance("TLS");
        // Null trust managers and a null random source take the defaults; the server only needs
        // its key.
        serverContext.init(keyManagers.getKeyManagers(), null, null);
        // Port 0 lets the system pick a free loopback port, which is read back through getAddress.
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(serverContext));
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            // The client uses the default HTTPS setup as the module start left it; getResponseCode
            // forces the handshake.
            HttpsURLConnection connection = (HttpsURLConnection) new URL("https://127.0.0.1:" + server.getAddress().getPort() + "/").openConnection();
            connection.getResponseCode();
            fail("the connection trusted a certificate that no trust store holds");
        } catch (SSLHandshakeException expected) {
            // refused
        } finally {
            // Stops the server without delay, whether the handshake failed or not.
            server.stop(0);
        }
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

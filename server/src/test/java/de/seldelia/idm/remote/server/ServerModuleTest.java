/*
 * Starts the server module as the platform would, by seeding the saved-server preference and
 * running the installer that a class-path manifest names. It then drives the Servers branch of the
 * navigation tree through its context-menu actions and checks what the module writes back to that
 * preference. AnsweringDialogDisplayer answers every dialog through the static answer function,
 * which each dialog-showing test sets before it acts, and RecordingURLDisplayer collects browser
 * calls in shownURLs. All tests share one module start and one preference store, so servers added
 * by one test remain for the others, and each test adds its server under a name of its own. The
 * remaining tests check the HTTP clients' proxy credentials, the push-stream reader, unit tree
 * node keys, per-server permissions and the check-box tree directly.
 */
package de.seldelia.idm.remote.server;

import de.seldelia.idm.core.gui.navigation.NavigationTopComponent;
import de.seldelia.idm.core.gui.navigation.api.EFMServerData;
import de.seldelia.idm.licensing.api.PermissionHandler;
import de.seldelia.idm.licensing.api.PermissionHandlerFactory;
import de.seldelia.idm.remote.server.actions.AddServerAction;
import de.seldelia.idm.remote.server.actions.server.OpenAdministrationAction;
import de.seldelia.idm.remote.server.actions.server.OpenPortalAction;
import de.seldelia.idm.remote.server.actions.server.RemoveServerAction;
import de.seldelia.idm.remote.server.api.EFMServer;
import de.seldelia.idm.remote.server.api.EFMServerFactory;
import de.seldelia.idm.remote.server.api.impl.HttpClient4Factory;
import de.seldelia.idm.remote.server.api.impl.HttpClientFactory;
import de.seldelia.idm.remote.server.communication.api.ClientListener;
import de.seldelia.idm.remote.server.communication.api.ClientWatchdog;
import de.seldelia.idm.remote.server.communication.api.ConnectionReader;
import de.seldelia.idm.remote.server.communication.api.UnitTreeNode;
import de.seldelia.idm.remote.server.gui.AddServerPanel;
import de.seldelia.idm.remote.server.navigation.nodes.selectable.SelectableNode;
import de.seldelia.idm.remote.server.navigation.nodes.selectable.TreeSelectionPanel;
import de.seldelia.idm.remote.server.services.RemoteNavigationManagerImpl;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.beans.PropertyChangeEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.jar.Manifest;

import javax.swing.Action;
import javax.swing.JComboBox;
import javax.swing.JTextField;

import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.BasicScheme;
import org.apache.commons.httpclient.auth.CredentialsProvider;
import org.apache.http.auth.AuthScope;
import org.apache.http.impl.client.DefaultHttpClient;
import org.junit.BeforeClass;
import org.junit.Test;
import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.awt.HtmlBrowser;
import org.openide.modules.ModuleInstall;
import org.openide.nodes.AbstractNode;
import org.openide.nodes.Children;
import org.openide.nodes.Node;
import org.openide.nodes.NodeAdapter;
import org.openide.util.ContextAwareAction;
import org.openide.util.NbPreferences;
import org.openide.util.NetworkSettings;
import org.openide.util.lookup.Lookups;
import org.openide.util.lookup.ServiceProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The server module as the platform starts it: its installer from the module manifest, its
 * registered services and actions; the jobs of the servers branch without a login.
 */
public class ServerModuleTest {

    /** Answers the dialogs the program shows; set by each test. */
    static Function<NotifyDescriptor, Object> answer;
    /**
     * Filled by RecordingURLDisplayer and never emptied by it, so a test that reads it must clear
     * it first.
     */
    static final List<URL> shownURLs = new ArrayList<>();

    /**
     * Runs once for the whole class, before any test. A missing matching manifest installs
     * nothing, and serversRoot then fails its assertion.
     */
    @BeforeClass
    public static void start() throws Exception {
        // a server saved by an earlier run of the program
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // Closing the stream flushes the serialized list into saved before toByteArray is read
        // below.
        try (ObjectOutputStream out = new ObjectOutputStream(saved)) {
            // The preference holds the whole server list as one Java-serialized object, the same
            // form savedServers casts back to a List of EFMServerData.
            out.writeObject(new ArrayList<>(List.of(new EFMServerData("Saved", "http://saved.example:8080"))));
        }
        // This is written before the installer runs, so the module finds one saved server on start
        // and shows it as "Saved".
        NbPreferences.forModule(RemoteNavigationManagerImpl.class).putByteArray("configuredServers", saved.toByteArray());
        // getResources returns the manifest of every jar and class folder on the test class path,
        // not just the first.
        for (URL url : Collections.list(ServerModuleTest.class.getClassLoader().getResources("META-INF/MANIFEST.MF"))) {
            String installer = new Manifest(url.openStream()).getMainAttributes().getValue("OpenIDE-Module-Install");
            // The module manifest names its installer as a slash path ending in .class, so the
            // comparison is against that exact form.
            if ("de/seldelia/idm/remote/server/Installer.class".equals(installer)) {
                ((ModuleInstall) Class.forName("de.seldelia.idm.remote.server.Installer").getDeclaredConstructor().newInstance()).restored();
            }
        }
    }

    /**
     * The lookup runs on the event thread, and the one-element array carries the result out of the
     * lambda, which cannot assign a local variable. If two children were named "Servers", the last
     * one would win.
     */
    private static Node serversRoot() throws Exception {
        Node[] root = new Node[1];
        EventQueue.invokeAndWait(() -> {
            // Passing true makes getNodes wait until lazily computed children are ready, so a
            // freshly added server is already listed.
            for (Node node : NavigationTopComponent.findInstance().getExplorerManager().getRootContext().getChildren().getNodes(true)) {
                if ("Servers".equals(node.getDisplayName())) {
                    root[0] = node;
                }
            }
        });
        assertNotNull("the Servers branch is shown", root[0]);
        return root[0];
    }

    /**
     * Returns null when no server has that name. The removal test relies on this instead of an
     * exception.
     */
    private static Node server(String name) throws Exception {
        for (Node node : serversRoot().getChildren().getNodes(true)) {
            if (name.equals(node.getDisplayName())) {
                return node;
            }
        }
        return null;
    }

    /** Runs the node's context-menu action of the given class, as the popup menu does. */
    private static void perform(Node node, Class<?> actionClass) {
        // getActions(true) gives the context-menu actions, and the first one of the requested
        // class is used. If that action is not a ContextAwareAction, the cast throws
        // ClassCastException instead of reporting a missing action.
        for (Action action : node.getActions(true)) {
            if (actionClass.isInstance(action)) {
                ((ContextAwareAction) action).createContextAwareInstance(node.getLookup()).actionPerformed(null);
                return;
            }
        }
        // Reached when no action of that class is in the menu, so the test fails with the action
        // and node named.
        throw new AssertionError(actionClass.getSimpleName() + " is not in the menu of " + node.getDisplayName());
    }

    /** The names of the servers in the saved server list. */
    @SuppressWarnings("unchecked")
    private static List<String> savedServers() throws Exception {
        // start always seeds this key, so bytes is not null here. Without the seed,
        // ByteArrayInputStream would throw NullPointerException.
        byte[] bytes = NbPreferences.forModule(RemoteNavigationManagerImpl.class).getByteArray("configuredServers", null);
        List<String> names = new ArrayList<>();
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            for (EFMServerData data : (List<EFMServerData>) in.readObject()) {
                // Each entry reads as name, "=", then URL. For the seeded server that is "Saved="
                // followed by its URL.
                names.add(data.getServername() + "=" + data.getUrl());
            }
        }
        return names;
    }

    /**
     * Takes the index-th match in depth-first order of getComponents and throws
     * IndexOutOfBoundsException when there are fewer matches. The tests use text field 0 as the
     * name and text field 1 as the URL.
     */
    private static <T extends Component> T find(Container container, Class<T> type, int index) {
        List<T> found = new ArrayList<>();
        collect(container, type, found);
        return found.get(index);
    }

    /**
     * A matching container is added before its own descendants, so outer components come first in
     * the list.
     */
    private static <T extends Component> void collect(Container container, Class<T> type, List<T> found) {
        for (Component child : container.getComponents()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            if (child instanceof Container) {
                collect((Container) child, type, found);
            }
        }
    }

    @Test
    public void savedServersShowUnderTheServersRoot() throws Exception {
        assertNotNull(server("Saved"));
    }

    @Test
    public void addServerOffersTheAdaptersAndTakesTheURLForABlankName() throws Exception {
        List<Object> versions = new ArrayList<>();
        // This function answers the add dialog when the action calls notify. It records the
        // version choices, fills only the URL field and leaves the name blank.
        answer = descriptor -> {
            AddServerPanel panel = (AddServerPanel) descriptor.getMessage();
            JComboBox<?> box = find(panel, JComboBox.class, 0);
            for (int i = 0; i < box.getItemCount(); i++) {
                versions.add(box.getItemAt(i));
            }
            find(panel, JTextField.class, 1).setText("http://added.example:8080");
            return DialogDescriptor.OK_OPTION;
        };
        perform(serversRoot(), AddServerAction.class);

        // "Auto" comes first, and TestServerFactory's name is the only other entry, because that
        // factory is the one registered as a service here.
        assertEquals(List.of("Auto", TestServerFactory.NAME), versions);
        assertNotNull("a blank name takes the URL", server("http://added.example:8080"));
        // The blank name is stored as the URL too, so the saved entry has the URL on both sides of
        // "=".
        assertTrue(savedServers().contains("http://added.example:8080=http://added.example:8080"));
    }

    @Test
    public void renamingAndEditingAServerIsSaved() throws Exception {
        answer = descriptor -> {
            find((AddServerPanel) descriptor.getMessage(), JTextField.class, 0).setText("To edit");
            find((AddServerPanel) descriptor.getMessage(), JTextField.class, 1).setText("http://edit.example:8080");
            return DialogDescriptor.OK_OPTION;
        };
        perform(serversRoot(), AddServerAction.class);
        Node node = server("To edit");
        // The property set's order is checked below, and the URL cast further down depends on it.
        Node.Property<?>[] properties = node.getPropertySets()[0].getProperties();
        List<String> names = new ArrayList<>();
        for (Node.Property<?> property : properties) {
            names.add(property.getName());
        }
        assertEquals(List.of("servername", "url", "version", "tunnel", "infomanTunnel"), names);

        // Renaming through setName, as the explorer does, is expected to rename the server and
        // rewrite the saved list at once.
        node.setName("Edited");
        assertNotNull(server("Edited"));
        assertTrue(savedServers().contains("Edited=http://edit.example:8080"));

        @SuppressWarnings("unchecked")
        Node.Property<String> url = (Node.Property<String>) properties[1];
        url.setValue("http://moved.example:8080");
        // The saved list is passed as the failure message so a mismatch shows what was stored.
        assertTrue(savedServers().toString(), savedServers().contains("Edited=http://moved.example:8080"));
    }

    @Test
    public void aServerNodeThatAddingAServerReplacedIsLetGo() throws Exception {
        // A weak reference only, so this test itself does not keep the old "Saved" node alive.
        WeakReference<Node> replaced = new WeakReference<>(server("Saved"));
        answer = descriptor -> {
            find((AddServerPanel) descriptor.getMessage(), JTextField.class, 0).setText("Replacing");
            return DialogDescriptor.OK_OPTION;
        };
        // Adding a server is expected to rebuild the branch with new nodes, which replaces the one
        // referenced above.
        perform(serversRoot(), AddServerAction.class);
        assertNotNull(server("Replacing"));
        // Garbage collection is only requested, never forced, so this tries up to 50 times at 100
        // ms each, about five seconds, before giving up.
        for (int i = 0; i < 50 && replaced.get() != null; i++) {
            System.gc();
            Thread.sleep(100);
        }
        assertNull("the server data no longer holds the replaced node", replaced.get());
    }

    @Test
    public void removeServerAsksFirst() throws Exception {
        answer = descriptor -> {
            find((AddServerPanel) descriptor.getMessage(), JTextField.class, 0).setText("To remove");
            return DialogDescriptor.OK_OPTION;
        };
        perform(serversRoot(), AddServerAction.class);

        // The same answer function serves every dialog, so it is replaced before the confirmation.
        // The earlier function would try to cast that dialog's message to AddServerPanel.
        answer = descriptor -> NotifyDescriptor.NO_OPTION;
        perform(server("To remove"), RemoveServerAction.class);
        // Answering No leaves both the node and the saved list unchanged.
        assertNotNull("No keeps the server", server("To remove"));

        answer = descriptor -> NotifyDescriptor.YES_OPTION;
        perform(server("To remove"), RemoveServerAction.class);
        assertEquals(null, server("To remove"));
        // Answering Yes removes the node and also drops the server from the saved list.
        assertFalse(savedServers().toString().contains("To remove"));
    }

    @Test
    public void portalAndAdministrationOpenInTheBrowser() throws Exception {
        // Cleared because shownURLs is shared and never emptied elsewhere.
        shownURLs.clear();
        perform(server("Saved"), OpenPortalAction.class);
        perform(server("Saved"), OpenAdministrationAction.class);
        // Both URLs are the saved server's base URL with a fixed path appended, in the order the
        // actions ran.
        assertEquals(Arrays.asList(new URL("http://saved.example:8080/c/portal/login"),
                new URL("http://saved.example:8080/c/portal/layout?p_l_id=PUB.100.4")), shownURLs);
    }

    @Test
    public void permissionsAreKeptPerServer() {
        EFMServerData one = new EFMServerData("One", "http://one.example:8080");
        EFMServerData two = new EFMServerData("Two", "http://two.example:8080");
        PermissionHandler handler = PermissionHandlerFactory.getDefault();
        // Permissions are stored under each EFMServerData object, so the two servers get separate
        // role lists.
        handler.setPermissions(one, List.of("section.airportmap_admin"));
        handler.setPermissions(two, List.of(PermissionHandler.SUPERADMIN));

        // One granted role out of those asked for is enough; "other" is missing but the second
        // role is held.
        assertTrue(handler.hasPermissionForRoles(one, new String[]{"other", "section.airportmap_admin"}));
        assertFalse(handler.isSuperadmin(one));
        assertTrue(handler.isSuperadmin(two));
        // Here superadmin does not count as holding a role that was not given explicitly.
        assertFalse(handler.hasPermissionForRoles(two, new String[]{"section.airportmap_admin"}));

        // This clears only the second server's roles, and the first keeps its own.
        handler.removePermissions(two);
        assertFalse("logoff removes the permissions", handler.isSuperadmin(two));
        assertTrue(handler.hasPermissionForRoles(one, new String[]{"section.airportmap_admin"}));
    }

    /** Answers dialogs with {@link #answer}. */
    @ServiceProvider(service = DialogDisplayer.class, supersedes = "org.netbeans.core.windows.services.DialogDisplayerImpl")
    public static class AnsweringDialogDisplayer extends DialogDisplayer {

        @Override
        public Object notify(NotifyDescriptor descriptor) {
            // Throws NullPointerException if a test shows a dialog before setting answer.
            return answer.apply(descriptor);
        }

        @Override
        public java.awt.Dialog createDialog(DialogDescriptor descriptor) {
            // Any dialog built through createDialog fails the test, so the dialogs exercised here
            // must go through notify.
            throw new UnsupportedOperationException();
        }
    }

    /** Records the URLs shown. */
    @ServiceProvider(service = HtmlBrowser.URLDisplayer.class, position = 1)
    public static class RecordingURLDisplayer extends HtmlBrowser.URLDisplayer {

        @Override
        public void showURL(URL url) {
            // Records the URL instead of opening a browser, which lets the portal test compare
            // exact URLs.
            shownURLs.add(url);
        }
    }

    /** An adapter of this test, so that versions are offered. */
    @ServiceProvider(service = EFMServerFactory.class)
    public static class TestServerFactory implements EFMServerFactory {

        static final String NAME = "test 1.x";

        @Override
        public String getName() {
            return NAME;
        }

        @Override
        public EFMServer createInstance(EFMServerData serverData) {
            // Returns no server; the tests only read this factory's name from the version list.
            return null;
        }

        @Override
        public boolean canHandleVersion(String version) {
            return false;
        }
    }

    /** Both HTTP clients give a proxy with user and password in the network settings that password. */
    @Test
    public void theProxyGetsThePasswordOfTheNetworkSettings() throws Exception {
        DefaultHttpClient client4 = new DefaultHttpClient();
        // The target host is the one BehindProxy serves, so the client is configured with that
        // provider's proxy, user and password.
        HttpClient4Factory.configureHttpClient(client4, "http", BehindProxy.HOST, 8080, 8080, "/", 1000, 1000);
        // The credentials are looked up under the proxy's own host and its port 3128, not under
        // the target server's address.
        assertEquals("secret", client4.getCredentialsProvider().getCredentials(new AuthScope("proxy.example", 3128)).getPassword());

        org.apache.commons.httpclient.HttpClient client3 = new org.apache.commons.httpclient.HttpClient();
        HttpClientFactory.configureHttpClient(client3, "http", BehindProxy.HOST, 8080, 8080, "/", 1000, 1000);
        // The commons-httpclient 3 client keeps its credentials provider as a parameter under
        // CredentialsProvider.PROVIDER. It is asked with a Basic scheme and proxy set to true.
        CredentialsProvider provider = (CredentialsProvider) client3.getParams().getParameter(CredentialsProvider.PROVIDER);
        assertEquals("secret", ((UsernamePasswordCredentials) provider.getCredentials(new BasicScheme(), "proxy.example", 3128, true)).getPassword());
    }

    /** The push stream's reader hands pings to its watchdog, server times and events to its listeners. */
    @Test
    public void thePushStreamReaderForwardsServerTimesAndEvents() throws Exception {
        Map<String, Object> event = new HashMap<>();
        event.put("DataType", "SingleUnitEvent");
        event.put("UnitId", 4L);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(stream)) {
            // The stream is written in order as a ping marker, a Long server time and a map event
            // with unit id 4.
            for (Object object : new Object[] {"p", 1234L, event}) {
                out.writeObject(object);
            }
        }
        // The callbacks run on the reader's thread while the test reads the list after join, hence
        // a thread-safe list.
        List<Object> seen = new CopyOnWriteArrayList<>();
        // A one-element array lets the watchdog's callback reach the reader before the constructor
        // call has returned.
        ConnectionReader[] reader = new ConnectionReader[1];
        reader[0] = new ConnectionReader(null, new ObjectInputStream(new ByteArrayInputStream(stream.toByteArray())), new ClientWatchdog() {
            public void onEventReceived(long clientMillis) {
            }

            public void onPingReceived(long clientMillis) {
                seen.add("ping");
            }

            // At the end of the written objects the reader reports a connection error.
            // Disconnecting here ends the reader thread so that join returns.
            public void onConnectionError(Throwable t) {
                seen.add("end");
                reader[0].disconnect();
            }

            public void onMissingEvent() {
            }

            public void start() {
            }

            public void cancel(boolean mayInterruptIfRunning) {
            }
        });
        reader[0].addClientListener(new ClientListener() {
            public void onEvent(Map event) {
                seen.add(event.get("UnitId"));
            }

            public void onServerTime(long serverMillis) {
                seen.add(serverMillis);
            }
        });
        reader[0].start();
        // The ten-second bound makes a reader that never ends fail the assertion instead of
        // hanging the build.
        reader[0].join(10000);
        // Callbacks come in stream order, and "end" comes last, from the end of the data.
        assertEquals(List.of("ping", 1234L, 4L, "end"), seen);
    }

    /** Tree nodes of one unit are one key, whatever they show. */
    @Test
    public void unitTreeNodesOfOneUnitAreOneKey() {
        Set<UnitTreeNode> nodes = new HashSet<>();
        // Both nodes have unit id 4 and differ only in their names, so the set keeps one of them.
        nodes.add(new UnitTreeNode("Hamburg", 4, true));
        nodes.add(new UnitTreeNode("Hamburg Airport", 4, true));
        assertEquals(1, nodes.size());
    }

    /** Unchecking a group in the check-box tree redraws the check boxes of its units. */
    @Test
    public void uncheckingAGroupRedrawsTheCheckBoxesOfItsUnits() throws Exception {
        // The tree is a Units root with one group, Workshop, holding two units. Every node carries
        // a SelectableNode that starts checked.
        Children.Array units = new Children.Array();
        units.add(new Node[] {checkable("Tug 101", Children.LEAF), checkable("Loader 7", Children.LEAF)});
        Children.Array groups = new Children.Array();
        groups.add(new Node[] {checkable("Workshop", units)});
        List<String> redrawn = new CopyOnWriteArrayList<>();
        // The panel is a Swing component, so it is built and driven on the event thread.
        EventQueue.invokeAndWait(() -> {
            TreeSelectionPanel panel = new TreeSelectionPanel("Units:", "Unit", checkable("Units", groups));
            // The node comes from the panel's own explorer root rather than the node built above,
            // so the listeners attach to the nodes the panel shows.
            Node workshop = panel.getExplorerManager().getRootContext().getChildren().getNodes(true)[0];
            for (Node unit : workshop.getChildren().getNodes(true)) {
                unit.addNodeListener(new NodeAdapter() {
                    @Override
                    public void propertyChange(PropertyChangeEvent evt) {
                        // A display-name change stands for a redraw of that unit's check box.
                        if (Node.PROP_DISPLAY_NAME.equals(evt.getPropertyName())) {
                            redrawn.add(unit.getDisplayName());
                        }
                    }
                });
            }
            // The check state is changed through the SelectableNode in the group node's lookup, as
            // the check box would do it.
            workshop.getLookup().lookup(SelectableNode.class).setSelected(Boolean.FALSE);
        });
        // Each unit is redrawn once, in child order.
        assertEquals(List.of("Tug 101", "Loader 7"), redrawn);
    }

    private static Node checkable(String name, Children children) {
        // AbstractNode shows its name when no display name is set, so setName below also gives the
        // display name the tests match on.
        AbstractNode node = new AbstractNode(children, Lookups.singleton(new SelectableNode(Boolean.TRUE)));
        node.setName(name);
        return node;
    }

    /** Network settings with a proxy, user and password for the one host {@link #HOST}. */
    @ServiceProvider(service = NetworkSettings.ProxyCredentialsProvider.class, position = 1)
    public static class BehindProxy extends NetworkSettings.ProxyCredentialsProvider {

        static final String HOST = "behind-proxy.example";

        @Override
        protected String getProxyUserName(URI uri) {
            return "alice";
        }

        @Override
        protected char[] getProxyPassword(URI uri) {
            return "secret".toCharArray();
        }

        @Override
        protected boolean isProxyAuthentication(URI uri) {
            // Only URIs whose host is HOST use an authenticated proxy; every other host gets no
            // proxy.
            return HOST.equals(uri.getHost());
        }

        @Override
        protected String getProxyHost(URI uri) {
            return HOST.equals(uri.getHost()) ? "proxy.example" : null;
        }

        @Override
        protected String getProxyPort(URI uri) {
            // The port is returned as the string "3128", which is the number the proxy test looks
            // credentials up under.
            return HOST.equals(uri.getHost()) ? "3128" : null;
        }
    }
}

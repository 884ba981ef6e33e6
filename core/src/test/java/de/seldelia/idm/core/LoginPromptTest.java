/*
 * Restores the core installer, then runs an HTTP server on loopback that sends 401 with a Basic
 * challenge unless the Authorization header matches alice:secret. The queued dialog answer fills
 * in the login prompt's name and password fields and confirms, so the connection finally gets 204.
 * After that, the user name is expected in the module's preferences and the password in the
 * keyring, both under a key built from host and port.
 */
package de.seldelia.idm.core;

import com.sun.net.httpserver.HttpServer;

import de.seldelia.idm.core.TestPlatform.AnsweringDialogDisplayer;
import de.seldelia.idm.core.gui.util.DialogUtil;

import java.awt.Container;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Base64;

import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.junit.Test;
import org.netbeans.api.keyring.Keyring;
import org.openide.util.NbPreferences;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/**
 * An HTTP server asks for Basic authentication; the user answers the program's login prompt.
 */
public class LoginPromptTest {

    @Test
    public void basicAuthenticationAsksTheUserAndRemembersTheLogin() throws Exception {
        CoreStartTest.installerOf("de.seldelia.idm.core").restored();
        String expected = "Basic " + Base64.getEncoder().encodeToString("alice:secret".getBytes("UTF-8"));
        // Port 0 picks a free port.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            boolean ok = expected.equals(exchange.getRequestHeaders().getFirst("Authorization"));
            // The challenge is sent on every reply, 204 included.
            exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"EFM\"");
            // A length of -1 sends no response body.
            exchange.sendResponseHeaders(ok ? 204 : 401, -1);
            exchange.close();
        });
        server.start();
        AnsweringDialogDisplayer.answer(d -> {
            Container login = (Container) d.getMessage();
            // The user name field is the first JTextField whose text is empty.
            TestPlatform.find(login, JTextField.class, "").setText("alice");
            TestPlatform.find(login, JPasswordField.class, null).setText("secret");
            return DialogUtil.OK_OPTION;
        });
        try {
            int port = server.getAddress().getPort();
            HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/units").openConnection();
            assertEquals(204, connection.getResponseCode());
            // For a server on port 54321 the key is "http.auth.127.0.0.1:54321", with ".username"
            // for the name and ".alice" for the password.
            String key = "http.auth.127.0.0.1:" + port;
            assertEquals("alice", NbPreferences.forModule(Installer.class).get(key + ".username", null));
            assertArrayEquals("secret".toCharArray(), Keyring.read(key + ".alice"));
        } finally {
            // Stops with no grace period, even when an assertion failed.
            server.stop(0);
        }
    }
}

package de.seldelia.wwt.logic.servlet.dataOut.rpc;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import de.seldelia.util.connection.LoginResponse;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import javax.security.auth.login.LoginException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SimpleXMLRPCClientTest {

    private HttpServer server;
    private String uri;
    private final AtomicReference<Object[]> received = new AtomicReference<>();

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/efm/datain/simpleXML-RPC", exchange -> {
            boolean gzip = "gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"));
            try (ObjectInputStream in = new ObjectInputStream(
                    gzip ? new GZIPInputStream(exchange.getRequestBody()) : exchange.getRequestBody())) {
                String method = (String) in.readObject();
                Map<?, ?> params = (Map<?, ?>) in.readObject();
                received.set(new Object[]{method, params, exchange.getRequestHeaders().getFirst("Content-Type")});
                if ("secret".equals(new String((char[]) params.get("password")))) {
                    LoginResponse answer = new LoginResponse();
                    answer.setAccessPermitted(true);
                    answer.setUsername((String) params.get("username"));
                    answer.setPortalPermissions(List.of("section.admin"));
                    if (gzip) {
                        exchange.getResponseHeaders().set("Content-Encoding", "gzip");
                    }
                    exchange.sendResponseHeaders(200, 0);
                    OutputStream body = gzip ? new GZIPOutputStream(exchange.getResponseBody()) : exchange.getResponseBody();
                    try (ObjectOutputStream out = new ObjectOutputStream(body)) {
                        out.writeObject(answer);
                    }
                } else {
                    exchange.sendResponseHeaders(401, -1);
                }
            } catch (ClassNotFoundException ex) {
                exchange.sendResponseHeaders(500, -1);
            }
            exchange.close();
        });
        server.start();
        uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/efm/datain/simpleXML-RPC";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private Object login(char[] password, boolean compress) throws Exception {
        SimpleXMLRPCClient client = new SimpleXMLRPCClient(uri);
        client.setRequestCompression(compress);
        client.setAcceptCompression(compress);
        SimpleXMLRPCCall call = SimpleXMLRPCCallFactory.createCall();
        call.setMethod("Login");
        call.addParameter("username", "anna");
        call.addParameter("password", password);
        call.addParameter("airportId", null);
        return client.execute(call);
    }

    @Test
    public void sendsTheCallAndDecodesTheAnswer() throws Exception {
        for (boolean compress : new boolean[]{false, true}) {
            LoginResponse response = (LoginResponse) login("secret".toCharArray(), compress);
            assertTrue(response.isAccessPermitted());
            assertEquals("anna", response.getUsername());
            assertEquals(List.of("section.admin"), response.getPortalPermissions());
            Object[] call = received.get();
            assertEquals("Login", call[0]);
            assertTrue(((Map<?, ?>) call[1]).containsKey("airportId"));
            assertEquals(SimpleXMLRPCClient.CONTENT_TYPE, call[2]);
        }
    }

    @Test(expected = LoginException.class)
    public void refusedCallThrowsLoginException() throws Exception {
        login("wrong".toCharArray(), false);
    }
}

package de.seldelia.util.rest.interfaces;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import de.seldelia.domain.values.admin.ObjectNodeBean;
import de.seldelia.util.rest.JavaSerializationProvider;
import de.seldelia.util.unit.tree.UnitTreeNodeBean;
import de.seldelia.util.useuser.UseUserTreeNodeBean;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import javax.ws.rs.WebApplicationException;
import org.jboss.resteasy.client.jaxrs.ResteasyClient;
import org.jboss.resteasy.client.jaxrs.ResteasyClientBuilder;
import org.jboss.resteasy.client.jaxrs.ResteasyWebTarget;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The interfaces as EFMServer4_6 uses them: resteasy proxies against a tiny in-test server. */
public class RestInterfacesTest {

    private HttpServer server;
    private ResteasyClient client;
    private ResteasyWebTarget admin;
    private final List<String> requests = new ArrayList<>();
    private Object receivedBody;

    @Before
    public void start() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/admin", this::answer);
        server.start();
        client = new ResteasyClientBuilder().build();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        admin = client.target(base + "/admin");
    }

    @After
    public void stop() {
        client.close();
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String request = exchange.getRequestMethod() + " " + exchange.getRequestURI();
        requests.add(request);
        if (JavaSerializationProvider.MEDIA_TYPE.equals(exchange.getRequestHeaders().getFirst("Content-Type"))) {
            try (ObjectInputStream in = new ObjectInputStream(exchange.getRequestBody())) {
                receivedBody = in.readObject();
            } catch (ClassNotFoundException ex) {
                throw new IOException(ex);
            }
        }
        switch (request) {
            case "GET /admin/application/version":
                byte[] text = "4.9.0".getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "text/plain");
                exchange.sendResponseHeaders(200, text.length);
                exchange.getResponseBody().write(text);
                break;
            case "GET /admin/unit/installed":
                UnitTreeNodeBean unit = new UnitTreeNodeBean();
                unit.setBasic(true);
                unit.setUnitId(17L);
                UnitTreeNodeBean root = new UnitTreeNodeBean();
                root.setUnitName("all");
                root.setChildren(List.of(unit));
                sendObject(exchange, root);
                break;
            case "GET /admin/unit/notinstalled":
                ObjectNodeBean device = new ObjectNodeBean();
                device.getAttributes().put("zeroconfId", 3);
                sendObject(exchange, new ArrayList<>(List.of(device)));
                break;
            case "POST /admin/useuser?groupId=7":
            case "POST /admin/useuser/validate?update=true":
                exchange.sendResponseHeaders(204, -1);
                break;
            default:
                exchange.sendResponseHeaders(404, -1);
        }
        exchange.close();
    }

    private static void sendObject(HttpExchange exchange, Object value) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", JavaSerializationProvider.MEDIA_TYPE);
        exchange.sendResponseHeaders(200, 0);
        try (ObjectOutputStream out = new ObjectOutputStream(exchange.getResponseBody())) {
            out.writeObject(value);
        }
    }

    @Test
    public void everyInterfaceCanBeProxied() {
        for (Class<?> type : List.of(ApplicationWebServiceClient.class, DatasyncWebServiceClient.class,
                PathWebServiceClient.class, RoutingWebServiceClient.class, UnitWebServiceClient.class,
                UseUserWebServiceClient.class)) {
            assertNotNull(admin.proxy(type));
        }
    }

    @Test
    public void callsTravelAsDocumented() {
        assertEquals("4.9.0", admin.proxy(ApplicationWebServiceClient.class).getVersion());

        UnitWebServiceClient units = admin.proxy(UnitWebServiceClient.class);
        UnitTreeNodeBean root = units.getInstalledUnits();
        assertEquals("all", root.getUnitName());
        assertEquals(17L, root.getChildren().get(0).getUnitId());
        Map<String, Object> attributes = units.getNotInstalledDevices().get(0).getAttributes();
        assertEquals(3, attributes.get("zeroconfId"));

        UseUserWebServiceClient useUsers = admin.proxy(UseUserWebServiceClient.class);
        UseUserTreeNodeBean anna = new UseUserTreeNodeBean();
        anna.setName("anna");
        useUsers.createUseUser(anna, 7L);
        assertEquals("anna", ((UseUserTreeNodeBean) receivedBody).getName());
        assertNull(useUsers.validateUseUser(anna, true));

        try {
            admin.proxy(RoutingWebServiceClient.class).isAlive();
            fail("a 404 must fail the routing probe");
        } catch (WebApplicationException expected) {
            assertEquals(404, expected.getResponse().getStatus());
        }
        assertEquals(List.of("GET /admin/application/version", "GET /admin/unit/installed",
                "GET /admin/unit/notinstalled", "POST /admin/useuser?groupId=7",
                "POST /admin/useuser/validate?update=true", "GET /admin/routing/alive"), requests);
    }
}

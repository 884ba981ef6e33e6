/* Stand-in for one area of the EFM server's HTTP interface: the base of the handlers, with the wire
 * forms the maker's client library expects (see SimpleXMLRPCClient and the REST interfaces in
 * stubs/makerlibs): bodies of one Java-serialized object, text/plain for strings, 204 for void. */
package standin.efm;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Answers the requests below one context path from the {@link Model}. A request it does not know
 * gets 404, a missing element 404, a bad parameter 400.
 */
abstract class Area implements HttpHandler {

    static final String SERIALIZED = "application/x-java-serialized-object";
    private static final Logger log = Logger.getLogger(Area.class.getName());

    protected final Model model;

    Area(Model model) {
        this.model = model;
    }

    /**
     * Answers one request.
     *
     * @param path the path below the context, split at "/", e.g. ["unit", "12", "ip"]
     * @return false if the request is unknown here
     */
    abstract boolean answer(HttpExchange exchange, String method, String[] path) throws Exception;

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String below = exchange.getRequestURI().getPath().substring(exchange.getHttpContext().getPath().length());
            String[] path = below.replaceAll("^/+|/+$", "").split("/+");
            if (!answer(exchange, exchange.getRequestMethod(), path)) {
                status(exchange, 404, "unknown: " + exchange.getRequestMethod() + " " + exchange.getRequestURI());
            }
        } catch (NoSuchElementException ex) {
            status(exchange, 404, ex.getMessage());
        } catch (IllegalArgumentException ex) {
            status(exchange, 400, String.valueOf(ex.getMessage()));
        } catch (Exception ex) {
            log.log(Level.WARNING, "failed: " + exchange.getRequestURI(), ex);
            status(exchange, 500, ex.toString());
        } finally {
            exchange.close();
        }
    }

    static boolean is(String[] path, String... pattern) {
        if (path.length != pattern.length) {
            return false;
        }
        for (int i = 0; i < path.length; i++) {
            if (!pattern[i].equals("*") && !pattern[i].equals(path[i])) {
                return false;
            }
        }
        return true;
    }

    static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
                }
            }
        }
        return query;
    }

    private static String decode(String text) {
        return URLDecoder.decode(text, StandardCharsets.UTF_8);
    }

    static Object body(HttpExchange exchange) throws IOException, ClassNotFoundException {
        try (ObjectInputStream in = new ObjectInputStream(exchange.getRequestBody())) {
            return in.readObject();
        }
    }

    static void object(HttpExchange exchange, Object answer) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(answer);
        }
        send(exchange, 200, SERIALIZED, bytes.toByteArray());
    }

    static void text(HttpExchange exchange, String answer) throws IOException {
        send(exchange, 200, "text/plain; charset=UTF-8", answer.getBytes(StandardCharsets.UTF_8));
    }

    static void noContent(HttpExchange exchange) throws IOException {
        exchange.sendResponseHeaders(204, -1);
    }

    static void status(HttpExchange exchange, int status, String message) throws IOException {
        send(exchange, status, "text/plain; charset=UTF-8", message.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}

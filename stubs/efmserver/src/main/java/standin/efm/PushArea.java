/* Stand-in for the EFM server's push servlets below /datain: the observable client stream
 * (/datain/observableClient), the replay stream (/datain/replay) and the logout
 * (/datain/login?logout=true), in the wire form the program's ServletConnection and stream readers
 * expect: POST with the parameters in the query and as a form, no HTTP authentication, and an
 * answer of Java-serialized objects. */
package standin.efm;

import com.sun.net.httpserver.HttpExchange;

import java.beans.XMLEncoder;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

/**
 * A stream is one ObjectOutputStream: its header at once, then one object after the other, each
 * flushed: "p" pings and the server time (a Long) every {@link MapModel#getPingMillis()}, and event
 * maps numbered from 1 ("EventNumber", an Integer). With compress=true every object is sent as the
 * gzipped bytes of an ObjectOutputStream holding it.
 */
class PushArea extends Area {

    /** How long the replay waits before it sends its data: the program starts to wait for it only after opening the stream. */
    private static final long REPLAY_DELAY = 500;

    PushArea(Model model) {
        super(model);
    }

    @Override
    boolean answer(HttpExchange exchange, String method, String[] path) throws Exception {
        if (!"POST".equals(method) || path.length != 1) {
            return false;
        }
        Map<String, String> params = params(exchange);
        Model.User user = model.authenticate(params.get("username"), params.get("password"));
        if ((user == null || user.blocked) && !path[0].equals("login")) {
            status(exchange, 401, "login failed");
            return true;
        }
        switch (path[0]) {
            case "observableClient":
                push(exchange, params);
                return true;
            case "replay":
                replay(exchange, params);
                return true;
            case "login":
                if (!"true".equals(params.get("logout"))) {
                    return false;
                }
                HashMap<String, Boolean> answer = new HashMap<>();
                answer.put("LogoutSuccessful", user != null && model.getMap().logout(params.get("clientId")));
                ByteArrayOutputStream xml = new ByteArrayOutputStream();
                try (XMLEncoder encoder = new XMLEncoder(xml)) {
                    encoder.writeObject(answer);
                }
                object(exchange, xml.toString(StandardCharsets.UTF_8));
                return true;
            default:
                return false;
        }
    }

    /** The bulk of all units, then the events of the topics asked for (TypeOfInterest), until the client leaves or logs out. */
    private void push(HttpExchange exchange, Map<String, String> params) throws IOException {
        MapModel map = model.getMap();
        MapModel.Session session = map.open(params.get("clientId"),
                new HashSet<>(Arrays.asList(params.getOrDefault("TypeOfInterest", "").split(","))));
        try (Stream stream = new Stream(exchange, params)) {
            if (session.interests.contains("units")) {
                stream.event(map.bulk(Arrays.asList(params.getOrDefault("xmlSchemas", "").split(","))));
            }
            while (true) {
                Object event = session.events.poll(stream.untilPing(), TimeUnit.MILLISECONDS);
                if (event == MapModel.Session.END) {
                    return;
                } else if (event != null) {
                    stream.event((Map<?, ?>) event);
                }
                stream.pingIfDue();
            }
        } catch (IOException | InterruptedException ex) {
            // the client left
        } finally {
            map.close(session);
        }
    }

    /** The history of beginTime to endTime in one map, then pings until the client leaves. */
    private void replay(HttpExchange exchange, Map<String, String> params) throws IOException {
        try (Stream stream = new Stream(exchange, params)) {
            Thread.sleep(REPLAY_DELAY);
            stream.write(model.getMap().replay(Long.parseLong(params.get("beginTime")), Long.parseLong(params.get("endTime"))));
            while (true) {
                Thread.sleep(stream.untilPing());
                stream.pingIfDue();
            }
        } catch (IOException | InterruptedException ex) {
            // the client left
        }
    }

    /** The parameters of the query, then those of the form body, which is properly encoded and wins. */
    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String raw : new String[] {exchange.getRequestURI().getRawQuery(), body}) {
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(pair.substring(0, eq), decode(pair.substring(eq + 1)));
                }
            }
        }
        return params;
    }

    /** The query is only partly encoded ("%" and "+" may stand for themselves). */
    private static String decode(String value) {
        try {
            return URLDecoder.decode(value, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException ex) {
            return value;
        }
    }

    /** One answer stream: objects, numbered events and pings. */
    private class Stream implements AutoCloseable {

        private final ObjectOutputStream out;
        private final boolean compress;
        private int eventNumber;
        private long nextPing;

        Stream(HttpExchange exchange, Map<String, String> params) throws IOException {
            compress = "true".equals(params.get("compress"));
            exchange.getResponseHeaders().set("Content-Type", SERIALIZED);
            exchange.sendResponseHeaders(200, 0);
            out = new ObjectOutputStream(exchange.getResponseBody());
            out.flush();
            pingIfDue();
        }

        long untilPing() {
            return Math.max(1, nextPing - System.currentTimeMillis());
        }

        void pingIfDue() throws IOException {
            if (System.currentTimeMillis() >= nextPing) {
                write("p");
                write(model.getMap().now());
                nextPing = System.currentTimeMillis() + model.getMap().getPingMillis();
            }
        }

        void event(Map<?, ?> event) throws IOException {
            HashMap<Object, Object> numbered = new HashMap<>(event);
            numbered.put("EventNumber", ++eventNumber);
            write(numbered);
        }

        void write(Object object) throws IOException {
            if (compress) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (ObjectOutputStream zipped = new ObjectOutputStream(new GZIPOutputStream(bytes))) {
                    zipped.writeObject(object);
                }
                object = bytes.toByteArray();
            }
            out.writeObject(object);
            out.reset();
            out.flush();
        }

        @Override
        public void close() throws IOException {
            out.close();
        }
    }
}

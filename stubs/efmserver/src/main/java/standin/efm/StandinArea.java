/* The stand-in's own admin calls below /standin (no EFM server has them): they show and change the
 * model while the stand-in runs, e.g. with curl. */
package standin.efm;

import com.sun.net.httpserver.HttpExchange;

import java.util.Map;

/**
 * <pre>
 * GET  /standin/units                       the groups and units, one a line: id, path, type, serial[, "callback"]
 * POST /standin/units?group=G&amp;name=N[&amp;type=T]  adds unit N (type T, default INFOMAN_EFM) to group G; answers its id
 * POST /standin/units/ID?name=N             renames unit ID to N
 * POST /standin/timezone?id=Z               sets the server's time zone, e.g. America/New_York
 * </pre>
 */
class StandinArea extends Area {

    StandinArea(Model model) {
        super(model);
    }

    @Override
    boolean answer(HttpExchange exchange, String method, String[] path) throws Exception {
        Map<String, String> query = query(exchange);
        if ("GET".equals(method) && is(path, "units")) {
            text(exchange, model.describeUnits());
        } else if ("POST".equals(method) && is(path, "units")) {
            text(exchange, Long.toString(model.addUnit(required(query, "group"), required(query, "name"),
                    query.getOrDefault("type", "INFOMAN_EFM")).getId()));
        } else if ("POST".equals(method) && is(path, "units", "*")) {
            text(exchange, Long.toString(model.renameUnit(Long.parseLong(path[1]), required(query, "name")).getId()));
        } else if ("POST".equals(method) && is(path, "timezone")) {
            model.setTimeZone(required(query, "id"));
            text(exchange, model.getTimeZone());
        } else {
            return false;
        }
        return true;
    }

    private static String required(Map<String, String> query, String name) {
        String value = query.get(name);
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException("parameter " + name + " is missing");
        }
        return value;
    }
}

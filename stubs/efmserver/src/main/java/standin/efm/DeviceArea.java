/* Stand-in for the units' devices reporting to the EFM server (no EFM server has these calls): a
 * unit's position and its notify messages, which the server pushes to its clients and keeps for
 * the replay. */
package standin.efm;

import com.sun.net.httpserver.HttpExchange;

import java.util.Map;

/**
 * <pre>
 * POST /standin/device/position?unit=ID&amp;lat=LAT&amp;lon=LON   unit ID is at LAT/LON (millionths of a degree)
 * POST /standin/device/notify?unit=ID&amp;message=M[&amp;entry=false]  unit ID raises (or clears) notify message M
 * </pre>
 */
class DeviceArea extends Area {

    DeviceArea(Model model) {
        super(model);
    }

    @Override
    boolean answer(HttpExchange exchange, String method, String[] path) throws Exception {
        Map<String, String> query = query(exchange);
        if (!"POST".equals(method) || query.get("unit") == null) {
            return false;
        }
        long unit = Long.parseLong(query.get("unit"));
        if (is(path, "position")) {
            model.getMap().setPosition(unit, Integer.parseInt(query.get("lat")), Integer.parseInt(query.get("lon")));
        } else if (is(path, "notify") && query.get("message") != null) {
            model.getMap().notify(unit, query.get("message"), !"false".equals(query.get("entry")));
        } else {
            return false;
        }
        noContent(exchange);
        return true;
    }
}

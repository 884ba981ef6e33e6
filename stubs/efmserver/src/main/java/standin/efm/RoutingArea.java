/* Stand-in for the EFM server's routing of pick-me-up requests (POST /admin/routing/pickmeup, in
 * the body forms of the maker stand-in interface RoutingWebServiceClient): the unit nearest to the
 * requested place, by the units' current positions, is sent. */
package standin.efm;

import com.sun.net.httpserver.HttpExchange;

import de.seldelia.domain.values.routing.PickMeUpRequestValue;
import de.seldelia.domain.values.routing.PickMeUpTaskValue;

import java.util.NoSuchElementException;

/**
 * Answers a pick-me-up request with a task for the nearest unit whose position is given as
 * "latitude/longitude" in micro-degrees. AdminArea hands this path on.
 */
class RoutingArea extends Area {

    RoutingArea(Model model) {
        super(model);
    }

    @Override
    boolean answer(HttpExchange exchange, String method, String[] path) throws Exception {
        if (!"POST".equals(method)) {
            return false;
        }
        PickMeUpRequestValue request = (PickMeUpRequestValue) body(exchange);
        double scale = Math.cos(Math.toRadians(request.getLatitude() / 1e6));
        PickMeUpTaskValue task = null;
        double nearest = Double.MAX_VALUE;
        synchronized (model) {
            for (Model.Unit unit : model.units()) {
                if (unit.position != null && unit.position.matches("-?\\d+/-?\\d+")) {
                    String[] latLong = unit.position.split("/");
                    double north = Integer.parseInt(latLong[0]) - request.getLatitude();
                    double east = (Integer.parseInt(latLong[1]) - request.getLongitude()) * scale;
                    if (north * north + east * east < nearest) {
                        nearest = north * north + east * east;
                        task = new PickMeUpTaskValue();
                        task.setUnitId(unit.id);
                    }
                }
            }
        }
        if (task == null) {
            throw new NoSuchElementException("no unit has a position");
        }
        object(exchange, task);
        return true;
    }
}

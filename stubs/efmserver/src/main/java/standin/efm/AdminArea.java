/* Stand-in for the EFM server's REST interface below /admin, in the paths and bodies of the maker
 * stand-in interfaces ApplicationWebServiceClient, UnitWebServiceClient, UseUserWebServiceClient,
 * RoutingWebServiceClient and PathWebServiceClient (stubs/makerlibs, de.seldelia.util.rest.interfaces). */
package standin.efm;

import com.sun.net.httpserver.HttpExchange;

import de.seldelia.domain.values.path.PathGraphValue;

import java.util.Map;

/**
 * Application, unit, licence type, routing and path requests; the operator (use user) and
 * pick-me-up requests are handed on to OperatorsArea and RoutingArea.
 */
class AdminArea extends Area {

    AdminArea(Model model) {
        super(model);
    }

    @Override
    boolean answer(HttpExchange exchange, String method, String[] path) throws Exception {
        Map<String, String> query = query(exchange);
        boolean get = "GET".equals(method);
        if (get && is(path, "application", "version")) {
            text(exchange, model.getVersion());
        } else if (get && is(path, "application", "timezone")) {
            text(exchange, model.getTimeZone());
        } else if (get && is(path, "unit", "installed")) {
            object(exchange, model.unitTree());
        } else if (get && is(path, "unit", "software")) {
            object(exchange, model.resources(null, "Software"));
        } else if (path.length == 3 && path[0].equals("unit") && path[1].matches("\\d+")) {
            return answerUnit(exchange, method, model.unit(Long.parseLong(path[1])), path[2], query);
        } else if (get && is(path, "useuser", "licensetypes")) {
            object(exchange, model.getLicenseTypes());
        } else if (get && is(path, "routing", "alive")) {
            noContent(exchange);
        } else if (get && is(path, "path", "graphs")) {
            object(exchange, model.graphs());
        } else if (get && is(path, "path", "graphs", "*")) {
            object(exchange, model.graph(Integer.parseInt(path[2])));
        } else if ("PUT".equals(method) && is(path, "path", "graphs")) {
            text(exchange, Integer.toString(model.addGraph((PathGraphValue) body(exchange))));
        } else if (get && is(path, "unit", "notinstalled")) {
            object(exchange, model.zeroConf.notInstalled(model));
        } else if (path[0].equals("useuser") || path[0].equals("license")) {
            return new OperatorsArea(model).answer(exchange, method, path);
        } else if (is(path, "routing", "pickmeup")) {
            return new RoutingArea(model).answer(exchange, method, path);
        } else {
            return false;
        }
        return true;
    }

    private boolean answerUnit(HttpExchange exchange, String method, Model.Unit unit, String what, Map<String, String> query)
            throws Exception {
        synchronized (model) {
            switch (method + " " + what) {
                case "GET position":
                    text(exchange, unit.position);
                    return true;
                case "GET visible":
                    text(exchange, Boolean.toString(unit.visible));
                    return true;
                case "GET ip":
                    text(exchange, unit.ip);
                    return true;
                case "GET configuration":
                    object(exchange, model.setup(unit.id));
                    return true;
                case "POST acl":
                    unit.aclUpdates++;
                    break;
                case "PUT imei":
                    unit.imei = query.get("imei");
                    break;
                case "PUT serial":
                    unit.serial = query.get("serial");
                    break;
                case "POST assign":
                    unit.deviceType = query.get("type");
                    unit.serial = query.get("serial");
                    break;
                case "POST callback":
                    unit.callback = true;
                    break;
                default:
                    return false;
            }
        }
        noContent(exchange);
        return true;
    }
}

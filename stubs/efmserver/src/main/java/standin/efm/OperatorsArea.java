/* Stand-in for the EFM server's operator service below /admin (paths /useuser and /license), in the
 * paths and bodies of the maker stand-in interface UseUserWebServiceClient (stubs/makerlibs). */
package standin.efm;

import com.sun.net.httpserver.HttpExchange;

import de.seldelia.util.useuser.LicenseBean;
import de.seldelia.util.useuser.UseUserTreeNodeBean;

import java.util.Map;

/**
 * Operators and groups (tree, read, create, change, delete, join and leave a group), validation
 * and licences, answered from the model's {@link Operators}. AdminArea hands these paths on.
 */
class OperatorsArea extends Area {

    OperatorsArea(Model model) {
        super(model);
    }

    @Override
    boolean answer(HttpExchange exchange, String method, String[] path) throws Exception {
        Operators operators = model.operators;
        Map<String, String> query = query(exchange);
        switch (method) {
            case "GET":
                if (is(path, "useuser")) {
                    object(exchange, operators.tree());
                } else if (is(path, "useuser", "*")) {
                    object(exchange, operators.get(Long.parseLong(path[1])));
                } else {
                    return false;
                }
                return true;
            case "POST":
                if (is(path, "useuser")) {
                    operators.create((UseUserTreeNodeBean) body(exchange), Long.parseLong(query.get("groupId")));
                } else if (is(path, "useuser", "group")) {
                    operators.createGroup((UseUserTreeNodeBean) body(exchange));
                } else if (is(path, "useuser", "validate")) {
                    String clash = operators.validate((UseUserTreeNodeBean) body(exchange), Boolean.parseBoolean(query.get("update")));
                    if (clash != null) {
                        text(exchange, clash);
                        return true;
                    }
                } else if (is(path, "useuser", "*", "license")) {
                    operators.createLicence(Long.parseLong(path[1]), (LicenseBean) body(exchange));
                } else {
                    return false;
                }
                break;
            case "PUT":
                if (is(path, "useuser")) {
                    operators.update((UseUserTreeNodeBean) body(exchange));
                } else if (is(path, "useuser", "group")) {
                    operators.updateGroup((UseUserTreeNodeBean) body(exchange));
                } else if (is(path, "useuser", "*", "group", "*")) {
                    operators.join(Long.parseLong(path[1]), Long.parseLong(path[3]));
                } else if (is(path, "license")) {
                    operators.updateLicence((LicenseBean) body(exchange));
                } else {
                    return false;
                }
                break;
            case "DELETE":
                if (is(path, "useuser", "group", "*")) {
                    operators.deleteGroup(Long.parseLong(path[2]));
                } else if (is(path, "useuser", "*")) {
                    operators.delete(Long.parseLong(path[1]));
                } else if (is(path, "useuser", "*", "group", "*")) {
                    operators.leave(Long.parseLong(path[1]), Long.parseLong(path[3]));
                } else if (is(path, "license", "*")) {
                    operators.deleteLicence(Integer.parseInt(path[1]));
                } else {
                    return false;
                }
                break;
            default:
                return false;
        }
        noContent(exchange);
        return true;
    }
}

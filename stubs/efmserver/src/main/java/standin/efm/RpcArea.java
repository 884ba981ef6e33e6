/* Stand-in for the EFM server's XML-RPC servlet (POST /datain/simpleXML-RPC) in the wire form of the
 * maker stand-in SimpleXMLRPCClient: a request of the method name and a LinkedHashMap of parameters,
 * an answer of one object. */
package standin.efm;

import com.sun.net.httpserver.HttpExchange;

import de.seldelia.util.connection.LoginResponse;

import java.io.ObjectInputStream;
import java.util.List;
import java.util.Map;

/**
 * The XML-RPC methods. Credentials come as parameters "username" and "password" (plain or the hex
 * SHA-1 of it, as String or char[]).
 */
class RpcArea extends Area {

    RpcArea(Model model) {
        super(model);
    }

    @Override
    boolean answer(HttpExchange exchange, String method, String[] path) throws Exception {
        if (!"POST".equals(method)) {
            return false;
        }
        String call;
        Map<?, ?> params;
        try (ObjectInputStream in = new ObjectInputStream(exchange.getRequestBody())) {
            call = (String) in.readObject();
            params = (Map<?, ?>) in.readObject();
        }
        Object password = params.get("password");
        String name = (String) params.get("username");
        Model.User user = model.authenticate(name, password instanceof char[] ? new String((char[]) password) : (String) password);
        if (Rpc3.answer(exchange, model, call, name, user, params)) {
            return true;
        }
        switch (call) {
            case "Login":
                object(exchange, login(name, user));
                return true;
            case "GetCurrentInfomanSetup":
            case "GetUnitTree":
            case "GetUnitGroupsTree":
            case "GetAreas":
            case "SetAreas":
                if (user == null || user.blocked) {
                    status(exchange, 401, "login failed");
                } else {
                    object(exchange, "GetCurrentInfomanSetup".equals(call) ? Rpc3.setup(model.setup((Long) params.get("unitId")))
                            : "GetUnitTree".equals(call) ? model.unitTree() : model.getMap().answer(call, user, params));
                }
                return true;
            default:
                return false;
        }
    }

    static LoginResponse login(String name, Model.User user) {
        LoginResponse response = new LoginResponse();
        response.setUsername(name);
        if (user == null) {
            response.setPortalPermissions(List.of("incorrectUsernameOrPassword"));
        } else if (user.blocked) {
            response.setPortalPermissions(List.of("userBlocked"));
        } else {
            response.setAccessPermitted(true);
            response.setFirstName(user.firstName);
            response.setLastName(user.lastName);
            response.setPortalPermissions(List.copyOf(user.permissions));
        }
        return response;
    }
}

/* Stand-in for the XML-RPC methods of an EFM 3.x server (POST /datain/simpleXML-RPC) as the program's
 * 3.x adapter (efm3) calls them: Login with the plain password, GetUnitTree with the 3.x tree
 * type, GetCurrentInfomanSetup, and the datasync calls GetTasks, CreateTask and GetAvailableSoftware,
 * which the 4.0-4.4 adapter (efm4) calls too. RpcArea hands the calls here; while the model
 * reports no 3.x version, only the datasync calls are answered. */
package standin.efm;

import com.sun.net.httpserver.HttpExchange;

import de.seldelia.domain.values.datasync.DatasyncTaskValue;
import de.seldelia.domain.values.infoman.InfomanSetupValue;
import de.seldelia.util.unit.tree.UnitTreeNodeBean;
import de.seldelia.wwt.logic.ejb.general.infoman.setup.CurrentInfomanSetupValue;
import de.seldelia.wwt.logic.servlet.general.login.LoginResponse;
import de.seldelia.wwt.logic.web.hierarchicalData.unitTree.dto.UnitIdentityValue;
import de.seldelia.wwt.logic.web.hierarchicalData.unitTree.dto.UnitTreeDTO;
import de.seldelia.wwt.logic.web.hierarchicalData.unitTree.dto.UnitTreeNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The 3.x methods. Calls other than Login answer 401 without a known, unblocked user.
 */
final class Rpc3 {

    private Rpc3() {
    }

    /**
     * @return false if the method is none of the 3.x methods here, or no datasync call to a server
     *         that is not 3.x
     */
    static boolean answer(HttpExchange exchange, Model model, String call, String name, Model.User user, Map<?, ?> params)
            throws IOException {
        if (!model.getVersion().startsWith("3.") && !List.of("GetTasks", "CreateTask", "GetAvailableSoftware").contains(call)) {
            return false;
        }
        if (!call.equals("Login") && (user == null || user.blocked)) {
            Area.status(exchange, 401, "not logged in");
            return true;
        }
        Long unitId = (Long) params.get("unitId");
        switch (call) {
            case "Login":
                Area.object(exchange, login(name, user));
                return true;
            case "GetUnitTree":
                UnitTreeDTO tree = new UnitTreeDTO();
                tree.setRoot(node(model.unitTree()));
                Area.object(exchange, tree);
                return true;
            case "GetCurrentInfomanSetup":
                Area.object(exchange, setup(model.setup(unitId)));
                return true;
            case "GetTasks":
                Area.object(exchange, new ArrayList<>(model.tasks(unitId == null ? 0 : unitId, null)));
                return true;
            case "CreateTask":
                Area.object(exchange, model.createTask((String) params.get("deviceType"), (DatasyncTaskValue) params.get("task")));
                return true;
            case "GetAvailableSoftware":
                Area.object(exchange, new ArrayList<>(model.resources(null, "Software")));
                return true;
            default:
                return false;
        }
    }

    /** The login answer of RpcArea in the 3.x type. */
    private static LoginResponse login(String name, Model.User user) {
        de.seldelia.util.connection.LoginResponse answer = RpcArea.login(name, user);
        LoginResponse response = new LoginResponse();
        response.setUsername(answer.getUsername());
        response.setAccessPermitted(answer.isAccessPermitted());
        response.setFirstName(answer.getFirstName());
        response.setLastName(answer.getLastName());
        response.setPortalPermissions(answer.getPortalPermissions());
        return response;
    }

    private static UnitTreeNode node(UnitTreeNodeBean bean) {
        UnitTreeNode node = new UnitTreeNode();
        node.setBasic(bean.isBasic());
        node.setUnitId(bean.getUnitId());
        node.setUnitName(bean.getUnitName());
        if (bean.isBasic()) {
            UnitIdentityValue identity = new UnitIdentityValue();
            identity.setImageName(bean.getImageName());
            node.setUnitIdentityValue(identity);
        } else {
            List<UnitTreeNode> children = new ArrayList<>();
            for (UnitTreeNodeBean child : bean.getChildren()) {
                children.add(node(child));
            }
            node.setChildNodes(children);
        }
        return node;
    }

    static CurrentInfomanSetupValue setup(InfomanSetupValue value) {
        CurrentInfomanSetupValue setup = new CurrentInfomanSetupValue();
        setup.setSoftwareVersion(value.getSoftwareVersion());
        setup.setEnvironment(value.getEnvironment());
        setup.setConfiguration(value.getConfiguration());
        setup.setConfigurationName(value.getConfigurationName());
        return setup;
    }
}

/* Stand-in for the EFM server's datasync REST interface below /datasync, in the paths and bodies of
 * the maker stand-in interface DatasyncWebServiceClient (stubs/makerlibs). */
package standin.efm;

import com.sun.net.httpserver.HttpExchange;

import de.seldelia.domain.values.datasync.DatasyncResourceValue;
import de.seldelia.domain.values.datasync.DatasyncStatusValue;
import de.seldelia.domain.values.datasync.DatasyncTaskValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Tasks (list, create, batch create, edit, cancel, status) and resources (list, content, upload,
 * update).
 */
class DatasyncArea extends Area {

    DatasyncArea(Model model) {
        super(model);
    }

    @Override
    boolean answer(HttpExchange exchange, String method, String[] path) throws Exception {
        Map<String, String> query = query(exchange);
        String deviceType = query.get("deviceType");
        switch (method) {
            case "GET":
                if (is(path, "tasks")) {
                    String unitId = query.get("unitId");
                    object(exchange, new ArrayList<>(model.tasks(unitId == null ? 0 : Long.parseLong(unitId), query.get("serial"))));
                } else if (is(path, "tasks", "*")) {
                    object(exchange, model.task(Long.parseLong(path[1])));
                } else if (is(path, "tasks", "*", "status")) {
                    model.task(Long.parseLong(path[1]));
                    object(exchange, new DatasyncStatusValue());
                } else if (is(path, "resources")) {
                    object(exchange, new ArrayList<>(model.resources(deviceType, query.get("resourceType"))));
                } else if (is(path, "resources", "*", "content")) {
                    exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
                    byte[] content = model.resource(Long.parseLong(path[1])).getResource();
                    exchange.sendResponseHeaders(200, content.length == 0 ? -1 : content.length);
                    exchange.getResponseBody().write(content);
                } else {
                    return false;
                }
                return true;
            case "POST":
                if (is(path, "tasks")) {
                    object(exchange, model.createTask(deviceType, (DatasyncTaskValue) body(exchange)));
                } else if (is(path, "tasks", "batch")) {
                    DatasyncResourceValue resource = model.resource(Long.parseLong(query.get("resourceId")));
                    List<DatasyncTaskValue> created = new ArrayList<>();
                    for (Object task : (List<?>) body(exchange)) {
                        List<DatasyncResourceValue> resources = new ArrayList<>();
                        if (((DatasyncTaskValue) task).getResources() != null) {
                            resources.addAll(((DatasyncTaskValue) task).getResources());
                        }
                        resources.add(resource);
                        ((DatasyncTaskValue) task).setResources(resources);
                        created.add(model.createTask(deviceType, (DatasyncTaskValue) task));
                    }
                    object(exchange, created);
                } else if (is(path, "tasks", "*", "cancel")) {
                    model.cancelTask(Long.parseLong(path[1]));
                    object(exchange, new DatasyncStatusValue());
                } else if (is(path, "resources")) {
                    object(exchange, model.uploadResource(deviceType, (DatasyncResourceValue) body(exchange)));
                } else {
                    return false;
                }
                return true;
            case "PUT":
                if (is(path, "tasks")) {
                    model.editTask((DatasyncTaskValue) body(exchange));
                    noContent(exchange);
                } else if (is(path, "resources")) {
                    object(exchange, model.updateResource((DatasyncResourceValue) body(exchange)));
                } else {
                    return false;
                }
                return true;
            default:
                return false;
        }
    }
}

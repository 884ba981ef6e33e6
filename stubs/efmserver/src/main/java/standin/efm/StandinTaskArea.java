/* The stand-in's own admin calls for datasync tasks below /standin/tasks (no EFM server has them):
 * they show the open tasks and schedule a software update the way a portal user would, e.g. with
 * curl, so that the program has tasks to show. */
package standin.efm;

import com.sun.net.httpserver.HttpExchange;

import de.seldelia.domain.values.datasync.DatasyncResourceValue;
import de.seldelia.domain.values.datasync.DatasyncTaskValue;

import java.util.ArrayList;
import java.util.List;

/**
 * <pre>
 * GET  /standin/tasks           the open tasks, one a line: id, unit id, serial, task info, resource names
 * POST /standin/tasks?unit=ID   schedules a software update of unit ID to the last software of its
 *                               device type; answers the task's id
 * </pre>
 */
class StandinTaskArea extends Area {

    StandinTaskArea(Model model) {
        super(model);
    }

    @Override
    boolean answer(HttpExchange exchange, String method, String[] path) throws Exception {
        if ("GET".equals(method) && is(path, "")) {
            StringBuilder text = new StringBuilder();
            for (DatasyncTaskValue task : model.tasks(0, null)) {
                text.append(task.getTaskId()).append(' ').append(task.getClientId()).append(' ')
                        .append(task.getClientSerialNumber()).append(' ').append(task.getTaskInfo());
                for (DatasyncResourceValue resource : task.getResources()) {
                    text.append(' ').append(resource.getResourceName());
                }
                text.append('\n');
            }
            text(exchange, text.toString());
        } else if ("POST".equals(method) && is(path, "")) {
            String unit = query(exchange).get("unit");
            if (unit == null || !unit.matches("\\d+")) {
                throw new IllegalArgumentException("parameter unit is missing");
            }
            DatasyncTaskValue task = new DatasyncTaskValue();
            task.setClientId(Long.parseLong(unit));
            task.setIdentifier("REMOTE_UPDATE");
            task.setTaskInfo("softwareUpdate");
            task.setValidFrom(System.currentTimeMillis());
            synchronized (model) {
                String deviceType = model.unit(task.getClientId()).deviceType;
                List<DatasyncResourceValue> software = model.resources(deviceType, "Software");
                task.setResources(new ArrayList<>(software.subList(Math.max(0, software.size() - 1), software.size())));
                text(exchange, Long.toString(model.createTask(deviceType, task).getTaskId()));
            }
        } else {
            return false;
        }
        return true;
    }
}

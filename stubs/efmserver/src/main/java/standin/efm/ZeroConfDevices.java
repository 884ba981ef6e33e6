/* Stand-in for the devices an EFM server has heard from but that are not installed as units yet
 * (zero-conf devices): each reported itself with its hardware serial number and device type. */
package standin.efm;

import de.seldelia.domain.values.admin.ObjectNodeBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The devices that reported themselves. A device counts as installed once a unit carries its
 * hardware serial number (the program assigns it to a unit by setting the unit's serial).
 */
class ZeroConfDevices {

    private final List<Map<String, Object>> devices = new ArrayList<>();

    /** Two devices that reported themselves: an Infoman-EFM and an Infoman. */
    ZeroConfDevices() {
        report("356938035643809", "INFOMAN_EFM", "Infoman-EFM at gate 4", 7200000);
        report("IM-0815", "INFOMAN", "Infoman in the workshop", 86400000);
    }

    private void report(String hardwareSerialNumber, String deviceType, String description, long since) {
        long now = System.currentTimeMillis();
        Map<String, Object> device = new HashMap<>();
        device.put("zeroconfId", devices.size() + 1);
        device.put("hardwareSerialNumber", hardwareSerialNumber);
        device.put("deviceType", deviceType);
        device.put("description", description);
        device.put("firstMessageTimestamp", now - since);
        device.put("firstMessageReceiveTimestamp", now - since);
        device.put("lastMessageTimestamp", now - 60000);
        device.put("lastMessageReceiveTimestamp", now - 60000);
        devices.add(device);
    }

    /** The devices no unit of the model carries the serial of, as the unit service gives them. */
    synchronized List<ObjectNodeBean> notInstalled(Model model) {
        Set<String> serials = new HashSet<>();
        synchronized (model) {
            for (Model.Unit unit : model.units()) {
                serials.add(unit.serial);
            }
        }
        List<ObjectNodeBean> found = new ArrayList<>();
        for (Map<String, Object> device : devices) {
            if (!serials.contains(device.get("hardwareSerialNumber"))) {
                ObjectNodeBean node = new ObjectNodeBean();
                node.setAttributes(new HashMap<>(device));
                found.add(node);
            }
        }
        return found;
    }
}

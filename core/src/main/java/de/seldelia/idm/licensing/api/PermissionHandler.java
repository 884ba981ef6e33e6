package de.seldelia.idm.licensing.api;

import de.seldelia.idm.core.gui.navigation.api.EFMServerData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the permissions (role names) each server granted at login, until logoff.
 */
public class PermissionHandler {

    /** The role that grants every permission. */
    public static final String SUPERADMIN = "superadmin";

    private final Map<EFMServerData, List<String>> permissions = Collections.synchronizedMap(new IdentityHashMap<>());

    public void setPermissions(EFMServerData server, List<String> granted) {
        permissions.put(server, new ArrayList<>(granted));
    }

    public void removePermissions(EFMServerData server) {
        permissions.remove(server);
    }

    public boolean isSuperadmin(EFMServerData server) {
        return hasPermissionForRoles(server, new String[]{SUPERADMIN});
    }

    /**
     * @return whether the server granted at least one of the roles
     */
    public boolean hasPermissionForRoles(EFMServerData server, String[] roles) {
        List<String> granted = permissions.get(server);
        if (granted != null) {
            for (String role : roles) {
                if (granted.contains(role)) {
                    return true;
                }
            }
        }
        return false;
    }
}

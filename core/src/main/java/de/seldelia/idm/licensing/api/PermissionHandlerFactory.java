/*
 * Hands out the one PermissionHandler created when the class loads, so all callers share the same
 * permissions.
 */
package de.seldelia.idm.licensing.api;

/**
 * Gives the application's {@link PermissionHandler}.
 */
public final class PermissionHandlerFactory {

    private static final PermissionHandler DEFAULT = new PermissionHandler();

    private PermissionHandlerFactory() {
    }

    public static PermissionHandler getDefault() {
        return DEFAULT;
    }
}

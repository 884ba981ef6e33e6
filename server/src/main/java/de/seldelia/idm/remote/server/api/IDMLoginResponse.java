package de.seldelia.idm.remote.server.api;

import java.util.List;

/**
 * The answer of a server to a login, independent of the server's protocol. Access is granted only
 * when {@link #isAccessPermitted()} holds; the permissions are the role names the user has, or
 * markers such as "userBlocked" and "incorrectUsernameOrPassword" when access is refused.
 */
public abstract class IDMLoginResponse {

    public abstract boolean isAccessPermitted();

    public abstract void setAccessPermitted(boolean accessPermitted);

    public abstract List<String> getPermissions();

    public abstract void setPermissions(List<String> permissions);

    public abstract String getFirstName();

    public abstract void setFirstName(String firstName);

    public abstract String getLastName();

    public abstract void setLastName(String lastName);

    public abstract String getUsername();

    public abstract void setUsername(String username);
}

/*
 * Wraps a LoginResponse so callers see it through the IDMLoginResponse type: every getter reads
 * from the one wrapped response and every setter writes straight through to it, so a value set
 * here is what the next getter returns.
 */
package de.seldelia.idm.remote.server.api.impl;

import de.seldelia.idm.remote.server.api.IDMLoginResponse;
import de.seldelia.util.connection.LoginResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * Adaption of a 4.x LoginResponse to some protocol neutral interface.
 */
public class LoginResponseAdapter extends IDMLoginResponse {

    private final LoginResponse response;

    public LoginResponseAdapter(LoginResponse response) {
        this.response = response;
    }

    @Override
    public String getFirstName() {
        return response.getFirstName();
    }

    @Override
    public String getLastName() {
        return response.getLastName();
    }

    /**
     * A new list on every call.
     */
    @Override
    public List<String> getPermissions() {
        // Copies the portal permissions into a fresh ArrayList, so a caller may change the
        // returned list without touching the response. If the response holds no permission list,
        // the ArrayList constructor throws a NullPointerException.
        return new ArrayList<String>(response.getPortalPermissions());
    }

    @Override
    public String getUsername() {
        return response.getUsername();
    }

    @Override
    public boolean isAccessPermitted() {
        return response.isAccessPermitted();
    }

    @Override
    public void setAccessPermitted(boolean accessPermitted) {
        response.setAccessPermitted(accessPermitted);
    }

    @Override
    public void setFirstName(String firstName) {
        response.setFirstName(firstName);
    }

    @Override
    public void setLastName(String lastName) {
        response.setLastName(lastName);
    }

    @Override
    public void setPermissions(List<String> permissions) {
        response.setPortalPermissions(permissions);
    }

    @Override
    public void setUsername(String username) {
        response.setUsername(username);
    }
}

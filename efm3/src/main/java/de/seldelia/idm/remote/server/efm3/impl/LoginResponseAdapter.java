/*
 * Wraps a 3.x LoginResponse behind the protocol-neutral IDMLoginResponse type. Each getter and
 * setter reads or writes the wrapped object directly, so changes made through the adapter show up
 * in the original response, and getLoginResponseInstance hands that same object back.
 */
package de.seldelia.idm.remote.server.efm3.impl;

import de.seldelia.idm.remote.server.api.IDMLoginResponse;
import de.seldelia.wwt.logic.servlet.general.login.LoginResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * Adaption of a 3.x LoginResponse to some protocol neutral interface.
 *
 */
public class LoginResponseAdapter extends IDMLoginResponse {

    // ------------------------------------------------------------ attributes 
    private final LoginResponse response;

    // ------------------------------------------------------------ constructor
    public LoginResponseAdapter(LoginResponse response) {
        // The reference is stored without copying, which is what makes the setters write through
        // to the original response.
        this.response = response;
    }

    // ------------------------------------------------------ getter and setter 
    @Override
    public String getFirstName() {
        return response.getFirstName();
    }

    @Override
    public String getLastName() {
        return response.getLastName();
    }

    @Override
    public List<String> getPermissions() {
        // A new list is built on each call, so changes to the returned list never reach the
        // wrapped response. Each raw permission element is converted with toString, so a null
        // element throws NullPointerException.
        ArrayList<String> permissions = new ArrayList<String>();
        for (Object permission : response.getPortalPermissions()) {
            permissions.add(permission.toString());
        }
        return permissions;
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
        // The given list is handed to the response as is, so later changes to it by the caller are
        // visible through getPermissions.
        response.setPortalPermissions(permissions);
    }

    @Override
    public void setUsername(String username) {
        response.setUsername(username);
    }

    /**
     * Convenience getter
     *
     * @return the wrapped 3.x LoginResponse object
     */
    public LoginResponse getLoginResponseInstance() {
        return response;
    }
}

/* Stand-in for the maker's WWT server library (see README): only what the program calls. */
package de.seldelia.wwt.logic.servlet.general.login;

import java.io.Serializable;
import java.util.List;

/**
 * The answer of the XML-RPC call "Login" (EFM 3.x servers).
 */
public class LoginResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean accessPermitted;
    private String firstName;
    private String lastName;
    private String username;
    private List<String> portalPermissions;

    public boolean isAccessPermitted() {
        return accessPermitted;
    }

    public void setAccessPermitted(boolean accessPermitted) {
        this.accessPermitted = accessPermitted;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public List<String> getPortalPermissions() {
        return portalPermissions;
    }

    public void setPortalPermissions(List<String> portalPermissions) {
        this.portalPermissions = portalPermissions;
    }
}

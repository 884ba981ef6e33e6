/*
 * Pairs a user name with a password array; the array given to the constructor is kept and handed
 * out as is, with no copy.
 */
package de.seldelia.idm.core.gui.navigation.api;

/**
 * A user name with its password.
 */
public class Credentials {

    private final String username;
    private final char[] password;

    public Credentials(String username, char[] password) {
        this.username = username;
        this.password = password;
    }

    public String getUsername() {
        return username;
    }

    public char[] getPassword() {
        return password;
    }
}

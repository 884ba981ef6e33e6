/* Stand-in for the maker's util library (see README): only what the program calls. */
package de.seldelia.util.useuser;

import java.io.Serializable;

/**
 * A licence of an operator.
 */
public class LicenseBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private int id;
    private boolean revoked;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public boolean isRevoked() {
        return revoked;
    }

    public void setRevoked(boolean revoked) {
        this.revoked = revoked;
    }
}

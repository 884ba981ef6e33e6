/* Stand-in for the maker's util library (see README): only what the program calls. */
package de.seldelia.util.useuser;

import java.io.Serializable;

/**
 * A licence type; the program only passes it on.
 */
public class LicenseTypeBean implements Serializable {

    private static final long serialVersionUID = 1L;
}

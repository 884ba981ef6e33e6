/* Stand-in for the maker's domain values library (see README): only what the program calls. */
package de.seldelia.domain.values.datasync;

import java.io.Serializable;

/**
 * The status of a datasync task; the program only passes it on.
 */
public class DatasyncStatusValue implements Serializable {

    private static final long serialVersionUID = 1L;
}

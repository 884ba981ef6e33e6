/* Stand-in for the maker's domain values library (see README): only what the program calls. */
package de.seldelia.domain.values.path;

import java.io.Serializable;

/**
 * A path graph; the program only passes it on.
 */
public class PathGraphValue implements Serializable {

    private static final long serialVersionUID = 1L;
}

/* Stand-in for the maker's domain values library (see README): only what the program calls. */
package de.seldelia.domain.values.routing;

import java.io.Serializable;

/**
 * A pick-me-up request; the program only passes it on.
 */
public class PickMeUpRequestValue implements Serializable {

    private static final long serialVersionUID = 1L;
}

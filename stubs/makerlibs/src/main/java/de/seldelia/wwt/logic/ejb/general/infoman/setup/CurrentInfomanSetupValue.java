/* Stand-in for the maker's WWT server library (see README): only what the program calls. */
package de.seldelia.wwt.logic.ejb.general.infoman.setup;

import java.io.Serializable;

/**
 * The current setup of an Infoman unit (answer of the XML-RPC call "GetCurrentInfomanSetup"); the
 * program only passes it on.
 */
public class CurrentInfomanSetupValue implements Serializable {

    private static final long serialVersionUID = 1L;
}

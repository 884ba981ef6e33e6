/* Stand-in for the maker's WWT server library (see README): only what the program calls. */
package de.seldelia.wwt.logic.ejb.general.infoman.setup;

import de.seldelia.domain.values.infoman.InfomanSetupValue;

/**
 * The current setup of an Infoman unit (answer of the XML-RPC call "GetCurrentInfomanSetup" of EFM
 * 3.x servers): software version, environment and configuration file, as in InfomanSetupValue.
 */
public class CurrentInfomanSetupValue extends InfomanSetupValue {

    private static final long serialVersionUID = 1L;
}

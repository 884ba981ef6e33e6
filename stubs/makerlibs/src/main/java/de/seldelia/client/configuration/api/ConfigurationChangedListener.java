/* Stand-in for the maker's client configuration library (see README): only what the program calls. */
package de.seldelia.client.configuration.api;

public interface ConfigurationChangedListener {

    void configurationChanged(Configuration oldConfig, Configuration newConfig);
}

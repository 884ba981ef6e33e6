/* Stand-in for the maker's client configuration library (see README): only what the program calls. */
package de.seldelia.client.configuration.api;

import de.seldelia.client.configuration.api.parameter.Parameter;

/**
 * A named set of parameter values. Observers added to it hear of each changed {@link Parameter}.
 */
public interface Configuration {

    String getName();

    <T> T getValue(Parameter<T> parameter);

    <T> void setValue(Parameter<T> parameter, T value);

    void addObserver(java.util.Observer observer);

    void deleteObserver(java.util.Observer observer);
}

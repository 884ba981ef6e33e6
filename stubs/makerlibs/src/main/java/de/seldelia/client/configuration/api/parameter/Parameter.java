/* Stand-in for the maker's client configuration library (see README): only what the program calls. */
package de.seldelia.client.configuration.api.parameter;

/**
 * A configuration key with its type and default value. Compared by identity.
 */
public class Parameter<T> {

    private final String key;
    private final T defaultValue;

    public Parameter(String key, T defaultValue) {
        this.key = key;
        this.defaultValue = defaultValue;
    }

    public String getKey() {
        return key;
    }

    public T getDefaultValue() {
        return defaultValue;
    }

    @Override
    public String toString() {
        return key;
    }
}

/* Stand-in for the maker's client configuration library (see README): only what the program calls. */
package de.seldelia.client.configuration.impl;

import de.seldelia.client.configuration.api.Configuration;
import de.seldelia.client.configuration.api.parameter.Parameter;

import java.util.Map;
import java.util.Observable;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A configuration kept in memory only; observers hear of each changed parameter.
 */
public class MemoryConfigurationImpl extends Observable implements Configuration {

    private final Map<String, Object> values = new ConcurrentHashMap<>();

    @Override
    public String getName() {
        return "memory";
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getValue(Parameter<T> parameter) {
        Object value = read(parameter);
        return value == null ? parameter.getDefaultValue() : (T) value;
    }

    @Override
    public <T> void setValue(Parameter<T> parameter, T value) {
        write(parameter, value);
        setChanged();
        notifyObservers(parameter);
    }

    protected Object read(Parameter<?> parameter) {
        return values.get(parameter.getKey());
    }

    protected void write(Parameter<?> parameter, Object value) {
        if (value == null) {
            values.remove(parameter.getKey());
        } else {
            values.put(parameter.getKey(), value);
        }
    }
}

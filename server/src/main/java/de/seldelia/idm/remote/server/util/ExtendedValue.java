package de.seldelia.idm.remote.server.util;

/**
 * A value shown in a list under a label of its own.
 */
public class ExtendedValue {

    private final Object value;
    private final String label;

    public ExtendedValue(Object value, String label) {
        this.value = value;
        this.label = label;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        return label;
    }
}

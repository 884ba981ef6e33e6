package de.seldelia.idm.core.gui.navigation.sheet;

import java.lang.reflect.InvocationTargetException;

import org.openide.nodes.PropertySupport;

/**
 * Extending the standard <code>PropertySupport.ReadOnly<String></code> to
 * achieve the ability to set the real property value later.
 * 
 * This approach is not thread save, since the <code>setValue</code> method can
 * be used.
 * 
 */
public class ReadOnlyProperty extends PropertySupport.ReadOnly<String> {
	/** The property value. */
	private Object value;

	/**
	 * Constructor for the property.
	 * 
	 * @param name
	 *            The name of the property. This is an internal name that the
	 *            machine uses.
	 * @param displayName
	 *            The name that is used as user visible name (displayed).
	 * 
	 * @param value
	 *            The property value.
	 */
	public ReadOnlyProperty(final String name, final String displayName, final Object value) {
		// The short description defaults to the empty string.
		this(name, displayName, "", value);
	}

	/**
	 * Constructor for the property.
	 * 
	 * @param name
	 *            The name of the property. This is an internal name that the
	 *            machine uses.
	 * @param displayName
	 *            The name that is used as user visible name (displayed).
	 * @param shortDescription
	 *            The short description of this property.
	 * @param value
	 *            The property value.
	 */
	public ReadOnlyProperty(final String name, final String displayName, final String shortDescription,
			final Object value) {
		// Declared as a String property while the held value may be any Object.
		super(name, String.class, displayName, shortDescription);
		this.value = value;
	}

	@Override
	public String getValue() throws IllegalAccessException, InvocationTargetException {
		// Renders the value through toString on every read. A null value yields null, not "null".
		return (value != null) ? value.toString() : null;
	}

	@Override
	public void setValue(final String val) throws IllegalAccessException, IllegalArgumentException,
			InvocationTargetException {
		// Although the class is read-only for the property sheet, code can still replace the value
		// here. After that the value is the given String.
		this.value = val;
	}
}

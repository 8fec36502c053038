/*
 * Maps each filter property type to a Java class and converts values between strings and that
 * class. fromString finds a constant by its exact name through a map that is filled once when the
 * enum loads. Each asX method parses a string and each toXString method formats a value. Every one
 * of them first checks that the constant's class matches the method and throws
 * IllegalArgumentException if it does not, so callers must pick the method that fits the constant.
 */
package de.brilaro.cewe.wdyppm.v20141215;

import java.util.HashMap;
import java.util.Map;

public enum FilterPropertyType {
	TLong(long.class), TInt(int.class), TFloat(float.class), TDouble(double.class), TString(String.class), TBool(boolean.class);
	/**
	 * Keyed by the constant names, such as "TInt", so lookups are case-sensitive.
	 */
	private static final Map<String, FilterPropertyType> stringToEnum = new HashMap<String, FilterPropertyType>();

	// Populate the stringToEnum map on type creation.
	static {
		for (FilterPropertyType type : FilterPropertyType.values()) {
			stringToEnum.put(type.toString(), type);
		}
	}

	/**
	 * Returns null for any text that is not a constant name, including null, because the map holds
	 * no null key.
	 */
	public static FilterPropertyType fromString(final String val) {
		return stringToEnum.get(val);
	}

	private final Class<?> type;

	FilterPropertyType(final Class<?> cls) {
		this.type = cls;
	}

	/**
	 * Only TInt accepts this call; "42" gives 42, while "4.2", "abc" or null make Integer.parseInt
	 * throw, and that error is rethrown as IllegalArgumentException with the original as its
	 * cause.
	 */
	public int asInt(final String value) throws IllegalArgumentException {
		if (this.type != int.class) {
			throw new IllegalArgumentException("int expected");
		}
		try {
			return Integer.parseInt(value);
		} catch (final Exception e) {
			throw new IllegalArgumentException("not able to parse " + value, e);
		}
	}

	/**
	 * Formats with Integer.toString, so 42 gives "42", which asInt reads back to the same value.
	 */
	public String toIntString(final int value) {
		if (this.type != int.class) {
			throw new IllegalArgumentException("int expected");
		}
		return Integer.toString(value);
	}

	public String toLongString(final long value) {
		if (this.type != long.class) {
			throw new IllegalArgumentException("long expected");
		}
		return Long.toString(value);
	}

	/**
	 * Only TLong accepts this call; values beyond the int range, such as "3000000000", parse here,
	 * and malformed text is rethrown as IllegalArgumentException.
	 */
	public long asLong(final String value) throws IllegalArgumentException {
		if (this.type != long.class) {
			throw new IllegalArgumentException("long expected");
		}
		try {
			return Long.parseLong(value);
		} catch (final Exception e) {
			throw new IllegalArgumentException("not able to parse " + value, e);
		}
	}

	/**
	 * Only TFloat accepts this call; Float.parseFloat also accepts forms such as "1e3" or "NaN".
	 */
	public float asFloat(final String value) throws IllegalArgumentException {
		if (this.type != float.class) {
			throw new IllegalArgumentException("float expected");
		}
		try {
			return Float.parseFloat(value);
		} catch (final Exception e) {
			throw new IllegalArgumentException("not able to parse " + value, e);
		}
	}

	/**
	 * Float.toString gives "1.0" for 1.0f, a form asFloat can parse back.
	 */
	public String toFloatString(final float value) {
		if (this.type != float.class) {
			throw new IllegalArgumentException("float expected");
		}
		return Float.toString(value);
	}

	public double asDouble(final String value) throws IllegalArgumentException {
		if (this.type != double.class) {
			throw new IllegalArgumentException("double expected");
		}
		try {
			return Double.parseDouble(value);
		} catch (final Exception e) {
			throw new IllegalArgumentException("not able to parse " + value, e);
		}
	}

	public String toDoubleString(final double value) {
		if (this.type != double.class) {
			throw new IllegalArgumentException("double expected");
		}
		return Double.toString(value);
	}

	/**
	 * Boolean.parseBoolean does not throw; it gives true only for "true" in any letter case, and
	 * false for every other text, including null.
	 */
	public boolean asBool(final String value) throws IllegalArgumentException {
		if (this.type != boolean.class) {
			throw new IllegalArgumentException("boolean expected");
		}
		try {
			return Boolean.parseBoolean(value);
		} catch (final Exception e) {
			throw new IllegalArgumentException("not able to parse " + value, e);
		}
	}

	public String toBoolString(final boolean value) {
		if (this.type != boolean.class) {
			throw new IllegalArgumentException("boolean expected");
		}
		return Boolean.toString(value);
	}

	/**
	 * Returns the input unchanged, null included, once the constant is TString.
	 */
	public String asString(final String value) throws IllegalArgumentException {
		if (this.type != String.class) {
			throw new IllegalArgumentException("String expected");
		}
		return value;
	}

	public String toStringString(final String value) {
		if (this.type != String.class) {
			throw new IllegalArgumentException("String expected");
		}
		return value;
	}

}

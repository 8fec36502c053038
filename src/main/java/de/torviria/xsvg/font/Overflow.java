package de.torviria.xsvg.font;

import java.util.Locale;

/**
 * Defines whether rendering will show overflow beyond the container or will be
 * restricted.
 * visible - Let children render when outside container 
 * hidden - Children rendering will be cut at the container bounds
 * 
 */
public enum Overflow implements StyleAttributeValue {

	/**
	 * Let children render when outside container
	 */
	VISIBLE,
	
	/**
	 * Children rendering will be cut at the container bounds
	 */
	HIDDEN;
	
	@Override
	public StyleAttribute getAttribute() {
		return StyleAttribute.OVERFLOW;
	}
	
	@Override
	public String getValueString() {
		// The lowercase name doubles as the CSS overflow value and as the key matched by
		// fromString.
		return this.toString().toLowerCase(Locale.ROOT);
	}
	
	/**
	 * Case-insensitive lookup that returns null for unknown values; a null input throws.
	 */
	public static StyleAttributeValue fromString(final String s) {
		for (final Overflow o : values()) {
			if (s.equalsIgnoreCase(o.getValueString()))
				return o;
		}
		return null;
	}
	
	public static StyleAttributeValue getDefault() {
		return VISIBLE;
	}

}

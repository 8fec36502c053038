/*
 * Lists the four vertical-align values, written as lowercase names. fromString compares without
 * regard to case and returns null for unknown or null input. TOP is the default a new TextStyle
 * starts with.
 */
package de.torviria.xsvg.font;

import java.util.Locale;

public enum VerticalAlign implements StyleAttributeValue {
	TOP,
	MIDDLE,
	BOTTOM,
	JUSTIFY;

	public static VerticalAlign fromString(String s) {
		for (VerticalAlign align : values()) {
			if (align.getValueString().equalsIgnoreCase(s))
				return align;
		}
		return null;
	}
	
	public static VerticalAlign getDefault() {
		return TOP;
	}
	
	@Override
	public StyleAttribute getAttribute() {
		return StyleAttribute.VERTICAL_ALIGN;
	}

	@Override
	public String getValueString() {
		return this.name().toLowerCase(Locale.ROOT);
	}
}

/*
 * Lists the two font-style values, normal and italic. fromString matches the lowercase name
 * without regard to case and returns null when nothing matches, so TextStyle.setAttribute rejects
 * the input.
 */
package de.torviria.xsvg.font;

import java.util.Locale;

/**
 * Defines the font style for text. 
 * 
 */
public enum Style implements StyleAttributeValue {

	NORMAL,
	ITALIC;
	
	public static Style fromString(String s) {
		for (Style style : values()) {
			if (s.equalsIgnoreCase(style.getValueString())) {
				return style;
			}
		}
		return null;
	}

	public static Style getDefault() {
		return NORMAL;
	}

	@Override
	public StyleAttribute getAttribute() {
		return StyleAttribute.STYLE;
	}
	
	@Override
	public String getValueString() {
		return this.name().toLowerCase(Locale.ROOT);
	}
}

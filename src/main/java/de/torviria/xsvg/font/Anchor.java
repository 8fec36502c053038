package de.torviria.xsvg.font;

import java.util.Locale;

/**
 * Defines the alignment of the text in relation to the position. 
 * 
 * START - Position of text start coordinate
 * MIDDLE - Position of text middle coordinate
 * END - Position of text end coordinate
 * 
 */
public enum Anchor implements StyleAttributeValue {

	START,
	MIDDLE, 
	END;
	
	/**
	 * Matches against the lowercase names, ignoring case; unknown input returns null, which
	 * TextStyle treats as a rejected value.
	 */
	public static Anchor fromString(String s) {
		for (Anchor anchor : values()) 
			if (anchor.getValueString().equalsIgnoreCase(s))
				return anchor;
		return null;
	}
	
	public static Anchor getDefault() {
		return START;
	}

	@Override
	public StyleAttribute getAttribute() {
		return StyleAttribute.ANCHOR;
	}
	
	@Override
	public String getValueString() {
		// The lowercase constant name is both the SVG text-anchor value and the key used by
		// fromString.
		return this.name().toLowerCase(Locale.ROOT);
	}
}

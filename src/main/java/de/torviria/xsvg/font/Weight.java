/*
 * Lists the font-weight values normal and bold. fromString returns null for any other text, so
 * numeric weights such as 700 are rejected. TextStyle.isBold tests for BOLD.
 */
package de.torviria.xsvg.font;

public enum Weight implements StyleAttributeValue {

	NORMAL,
	BOLD;
	
	public static Weight fromString(String s) {
		for (Weight weight : values()) {
			if (s.equalsIgnoreCase(weight.getValueString())) {
				return weight;
			}
		}
		return null;
	}
	
	public static Weight getDefault() {
		return NORMAL;
	}

	@Override
	public StyleAttribute getAttribute() {
		return StyleAttribute.WEIGHT;
	}
	
	@Override
	public String getValueString() {
		return this.name().toLowerCase();
	}
}

/*
 * Lists the word-wrap values nowrap and wrap, which fromString matches without regard to case and
 * returns null otherwise. NOWRAP is the default a new TextStyle holds.
 */
package de.torviria.xsvg.font;

public enum WordWrap implements StyleAttributeValue {

	NOWRAP,
	WRAP;
	
	public static WordWrap fromString(String s) {
		for (WordWrap wrap : values()) {
			if (s.equalsIgnoreCase(wrap.getValueString()))
				return wrap;
		}
		return null;
	}
	
	@Override
	public StyleAttribute getAttribute() {
		return StyleAttribute.WORDWRAP;
	}
	
	@Override
	public String getValueString() {
		return this.toString().toLowerCase();
	}
	
	public static StyleAttributeValue getDefault() {
		return NOWRAP;
	}
}

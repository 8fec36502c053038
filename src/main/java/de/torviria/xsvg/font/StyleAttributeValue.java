package de.torviria.xsvg.font;

/**
 * Defines a font style attribute and a corresponding value
 * 
 */
public interface StyleAttributeValue {

	/**
	 * Each value knows its own attribute, so TextStyle can store it under the right key.
	 */
	StyleAttribute getAttribute();
	
	String getValueString();
	
}

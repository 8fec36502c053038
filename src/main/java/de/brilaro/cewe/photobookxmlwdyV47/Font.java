/*
 * XML binding for a font element carrying a single fontSize attribute, held as an Integer so it
 * can be null.
 */
package de.brilaro.cewe.photobookxmlwdyV47;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;

@Root(name="font")
public class Font implements Serializable{
	@Attribute
	private Integer fontSize;

	public Integer getFontSize() {
		return fontSize;
	}

	public void setFontSize(Integer fontSize) {
		this.fontSize = fontSize;
	}

	
}

/*
 * XML binding for a margin element with vertical and horizontal margin attributes, both Integers
 * that can be null. The getters and setters pass the values through unchanged.
 */
package de.brilaro.cewe.photobookxmlwdyV47;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;

@Root(name = "margin")
public class Margin implements Serializable{
	@Attribute
	private Integer verticalMargin;
	@Attribute
	private Integer horizontalMargin;


	public Integer getVerticalMargin() {
		return verticalMargin;
	}

	public void setVerticalMargin(Integer verticalMargin) {
		this.verticalMargin = verticalMargin;
	}

	public Integer getHorizontalMargin() {
		return horizontalMargin;
	}

	public void setHorizontalMargin(Integer horizontalMargin) {
		this.horizontalMargin = horizontalMargin;
	}
}

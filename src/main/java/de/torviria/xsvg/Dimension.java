/*
 * Serializable width and height held as floats, with rounded integer forms and a conversion to the
 * graphics library's integer dimension.
 */
package de.torviria.xsvg;

import java.io.Serializable;

public interface Dimension extends Serializable {

	float getWidth();

	float getHeight();
	
	int getRoundedWidth();

	int getRoundedHeight();
	
	de.brilaro.core.graphics.Dimension getRoundedDimension();

}

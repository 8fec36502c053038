/*
 * Serializable rectangle given by its upper-left point and size, with a containment test and
 * merging of two boxes.
 */
package de.torviria.xsvg;

import java.io.Serializable;

public interface Rectangle extends Serializable {

	Point getUpperLeftPoint();

	Dimension getDimension();

	boolean contains(Point point);

	Rectangle mergeBoundingBoxes(Rectangle other);
}

/*
 * One layout area: either an image or a text, placed by centre point, size and rotation.
 */
package de.torviria.xsvg;

public interface LayoutArea {

	enum AreaType {
		IMAGE, TEXT;
	}

	AreaType getType();

	Point getCenter();

	Dimension getSize();

	float getRotation();
}

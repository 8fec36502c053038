/*
 * Serializable two-dimensional point with float coordinates and their rounded integer forms.
 */
package de.torviria.xsvg;

import java.io.Serializable;

public interface Point extends Serializable {

	float getX();

	float getY();

	int getRoundedX();

	int getRoundedY();
}

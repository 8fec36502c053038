package de.brilaro.wacom.ui;

import android.graphics.Bitmap;
import android.view.View;

import de.brilaro.wacom.model.Drawing;

/**
 * This interface defines a drawing area
 */
public interface IDrawingArea {

	/**
	 * Use this method to enable/disable the smoothing algorithm for ALL strokes
	 */
	void setSmoothAll(boolean value);

	/**
	 * Get the status of the smoothing algorithm
	 *
	 * @return smoothing status
	 */
	boolean getSmoothAll();

	/**
	 * Get the main android View of this drawing area which can be used to display it
	 */
	View getMainView();

	/**
	 * Use this to set a new bitmap as background
	 */
	void setBackgroundBitmap(Bitmap background);

	/**
	 * Redraws the drawing area's bitmap from its current content.
	 */
	void updateDrawingBitmap();

	/**
	 * Get the current drawing object.
	 */
	Drawing getCurrentDrawing();

	/**
	 * This will be called if the drawing area is no longer needed and should cleanup all resources
	 */
	void destroy();

}

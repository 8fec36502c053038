package de.brilaro.cewe.applib.core.ui.task.editor.views;

import android.graphics.Bitmap;

/**
 * Gives page screenshots for the page navigation.
 */
public interface AdapterGroupScreenshots {
	/**
	 * @return the page's screenshot at the size, or the default bitmap if there is none
	 */
	Bitmap getScreenshot(int groupIndex, int width, int height, Bitmap defaultBitmap);
}

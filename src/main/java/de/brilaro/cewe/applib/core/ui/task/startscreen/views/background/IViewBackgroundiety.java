/*
 * Contract for a background view drawn from image tiles. It can be scrolled, given a new image
 * from a resource or a bitmap, and switched to that image by moving or fading it in. Its scale
 * type sets whether the image fills the view or fits inside it.
 */
package de.brilaro.cewe.applib.core.ui.task.startscreen.views.background;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.view.View;

/**
 * A scrolling background made of image tiles, switched by moving or fading.
 */
public interface IViewBackgroundiety {

	/** How a new image replaces the old one. */
	enum SwitchType {
		MOVE, FADE
	}

	/** How the image fills the view. */
	enum ScaleType {
		FIT_OUTSIDE, FIT_INSIDE
	}

	void destroy();

	void setScroll(float xPos, float yPos);

	float getInternalScrollX();

	float getInternalScrollY();

	void setImage(int resId, int tileX, int tileY, int tileWidth, int tileHeight, boolean fillTiles);

	void setImage(Bitmap bmp, int tileX, int tileY, int tileWidth, int tileHeight, boolean fillTiles);

	void setSwitchType(SwitchType type, int tileX, int tileY, int tileWidth, int tileHeight);

	void setSwitchType(SwitchType type);

	void setScaleMode(ScaleType type);

	boolean setTileOffset(int offsetX, int offsetY);

	int getTileOffsetX();

	int getTileOffsetY();

	RectF getBackgroundRect();

	/**
	 * The Android view to add to a layout.
	 */
	View getView();
}

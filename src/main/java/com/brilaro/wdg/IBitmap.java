package com.brilaro.wdg;

import java.nio.ByteBuffer;

public interface IBitmap extends IWDGObject {
    /**
     * Returns the display width of this object.
     */
    int getWidth();

    /**
     * Returns the display height of this object
     */
    int getHeight();

    /**
     * Returns the display height and width of this object
     */
    Dimension getDimension();

    /**
     * Lock this bitmap for reading, before reading the content.
     * May be used if getPixel() is not enough to read a pixel.
     * Must call unlockBitmap() after reading the content.
     */
    void lockBitmap();

    /**
     * Unlock the bitmap
     */
    void unlockBitmap();

    /**
     * Return the raw/native bitmap format.
     * Use getPixel() to get a pixel value
     */
    PixelFormat getPixelFormat();

    /**
     * Fill the bitmap with the specified pixel color
     */
    void eraseColor(int color);

    /**
     * Returns the byte count of the bitmap
     */
    long getByteCount();

    /**
     * Returns the allocation byte count of the bitmap
     */
    long getAllocationByteCount();

    /**
     * set the density of the Bitmap in which it was created
     */
    void setDensity(int density);

    /**
     * gets the density which was set to the Bitmap
     * @return Bitmap density in DPI
     */

    int getDensity();

    /**
     * Get the pixel color at the position (x,y) of the bitmap.
     * @return pixel color
     */
    int getPixel(int x, int y);

    /**
     * direct data access
     */
    ByteBuffer lockData();

    /**
     * direct data access
     */
    void unlockData();

    /**
     * Returns whether this object is destroyed or not, which means it cannot be used anymore.
     * @return true if this object is destroyed
     */
    @Override
    boolean isDestroyed();

    /**
     * Check if this object is already destroyed and throws an exception if it is.
     */
    void checkDestroyed();

    @Override
    void destroy();
}

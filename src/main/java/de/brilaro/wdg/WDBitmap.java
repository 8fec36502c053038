/*
 * Declares a bitmap of the legacy drawing API. It covers dimensions, row and buffer sizes, the
 * colour space as an id or as a WDColorspace, pixel access through lockData and unlockData, and
 * explicit destruction.
 */
package de.brilaro.wdg;

import java.nio.ByteBuffer;

/**
 * A bitmap of the legacy drawing API (de.brilaro.wdg).
 */
public interface WDBitmap {
    void eraseColor(int intARGB);
    int getRowBytes();
    int getOccupiedBytes();
    int getBufferSize();
    int getWidth();
    int getHeight();
    int getColorSpace();
    int getBitsPerPixel();
    boolean isDestroyed();
    void destroy();
    ByteBuffer lockData();
    void unlockData(ByteBuffer data);
    int getDataSource();
    WDColorspace getWDColorSpace();
    boolean containsTransparentPixels();
}

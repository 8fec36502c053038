package de.brilaro.android.bitmap;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The pixels of an Android bitmap as a byte buffer (ARGB_8888: 32 bits per pixel, bytes in R, G, B, A order).
 * A locked buffer is a copy; unlocking writes it back into the bitmap.
 */
public class WDYBitmapBuffer {
    /**
     * The pixel data is held by the Java heap (a copy of the bitmap's pixels).
     */
    public static final int DATA_SOURCE_HEAP = 1;

    private final Bitmap mBitmap;

    private WDYBitmapBuffer(Bitmap bitmap) {
        mBitmap = bitmap;
    }

    public static WDYBitmapBuffer createBitmapBuffer(Bitmap bitmap) {
        return new WDYBitmapBuffer(bitmap);
    }

    /**
     * @param source a Bitmap or a WDYBitmapBuffer
     * @return the Android bitmap of the source
     */
    public static Bitmap createAndroidBitmap(Object source) {
        if (source instanceof Bitmap) {
            return (Bitmap) source;
        }
        if (source instanceof WDYBitmapBuffer) {
            return ((WDYBitmapBuffer) source).getBitmap();
        }
        throw new IllegalArgumentException("can't make an Android bitmap of " + source);
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    public int getBitsPerPixel() {
        switch (mBitmap.getConfig()) {
            case ALPHA_8:
                return 8;
            case RGB_565:
            case ARGB_4444:
                return 16;
            case RGBA_F16:
                return 64;
            default:
                return 32;
        }
    }

    public int getDataSource() {
        return DATA_SOURCE_HEAP;
    }

    public ByteBuffer lockData() {
        ByteBuffer buf = ByteBuffer.allocateDirect(mBitmap.getRowBytes() * mBitmap.getHeight());
        buf.order(ByteOrder.nativeOrder());
        mBitmap.copyPixelsToBuffer(buf);
        buf.rewind();
        return buf;
    }

    public void unlockData(ByteBuffer data) {
        if (data != null && mBitmap.isMutable()) {
            data.rewind();
            mBitmap.copyPixelsFromBuffer(data);
        }
    }

    /**
     * @param value  the limit (0..255)
     * @param bitOff the channel as the bit offset in an ARGB int (24 alpha, 16 red, 8 green, 0 blue)
     * @return true if a pixel's channel is below the value (e.g. (255, 24): the bitmap has transparent pixels)
     */
    public boolean containsValueSmallerThan(int value, int bitOff) {
        int w = mBitmap.getWidth();
        int h = mBitmap.getHeight();
        int[] row = new int[w];
        for (int y = 0; y < h; y++) {
            mBitmap.getPixels(row, 0, w, 0, y, w, 1);
            for (int x = 0; x < w; x++) {
                if (((row[x] >>> bitOff) & 0xff) < value) {
                    return true;
                }
            }
        }
        return false;
    }
}

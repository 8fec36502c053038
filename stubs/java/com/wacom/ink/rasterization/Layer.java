/*
 * Stand-in for the Wacom ink SDK (WILL for Android), com.wacom.ink.rasterization.Layer: a pixel layer, here
 * an ARGB bitmap in memory instead of a GL texture.
 */
package com.wacom.ink.rasterization;

import android.graphics.Bitmap;

public class Layer {
    final Bitmap mBitmap;
    final boolean mView;
    private boolean mDisposed;

    Layer(int width, int height, boolean view) {
        mBitmap = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
        mView = view;
    }

    public int getWidth() {
        return mBitmap.getWidth();
    }

    public int getHeight() {
        return mBitmap.getHeight();
    }

    public boolean isDisposed() {
        return mDisposed;
    }

    public void dispose() {
        mDisposed = true;
        mBitmap.recycle();
    }
}

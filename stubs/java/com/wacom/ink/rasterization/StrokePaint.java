/*
 * Stand-in for the Wacom ink SDK (WILL for Android), com.wacom.ink.rasterization.StrokePaint: brush, colour
 * and width of a stroke (a NaN width means the width of each path point is used).
 */
package com.wacom.ink.rasterization;

public class StrokePaint {
    private final StrokeBrush mBrush;
    private int mColor = 0xff000000;
    private float mWidth = Float.NaN;

    public StrokePaint(StrokeBrush brush) {
        mBrush = brush;
    }

    public StrokeBrush getStrokeBrush() {
        return mBrush;
    }

    public void setColor(int color) {
        mColor = color;
    }

    public int getColor() {
        return mColor;
    }

    public void setWidth(float width) {
        mWidth = width;
    }

    public float getWidth() {
        return mWidth;
    }
}

/*
 * Stand-in for the Wacom ink SDK (WILL for Android), com.wacom.ink.smooth.MultiChannelSmoothener: smooths
 * the enabled channels (e.g. the width) of a stream of points by a moving average with the previous values.
 * Written from the calls of de.brilaro.wacom.ui.DrawingArea*.
 */
package com.wacom.ink.smooth;

import java.nio.FloatBuffer;

public class MultiChannelSmoothener {
    private static final float FACTOR = 0.5f;

    private final int mStride;
    private final boolean[] mEnabled;
    private final float[] mLast;
    private boolean mHasLast;

    public MultiChannelSmoothener(int stride) {
        mStride = stride;
        mEnabled = new boolean[stride];
        mLast = new float[stride];
        for (int i = 0; i < stride; i++) {
            mEnabled[i] = true;
        }
    }

    public void enableChannel(int channel) {
        if (channel >= 0 && channel < mStride) mEnabled[channel] = true;
    }

    public void disableChannel(int channel) {
        if (channel >= 0 && channel < mStride) mEnabled[channel] = false;
    }

    public void reset() {
        mHasLast = false;
    }

    /**
     * @param finish the stroke ends with these points
     */
    public SmoothingResult smooth(FloatBuffer points, int size, boolean finish) {
        FloatBuffer out = FloatBuffer.allocate(Math.max(size, 0));
        for (int p = 0; p + mStride <= size; p += mStride) {
            for (int c = 0; c < mStride; c++) {
                float v = points.get(p + c);
                if (mEnabled[c] && mHasLast) {
                    v = FACTOR * mLast[c] + (1 - FACTOR) * v;
                }
                mLast[c] = v;
                out.put(p + c, v);
            }
            mHasLast = true;
        }
        if (finish) {
            mHasLast = false;
        }
        return new SmoothingResult(out, size - size % mStride);
    }

    public static class SmoothingResult {
        private final FloatBuffer mPoints;
        private final int mSize;

        SmoothingResult(FloatBuffer points, int size) {
            mPoints = points;
            mSize = size;
        }

        public FloatBuffer getSmoothedPoints() {
            return mPoints;
        }

        public int getSize() {
            return mSize;
        }
    }
}

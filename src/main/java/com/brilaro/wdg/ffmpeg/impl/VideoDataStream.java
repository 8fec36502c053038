/*
 * Video stream value object. The base class stores the index, frame count, duration and codec, and
 * this class adds width, height, rotation and frame rate, all fixed at construction.
 */
package com.brilaro.wdg.ffmpeg.impl;

import com.brilaro.wdg.ffmpeg.VideoStream;

/**
 * A video stream of a {@link VideoData}, created by the native decoder with its values.
 */
public class VideoDataStream extends DataStream implements VideoStream {
    private final int mWidth;
    private final int mHeight;
    private final int mRotation;
    private final float mFrameRate;

    /**
     * Arguments are stored as given, without checks; rotation is documented as one of 0, 90, 180
     * or 270.
     */
    public VideoDataStream(int index, long numberOfFrames, float duration, String codecName, int width, int height, int rotation, float frameRate) {
        super(index, numberOfFrames, duration, codecName);
        mWidth = width;
        mHeight = height;
        mRotation = rotation;
        mFrameRate = frameRate;
    }

    @Override
    public int getWidth() {
        return mWidth;
    }

    @Override
    public int getHeight() {
        return mHeight;
    }

    @Override
    public int getRotation() {
        return mRotation;
    }

    @Override
    public float getFrameRate() {
        return mFrameRate;
    }
}

/*
 * Stream values set once by the constructor, plus a mutable link to the owning VideoData, so that
 * holding a stream keeps its file reachable.
 */
package com.brilaro.wdg.ffmpeg.impl;

/**
 * A stream of a {@link VideoData}, created by the native decoder with its values.
 */
public class DataStream implements com.brilaro.wdg.ffmpeg.DataStream {
    /**
     * Protected so that subclasses such as VideoDataStream can read the values.
     */
    protected final int mIndex;
    protected final long mNumberOfFrames;
    protected final float mDuration;
    protected final String mCodecName;
    /**
     * Not final because it is set after construction, and only through the package-private setter.
     */
    private VideoData mBackRef;

    public DataStream(int index, long numberOfFrames, float duration, String codecName) {
        mIndex = index;
        mNumberOfFrames = numberOfFrames;
        mDuration = duration;
        mCodecName = codecName;
    }

    /**
     * The file this stream belongs to (keeps it reachable).
     */
    void setBackRef(VideoData file) {
        mBackRef = file;
    }

    VideoData getBackRef() {
        return mBackRef;
    }

    @Override
    public int getIndex() {
        return mIndex;
    }

    @Override
    public long getNumberOfFrames() {
        return mNumberOfFrames;
    }

    @Override
    public float getDuration() {
        return mDuration;
    }

    @Override
    public String getCodecName() {
        return mCodecName;
    }
}

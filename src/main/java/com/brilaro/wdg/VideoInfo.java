/*
 * Adds a video's frame rate, length, frame count, codec name and stream index to the size and
 * orientation kept by ImageInfo; every value is fixed at construction.
 */
package com.brilaro.wdg;

/**
 * The info of a video: the frame size and orientation (as an image's) plus its timing and codec.
 */
public class VideoInfo extends ImageInfo {
    private final float mFramesPerSecond;
    private final Scalar<Scalar.UnitTime> mLength;
    private final long mNumberOfFrames;
    private final String mCodecName;
    private final int mStreamIndex;

    public VideoInfo(Dimension size, ImageOrientation orientation, float framesPerSecond, Scalar<Scalar.UnitTime> length,
                     long numberOfFrames, String codecName, int streamIndex) {
        super(size, orientation);
        mFramesPerSecond = framesPerSecond;
        mLength = length;
        mNumberOfFrames = numberOfFrames;
        mCodecName = codecName;
        mStreamIndex = streamIndex;
    }

    public float getFramesPerSecond() {
        return mFramesPerSecond;
    }

    public Scalar<Scalar.UnitTime> getLength() {
        return mLength;
    }

    public long getNumberOfFrames() {
        return mNumberOfFrames;
    }

    public String getCodecName() {
        return mCodecName;
    }

    public int getStreamIndex() {
        return mStreamIndex;
    }

    @Override
    public String toString() {
        // The frame count and stream index are not part of this text; size and orientation come
        // from the ImageInfo getters.
        return "VideoInfo{" + getSize() + ", " + getOrientation() + ", " + mFramesPerSecond + " fps, " + mLength + ", " + mCodecName + "}";
    }
}

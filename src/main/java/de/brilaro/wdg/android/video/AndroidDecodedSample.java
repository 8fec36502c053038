/*
 * Holds one decoder output frame: the codec's output buffer plus its MediaCodec.BufferInfo, whose
 * presentationTimeUs becomes the presentation time in microseconds. The package-private
 * constructor builds marker samples such as the end-of-stream sample.
 */
package de.brilaro.wdg.android.video;

import android.media.MediaCodec;

import com.brilaro.wdg.Scalar;

import java.nio.ByteBuffer;

/**
 * A frame of the platform decoder: its output buffer and buffer info.
 */
public class AndroidDecodedSample implements DecodedSample {
    private ByteBuffer mBuffer;
    /**
     * Starts as an empty BufferInfo so getPresentationTime works before setInfo is called, giving
     * time 0.
     */
    private MediaCodec.BufferInfo mInfo = new MediaCodec.BufferInfo();
    private SampleType mType = SampleType.Sample;

    public AndroidDecodedSample() {
    }

    AndroidDecodedSample(SampleType type) {
        mType = type;
    }

    public void setBuffer(ByteBuffer buffer) {
        mBuffer = buffer;
    }

    public void setInfo(MediaCodec.BufferInfo info) {
        mInfo = info;
    }

    public MediaCodec.BufferInfo getInfo() {
        return mInfo;
    }

    @Override
    public SampleType getType() {
        return mType;
    }

    @Override
    public ByteBuffer getBuffer() {
        return mBuffer;
    }

    @Override
    public Scalar<Scalar.UnitTime> getPresentationTime() {
        return Scalar.UnitTime.time(mInfo.presentationTimeUs, Scalar.UnitTime.MICROSECONDS);
    }
}

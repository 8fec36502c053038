/*
 * Carries one encoder output: the output buffer and its BufferInfo, both set by the producer
 * before the sample is handed on. Unlike the decoded sample, the info stays null until setInfo is
 * called.
 */
package de.brilaro.wdg.android.video;

import android.media.MediaCodec;

import java.nio.ByteBuffer;

/**
 * A sample of the platform encoder: its output buffer and buffer info.
 */
public class AndroidEncodedSample implements EncodedSample {
    private ByteBuffer mBuffer;
    private MediaCodec.BufferInfo mInfo;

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
    public ByteBuffer getBuffer() {
        return mBuffer;
    }
}

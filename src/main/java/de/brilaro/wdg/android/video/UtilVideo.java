/*
 * Holds the shared end-of-stream sample and a helper that moves a decoded frame out of the codec's
 * reused output buffer into a direct buffer of its own, so the frame stays valid after the codec
 * buffer goes back.
 */
package de.brilaro.wdg.android.video;

import android.media.MediaCodec;

import java.nio.ByteBuffer;

/**
 * Helpers for samples.
 */
final class UtilVideo {
    /**
     * The sample which marks the end of a stream.
     */
    static final DecodedSample EOS = new AndroidDecodedSample(DecodedSample.SampleType.EndOfStream);

    private UtilVideo() {
    }

    /**
     * A copy of the sample with its own buffer (the codec's buffers are reused).
     */
    static DecodedSample copy(DecodedSample sample) {
        if (sample.getType() == DecodedSample.SampleType.EndOfStream) {
            return EOS;
        }
        AndroidDecodedSample copy = new AndroidDecodedSample();
        // duplicate shares the bytes but has its own position and limit, so copying leaves the
        // source buffer's position where it was.
        ByteBuffer src = sample.getBuffer().duplicate();
        ByteBuffer dst = ByteBuffer.allocateDirect(src.remaining());
        dst.put(src);
        // flip sets the limit to the copied size and the position to 0, so the copy is ready to be
        // read.
        dst.flip();
        copy.setBuffer(dst);
        if (sample instanceof AndroidDecodedSample) {
            MediaCodec.BufferInfo from = ((AndroidDecodedSample) sample).getInfo();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            // The copy's info starts at offset 0 with the copied size and keeps the time and
            // flags; a sample of another type leaves the copy with the default info, time 0.
            info.set(0, dst.remaining(), from.presentationTimeUs, from.flags);
            copy.setInfo(info);
        }
        return copy;
    }
}

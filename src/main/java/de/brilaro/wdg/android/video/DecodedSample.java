/*
 * Describes one decoded frame as a buffer and a presentation time, with a type that tells a real
 * frame from the end-of-stream marker closing a stream.
 */
package de.brilaro.wdg.android.video;

import com.brilaro.wdg.Scalar;

import java.nio.ByteBuffer;

/**
 * A raw (decoded) frame, or the end of the stream.
 */
public interface DecodedSample {

    enum SampleType {
        Sample,
        EndOfStream
    }

    SampleType getType();

    ByteBuffer getBuffer();

    Scalar<Scalar.UnitTime> getPresentationTime();
}

/*
 * Reads encoded samples in order. readSampleData fills the buffer with the current sample and
 * getSampleTime gives its time. nextSample moves on until it returns false. Read errors are either
 * end of stream or interruption.
 */
package de.brilaro.wdg.android.video;

import com.brilaro.wdg.Scalar;

import java.nio.ByteBuffer;

import std.Result;

/**
 * A source of encoded samples, read one after the other.
 */
public interface SampleSource {

    enum SampleErr {
        EndOfStream,
        Interrupted
    }

    /**
     * Reads the current sample into the buffer.
     *
     * @return its size, or EndOfStream
     */
    Result<Integer, SampleErr> readSampleData(ByteBuffer buffer);

    Scalar<Scalar.UnitTime> getSampleTime();

    /**
     * Advances to the next sample.
     *
     * @return false at the end
     */
    boolean nextSample();
}

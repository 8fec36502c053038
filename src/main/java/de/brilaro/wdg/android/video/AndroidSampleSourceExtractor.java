/*
 * Adapts a MediaExtractor to SampleSource. Reads go to the extractor's current sample, written at
 * buffer offset 0, and a negative size becomes EndOfStream. Sample times are taken as
 * microseconds, and nextSample advances the extractor.
 */
package de.brilaro.wdg.android.video;

import android.media.MediaExtractor;

import com.brilaro.wdg.Scalar;

import java.nio.ByteBuffer;

import std.Result;

/**
 * The samples of a track of the platform's media extractor.
 */
public class AndroidSampleSourceExtractor implements SampleSource {
    private final MediaExtractor mExtractor;

    public AndroidSampleSourceExtractor(MediaExtractor extractor) {
        mExtractor = extractor;
    }

    public MediaExtractor getExtractor() {
        return mExtractor;
    }

    @Override
    public Result<Integer, SampleErr> readSampleData(ByteBuffer buffer) {
        int size = mExtractor.readSampleData(buffer, 0);
        // MediaExtractor returns -1 when no sample is left; any negative value is treated as end
        // of stream.
        if (size < 0) {
            return Result.err(SampleErr.EndOfStream);
        }
        return Result.ok(size);
    }

    @Override
    public Scalar<Scalar.UnitTime> getSampleTime() {
        return Scalar.UnitTime.time(mExtractor.getSampleTime(), Scalar.UnitTime.MICROSECONDS);
    }

    @Override
    public boolean nextSample() {
        return mExtractor.advance();
    }
}

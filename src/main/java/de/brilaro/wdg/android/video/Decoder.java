/*
 * The decoder reads samples from the source and passes each raw frame to the consumer; the
 * consumer's result decides whether decoding goes on or is cancelled.
 */
package de.brilaro.wdg.android.video;

import de.brilaro.core.lang.Function;

/**
 * Decodes the samples of a source into raw frames, handing each to a consumer.
 */
public interface Decoder {

    /**
     * What the consumer of a frame wants next.
     */
    enum FrameConsumerResult {
        Continue,
        Cancel
    }

    void decode(SampleSource source, Function<DecodedSample, FrameConsumerResult> consumer);
}

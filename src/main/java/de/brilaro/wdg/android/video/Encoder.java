/*
 * Turns frames from a decoded-sample source into encoded samples, handing each to a consumer that
 * may continue or cancel.
 */
package de.brilaro.wdg.android.video;

import de.brilaro.core.lang.Function;

/**
 * Encodes raw frames into samples, handing each to a consumer.
 */
public interface Encoder {
    void encode(AndroidEncoder.DecodedSampleSource source, Function<EncodedSample, Decoder.FrameConsumerResult> consumer);
}

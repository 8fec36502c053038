/*
 * Receives the encoded samples of one track, one sample per call.
 */
package de.brilaro.wdg.android.video;

/**
 * Takes the encoded samples of a track.
 */
public interface EncodedSampleSink {
    void writeSample(EncodedSample sample);
}

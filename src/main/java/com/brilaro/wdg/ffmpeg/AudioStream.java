/*
 * Adds the channel count and sample rate to the common stream properties.
 */
package com.brilaro.wdg.ffmpeg;

/**
 * An audio stream.
 */
public interface AudioStream extends DataStream {
    int getChannels();

    int getSampleRate();
}

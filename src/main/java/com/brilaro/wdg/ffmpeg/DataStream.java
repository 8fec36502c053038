/*
 * Common read-only properties of a decoded media stream, shared by the audio and video stream
 * types.
 */
package com.brilaro.wdg.ffmpeg;

/**
 * A stream (video, audio or other data) of a media file.
 */
public interface DataStream {
    /**
     * The index of the stream in its file.
     */
    int getIndex();

    /**
     * The number of frames; 0 or less if unknown.
     */
    long getNumberOfFrames();

    /**
     * The duration in seconds.
     */
    float getDuration();

    String getCodecName();
}

/*
 * Decodes one media file in steps. After readStreamInfo the streams can be listed; readFrame
 * advances to the next packet and the decode calls turn it into the current frame. The
 * getCurrentFrame methods then read that frame's pixels, size, timing and stream. seekFrame moves
 * within a stream, makeSnapshot fetches the frame at a given time, and destroy releases the file.
 */
package com.brilaro.wdg.ffmpeg;

import com.brilaro.wdg.IBitmap;

/**
 * A media file being decoded: its streams and the current frame.
 */
public interface MediaFile {
    void destroy();

    boolean readStreamInfo();

    int getNumberOfStreams();

    DataStream getStream(int stream);

    VideoStream getBestVideoStream();

    /**
     * Reads the next packet.
     *
     * @return false at the end
     */
    boolean readFrame() throws Exception;

    boolean decodeCurrentFrame() throws Exception;

    boolean decodeNextFrame() throws Exception;

    void getCurrentFrame(IBitmap frame) throws Exception;

    int getCurrentFrameWidth();

    int getCurrentFrameHeight();

    float getCurrentFrameTime();

    float getCurrentFrameDuration();

    int getCurrentFrameStreamIndex();

    boolean seekFrame(int stream, float ms);

    /**
     * Decodes the frame of the stream at the time into the bitmap.
     */
    boolean makeSnapshot(VideoStream vs, float ms, IBitmap out) throws Exception;

    String getFormatShortName();

    String getFormatLongName();
}

/*
 * Adds frame size, display rotation and frame rate to the common stream properties.
 */
package com.brilaro.wdg.ffmpeg;

/**
 * A video stream.
 */
public interface VideoStream extends DataStream {
    int getWidth();

    int getHeight();

    /**
     * The clockwise rotation (0, 90, 180, 270) to show the frames upright.
     */
    int getRotation();

    float getFrameRate();
}

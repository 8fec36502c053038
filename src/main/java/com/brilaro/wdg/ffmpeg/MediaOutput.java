/*
 * Encodes a new media file. Streams are added with their codec and parameters, and frames decoded
 * by a MediaFile are fed into an output stream by its index. finalizeWriting ends the file.
 */
package com.brilaro.wdg.ffmpeg;

/**
 * A media file being encoded.
 */
public interface MediaOutput {

    enum ContainerFormat {
        FMT_MP4
    }

    enum VideoCodec {
        CODEC_MPEG4
    }

    enum AudioCodec {
        CODEC_AAC
    }

    /**
     * The time base is given as a numerator over a denominator.
     */
    VideoStream addVideoStream(VideoCodec codec, int width, int height, int framesPerSecond, int rotation,
                               int timeBaseNum, int timeBaseDen, String[] options) throws Exception;

    AudioStream addAudioStream(AudioCodec codec, int channels, int sampleRate) throws Exception;

    /**
     * Encodes the current decoded frame of the input into the output stream.
     */
    void feedVideoFrame(MediaFile input, int outputStream) throws Exception;

    void feedAudioFrame(MediaFile input, int outputStream) throws Exception;

    void finalizeWriting() throws Exception;
}

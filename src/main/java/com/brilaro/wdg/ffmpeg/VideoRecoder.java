/*
 * Converts a video file to another container and codecs in one call. A caller first asks which
 * codecs and containers are available, then sets the limits and codecs through a builder. It
 * passes the built options, with the input and output paths, to recodeVideo, which reports
 * progress as a float.
 */
package com.brilaro.wdg.ffmpeg;

import java.util.Set;

import de.brilaro.core.lang.ProgressCallback;

/**
 * Recodes a video into a container and codecs.
 */
public interface VideoRecoder {

    enum CodecType {
        Audio,
        Video
    }

    /**
     * Each codec is tagged as serving the audio or the video track, so callers can pick matching
     * codecs for getVideoCodec and getAudioCodec.
     */
    enum Codec {
        AAC(CodecType.Audio),
        /** the audio stream is copied as it is, without decoding and encoding */
        PassthroughAudio(CodecType.Audio),
        MPEG4(CodecType.Video),
        H264(CodecType.Video);

        private final CodecType mType;

        Codec(CodecType type) {
            mType = type;
        }

        public CodecType getType() {
            return mType;
        }
    }

    enum MediaContainerFormat {
        MP4
    }

    interface VideoCodecOptions {
        int getMaxFrameWidth();

        int getMaxFrameHeight();

        int getFramesPerSecond();

        int getAverageBitrate();

        int getMinimumBitrate();

        int getMaximumBitrate();

        MediaContainerFormat getContainer();

        Codec getVideoCodec();

        Codec getAudioCodec();
    }

    /**
     * Each setter returns the builder, so calls can be chained before build.
     */
    interface VideoCodecOptionsBuilder {
        VideoCodecOptionsBuilder setMaxFrameWidth(int width);

        VideoCodecOptionsBuilder setMaxFrameHeight(int height);

        VideoCodecOptionsBuilder setFramesPerSecond(int fps);

        VideoCodecOptionsBuilder setAverageBitrate(int bitrate);

        VideoCodecOptionsBuilder setMinimumBitrate(int bitrate);

        VideoCodecOptionsBuilder setMaximumBitrate(int bitrate);

        VideoCodecOptionsBuilder setContainer(MediaContainerFormat container);

        VideoCodecOptionsBuilder setVideoCodec(Codec codec);

        VideoCodecOptionsBuilder setAudioCodec(Codec codec);

        VideoCodecOptions build();
    }

    Set<Codec> getCodecs();

    /**
     * The containers that can hold the given codec.
     */
    Set<MediaContainerFormat> getContainers(Codec codec);

    VideoCodecOptionsBuilder createOptionsBuilder();

    void recodeVideo(String input, String output, VideoCodecOptions options, ProgressCallback<Float> progress) throws Exception;
}

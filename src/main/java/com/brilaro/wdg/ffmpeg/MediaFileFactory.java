/*
 * Static entry point to the media layer. Files open as RandomAccessFileInput and decode through
 * VideoData. Recoders come from an optional installed factory or else the ffmpeg recoder, and
 * media output is not supported.
 */
package com.brilaro.wdg.ffmpeg;

import com.brilaro.wdg.ffmpeg.impl.FFMPEGVideoRecoder;
import com.brilaro.wdg.ffmpeg.impl.VideoData;
import com.brilaro.wdg.ffmpeg.impl.inputs.RandomAccessFileInput;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Opens media files for decoding and creates video recoders.
 */
public final class MediaFileFactory {
    /**
     * Volatile so that a factory installed on one thread is seen by the others; null means no
     * factory is installed.
     */
    private static volatile VideoRecoderFactory sDefaultRecoderFactory;

    private MediaFileFactory() {
    }

    /**
     * Creates the recoder for a video.
     */
    public interface VideoRecoderFactory {
        VideoRecoder createVideoRecoder(File input);
    }

    public static void setDefaultVideoRecoderFactory(VideoRecoderFactory factory) {
        sDefaultRecoderFactory = factory;
    }

    /**
     * The recoder of the default factory, else the ffmpeg recoder.
     */
    public static VideoRecoder createVideoRecoder(File input) {
        // Read once into a local, so a concurrent change between the null check and the call
        // cannot lead to a null call.
        VideoRecoderFactory f = sDefaultRecoderFactory;
        // The ffmpeg fallback does not use the input file.
        return f != null ? f.createVideoRecoder(input) : createFFMpegVideoRecoder();
    }

    public static VideoRecoder createFFMpegVideoRecoder() {
        return new FFMPEGVideoRecoder();
    }

    public static SeekableInput createSeekableFileInput(File file) throws FileNotFoundException {
        return new RandomAccessFileInput(file);
    }

    public static MediaFile openMediaFile(SeekableInput input) throws Exception {
        return new VideoData(input);
    }

    /**
     * @throws IOException always: this build has no media encoder
     */
    public static MediaOutput openMediaOutput(MediaOutput.ContainerFormat format, String output) throws IOException {
        throw new IOException("no media encoder available for " + format + ": " + output);
    }
}

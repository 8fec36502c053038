/*
 * Picks a video recoder per input file. It first runs the platform transcoder in simulation mode
 * on the file; if that succeeds, it hands out a recoder built on that transcoder, and otherwise
 * the FFmpeg recoder from MediaFileFactory. The platform recoder accepts only MP4 output with
 * H.264 video, passed-through audio and frames no larger than 720p, and rejects anything else with
 * a TranscoderException before transcoding. Its options come from a builder that is also the
 * options object it builds.
 */
package de.brilaro.cewe.applib.core.utils;

import android.app.Application;
import android.content.Context;

import com.brilaro.wdg.ffmpeg.MediaFileFactory;
import com.brilaro.wdg.ffmpeg.VideoRecoder;

import de.brilaro.core.lang.ProgressCallback;

import java.io.File;
import java.util.EnumSet;
import java.util.Set;
import java.util.UUID;

import net.ypresto.androidtranscoder.MediaTranscoder;
import net.ypresto.androidtranscoder.format.MediaFormatStrategyPresets;

import org.slf4j.LoggerFactory;

public class AndroidVideoRecoderFactory implements MediaFileFactory.VideoRecoderFactory {
    private Context mContext;

    public AndroidVideoRecoderFactory(Application app) {
        mContext = app;
    }

    @Override
    public VideoRecoder createVideoRecoder(File input) {
        // The probe runs on every call, so each input file is checked on its own.
        if (isSupportedByAndroid(input)) {
            // A new instance each time; it holds no state of its own.
            return new AndroidVideoRecoder();
        }
        return MediaFileFactory.createFFMpegVideoRecoder();
    }


    private boolean isSupportedByAndroid(File input) {
        // A random name in the app's files directory keeps concurrent probes from writing to the
        // same target file.
        File simu = new File(mContext.getFilesDir(), "transcodeTest_" + UUID.randomUUID().toString());
        try {
            // Runs in Simulate mode with the same 720p preset that recodeVideo uses; any
            // TranscoderException counts as no support for this input.
            MediaTranscoder.getInstance().transcodeVideoSynchronously(
                    MediaTranscoder.MTMode.Simulate,
                    input,
                    simu,
                    MediaFormatStrategyPresets.createAndroid720pStrategy(),
                    null);
            return true;
        } catch (MediaTranscoder.TranscoderException e) {
            LoggerFactory.getLogger(getClass()).warn("simulation shows no android support for " + input + " reason: ", e);
            return false;
        } finally {
            // The probe file is deleted whether the simulation passed or failed.
            simu.delete();
        }

    }

    /**
     * Wraps the android video transcoder as WDG VideoRecoder.
     */
    private static class AndroidVideoRecoder implements VideoRecoder {


        @Override
        public Set<MediaContainerFormat> getContainers(Codec codec) {
            // The codec argument is ignored; every codec maps to MP4 alone.
            return EnumSet.of(MediaContainerFormat.MP4);
        }

        @Override
        public Set<Codec> getCodecs() {
            return EnumSet.of(Codec.PassthroughAudio, Codec.H264);
        }


        private boolean isGreater720p(int maxFrameHeight, int maxFrameWidth) {
            // True when the frame limits exceed 1280x720 in either orientation: height 720 with
            // width 1281 gives true, and so does 1920x1080, whose smaller side 1080 is above 720.
            // 720x1280, 1280x720 and unset 0x0 all give false.
            if (maxFrameHeight == 720 && maxFrameWidth > 1280) {
                return true;
            }
            if (maxFrameHeight == 1280 && maxFrameWidth > 720) {
                return true;
            }
            if (Math.min(maxFrameHeight, maxFrameWidth) > 720 || Math.max(maxFrameHeight, maxFrameWidth) > 1280) {
                return true;
            }
            return false;
        }

        @Override
        public void recodeVideo(String input, String output, VideoCodecOptions options, ProgressCallback<Float> progressCallback) throws Exception {

            // All four checks run before any transcoding starts, so unsupported options fail with
            // a TranscoderException before the output path is used.
            if (isGreater720p(options.getMaxFrameHeight(), options.getMaxFrameWidth())) {
                throw new MediaTranscoder.TranscoderException("currently only 720p transcoding supported");
            }

            if (options.getAudioCodec() != Codec.PassthroughAudio) {
                throw new MediaTranscoder.TranscoderException("audio not supported: " + options.getAudioCodec());
            }

            if (options.getVideoCodec() != Codec.H264) {
                throw new MediaTranscoder.TranscoderException("video not supported: " + options.getVideoCodec());
            }

            if (options.getContainer() != MediaContainerFormat.MP4) {
                throw new MediaTranscoder.TranscoderException("container not supported: " + options.getContainer());
            }

            LoggerFactory.getLogger(getClass()).info("trying to transcode video {} using android hardware acceleration...", input);
            // The average bitrate from the options sets the preset's bitrate, and progress is
            // forwarded by passing the callback's apply method as the transcoder's listener.
            MediaTranscoder.getInstance().transcodeVideoSynchronously(MediaTranscoder.MTMode.Transcode, new File(input), new File(output), MediaFormatStrategyPresets.createAndroid720pStrategy(options.getAverageBitrate()), progressCallback::apply);
            LoggerFactory.getLogger(getClass()).info("...completed to transcode video {} using android hardware acceleration to {}", input, output);
        }

        @Override
        public VideoCodecOptionsBuilder createOptionsBuilder() {
            return new AndroidVideoRecoderFactory.VideoCodecOptionsBuilder();
        }
    }

    private static class VideoCodecOptionsBuilder implements VideoRecoder.VideoCodecOptionsBuilder, VideoRecoder.VideoCodecOptions {
        /**
         * Dimensions, frame rate and bitrate stay 0, and the format and codecs stay null, until
         * they are set.
         */
        private int mMaxWidth, mMaxHeight, mFPS, mBitrate;
        private VideoRecoder.MediaContainerFormat mMediaContainerFormat;
        private VideoRecoder.Codec mCodecVideo;
        private VideoRecoder.Codec mCodecAudio;


        @Override
        public VideoRecoder.VideoCodecOptionsBuilder setMaxFrameWidth(int width) {
            mMaxWidth = width;
            return this;
        }

        @Override
        public VideoRecoder.VideoCodecOptionsBuilder setMaxFrameHeight(int height) {
            mMaxHeight = height;
            return this;
        }

        @Override
        public VideoRecoder.VideoCodecOptionsBuilder setFramesPerSecond(int fPS) {
            mFPS = fPS;
            return this;
        }

        @Override
        public VideoRecoder.VideoCodecOptionsBuilder setAverageBitrate(int bitrate) {
            mBitrate = bitrate;
            return this;
        }

        /**
         * Minimum and maximum are not stored; the getters below report the average bitrate for
         * both.
         */
        @Override
        public VideoRecoder.VideoCodecOptionsBuilder setMinimumBitrate(int minimumBitrate) {
            return this;
        }

        @Override
        public VideoRecoder.VideoCodecOptionsBuilder setMaximumBitrate(int maximumBitrate) {
            return this;
        }

        @Override
        public VideoRecoder.VideoCodecOptionsBuilder setContainer(VideoRecoder.MediaContainerFormat container) {
            mMediaContainerFormat = container;
            return this;
        }

        @Override
        public VideoRecoder.VideoCodecOptionsBuilder setVideoCodec(VideoRecoder.Codec videoCodec) {
            this.mCodecVideo = videoCodec;
            return this;
        }

        @Override
        public VideoRecoder.VideoCodecOptionsBuilder setAudioCodec(VideoRecoder.Codec audioCodec) {
            this.mCodecAudio = audioCodec;
            return this;
        }

        @Override
        public int getMaxFrameWidth() {
            return mMaxWidth;
        }

        @Override
        public int getMaxFrameHeight() {
            return mMaxHeight;
        }

        @Override
        public int getFramesPerSecond() {
            return mFPS;
        }

        @Override
        public int getAverageBitrate() {
            return mBitrate;
        }

        @Override
        public int getMinimumBitrate() {
            return mBitrate;
        }

        @Override
        public int getMaximumBitrate() {
            return mBitrate;
        }

        @Override
        public VideoRecoder.MediaContainerFormat getContainer() {
            return mMediaContainerFormat;
        }

        @Override
        public VideoRecoder.Codec getVideoCodec() {
            return mCodecVideo;
        }

        @Override
        public VideoRecoder.Codec getAudioCodec() {
            return mCodecAudio;
        }

        @Override
        public VideoRecoder.VideoCodecOptions build() {
            // The builder itself is returned, so setters called after build also change the
            // options already handed out.
            return this;
        }
    }
}

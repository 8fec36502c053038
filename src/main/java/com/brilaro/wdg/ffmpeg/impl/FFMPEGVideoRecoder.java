/*
 * Recodes a media file into MP4 with MPEG4 video and AAC audio, and hands out a builder for the
 * size, frame rate and bitrate limits it honours. recodeVideo needs readStreamInfo to succeed,
 * then creates one output stream for the best video stream and one for the first audio stream, and
 * records each pair in a map. It then reads packets, decodes every frame in each, feeds the frames
 * of mapped streams to the output and reports progress as recoded frames over a frame estimate
 * made up front. finalizeWriting runs in a finally block, so it is called on success, failure and
 * cancellation.
 */
package com.brilaro.wdg.ffmpeg.impl;

import com.brilaro.wdg.ffmpeg.AudioStream;
import com.brilaro.wdg.ffmpeg.DataStream;
import com.brilaro.wdg.ffmpeg.MediaFile;
import com.brilaro.wdg.ffmpeg.MediaFileFactory;
import com.brilaro.wdg.ffmpeg.MediaOutput;
import com.brilaro.wdg.ffmpeg.VideoRecoder;
import com.brilaro.wdg.ffmpeg.VideoStream;
import com.brilaro.wdg.ffmpeg.impl.inputs.RandomAccessFileInput;

import de.brilaro.core.lang.ProgressCallback;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.slf4j.LoggerFactory;

public class FFMPEGVideoRecoder implements VideoRecoder {

    /**
     * Sorted in the enum's natural order and wrapped unmodifiable, so getCodecs can hand the same
     * instance to every caller.
     */
    private static final Set<Codec> mCodecs;

    static {
        TreeSet<VideoRecoder.Codec> set = new TreeSet<VideoRecoder.Codec>();
        set.add(VideoRecoder.Codec.AAC);
        set.add(VideoRecoder.Codec.MPEG4);
        mCodecs = Collections.unmodifiableSet(set);
    }

    /**
     * The builder and the built options are one mutable object, because build returns this: setter
     * calls after build still change options already handed out. Numeric fields start at -1 to
     * mean unset. As an inner class, it is created through createOptionsBuilder.
     */
    class FFMPEGVideoCodecOptions implements VideoCodecOptions, VideoCodecOptionsBuilder {
        int maxFrameWidth = -1;
        int maxFrameHeight = -1;
        int framesPerSecond = -1;
        int avgBitrate = -1;
        int minBitrate = -1;
        int maxBitrate = -1;
        VideoRecoder.MediaContainerFormat containerFormat;
        VideoRecoder.Codec videoCodec;
        VideoRecoder.Codec audioCodec;

        public int getMaxFrameWidth() {
            return maxFrameWidth;
        }

        public int getMaxFrameHeight() {
            return maxFrameHeight;
        }

        public int getFramesPerSecond() {
            return framesPerSecond;
        }

        public int getAverageBitrate() {
            return avgBitrate;
        }

        public int getMinimumBitrate() {
            return minBitrate;
        }

        public int getMaximumBitrate() {
            return maxBitrate;
        }

        public MediaContainerFormat getContainer() {
            return containerFormat;
        }

        public Codec getVideoCodec() {
            return videoCodec;
        }

        public Codec getAudioCodec() {
            return audioCodec;
        }

        public VideoCodecOptionsBuilder setMaxFrameWidth(int w) {
            maxFrameWidth = w;
            return this;
        }

        public VideoCodecOptionsBuilder setMaxFrameHeight(int w) {
            maxFrameHeight = w;
            return this;
        }

        public VideoCodecOptionsBuilder setFramesPerSecond(int fps) {
            framesPerSecond = fps;
            return this;
        }

        public VideoCodecOptionsBuilder setAverageBitrate(int bitrate) {
            avgBitrate = bitrate;
            return this;
        }

        public VideoCodecOptionsBuilder setMinimumBitrate(int bitrate) {
            minBitrate = bitrate;
            return this;
        }

        public VideoCodecOptionsBuilder setMaximumBitrate(int bitrate) {
            maxBitrate = bitrate;
            return this;
        }

        public VideoCodecOptionsBuilder setContainer(MediaContainerFormat format) {
            this.containerFormat = format;
            return this;
        }

        /**
         * A codec of the wrong type gets IllegalArgumentException; a null codec fails earlier with
         * NullPointerException from getType.
         */
        public VideoCodecOptionsBuilder setVideoCodec(Codec codec) {
            if (codec.getType() != CodecType.Video)
                throw new IllegalArgumentException();
            this.videoCodec = codec;
            return this;
        }

        public VideoCodecOptionsBuilder setAudioCodec(Codec codec) {
            if (codec.getType() != CodecType.Audio)
                throw new IllegalArgumentException();
            this.audioCodec = codec;
            return this;
        }

        public VideoCodecOptions build() {
            return this;
        }

    }

    /**
     * Translate options defined in VideoCodecOptions to FFMPEG codec options
     *
     * @param options Options
     * @return FFMPEG codec options
     */
    private String[] translateVideoOptions(VideoCodecOptions options) {
        LinkedList<String> optionList = new LinkedList<String>();
        if (options == null)
            return new String[]{};
        // Each set value becomes a key/value pair in one flat array. For average 800000, maximum
        // unset and minimum 0 the result is [b, 800000, minrate, 0]; zero counts as set because
        // the test is >= 0.
        if (options.getAverageBitrate() >= 0) {
            optionList.add("b");
            optionList.add("" + options.getAverageBitrate());
        }
        if (options.getMaximumBitrate() >= 0) {
            optionList.add("maxrate");
            optionList.add("" + options.getMaximumBitrate());
        }
        if (options.getMinimumBitrate() >= 0) {
            optionList.add("minrate");
            optionList.add("" + options.getMinimumBitrate());
        }

        return optionList.toArray(new String[optionList.size()]);
    }

    @Override
    public Set<MediaContainerFormat> getContainers(Codec c) {
        // Both supported codecs map only to MP4; any other codec, or null, gets an empty immutable
        // set.
        if (c == Codec.MPEG4 || c == Codec.AAC) {
            return EnumSet.of(MediaContainerFormat.MP4);
        }
        return Collections.emptySet();
    }

    @Override
    public VideoCodecOptionsBuilder createOptionsBuilder() {
        return new FFMPEGVideoCodecOptions();
    }

    @Override
    public Set<Codec> getCodecs() {
        return mCodecs;
    }

    /**
     * The output is always MP4 with MPEG4 and AAC, whatever container or codecs the options name.
     * With null options the input size and rounded input frame rate are kept.
     */
    @Override
    public void recodeVideo(String input, String output,
                            VideoCodecOptions options, ProgressCallback<Float> progress) throws Exception {

        // Need an instance of Media file in which we want to do decoding, so lets create it.

        MediaFile inputFile = MediaFileFactory.openMediaFile(new RandomAccessFileInput(new File(input)));
        // now create instance of media output where we want to encode

        MediaOutput encodeOutput = MediaFileFactory.openMediaOutput(
                MediaOutput.ContainerFormat.FMT_MP4, output);


        // We want to perform a re-encoding from file1 to file2. For this purpose,
        // For every Video/AudioStream that is detected in input file, we want to create one in our
        // output file

        // mapping to correspondent output stream
        Map<DataStream, DataStream> streamMapping = new TreeMap<DataStream, DataStream>(new Comparator<DataStream>() {
            // Keys are ordered and matched by toString, not identity, so the lookup in the frame
            // loop succeeds when getStream returns an object with the same string form; two
            // streams with equal strings would share one entry.
            public int compare(DataStream a, DataStream b) {
                return a.toString().compareTo(b.toString());
            }
        });

        // Stream counts, the best video stream and stream properties are queried only after this
        // succeeds.
        if (!inputFile.readStreamInfo()) {
            throw new Exception("Reading stream info failed!");
        }

        VideoStream bestVideoStream = inputFile.getBestVideoStream();
        if (bestVideoStream == null) {
            throw new Exception("No best video-stream=!=");
        }

        long countFrames = 0;
        boolean audioAdded = false; // indicates if audio was already found and added to output
        for (int i = 0; i < inputFile.getNumberOfStreams(); i++) {
            DataStream inStream = inputFile.getStream(i);

            if (inStream instanceof VideoStream) {
                VideoStream inVideoStream = (VideoStream) inStream;

                // Only the best video stream gets an output; frames of other video streams are
                // skipped later because they have no mapping.
                if (inStream.getIndex() != bestVideoStream.getIndex())
                    continue;

                // found suitable stream, lets add one to output stream
                VideoStream inVideoStr = inVideoStream;
                String[] outputOptions = translateVideoOptions(options);

                int frameWidth = inVideoStr.getWidth();
                int frameHeight = inVideoStr.getHeight();
                // Width is capped first and height second, each step scaling both sides by one
                // factor and truncating to int. For 2000x1000 with a maximum width of 1000 and a
                // maximum height of 250, a factor of 0.5 gives 1000x500, then another 0.5 gives
                // 500x250.
                if (options != null && options.getMaxFrameWidth() > 0 && frameWidth > options.getMaxFrameWidth()) {
                    float factor = 1.0f * options.getMaxFrameWidth() / frameWidth;
                    frameWidth *= factor;
                    frameHeight *= factor;
                }
                if (options != null && options.getMaxFrameHeight() > 0 && frameHeight > options.getMaxFrameHeight()) {
                    float factor = 1.0f * options.getMaxFrameHeight() / frameHeight;
                    frameWidth *= factor;
                    frameHeight *= factor;
                }
                // A positive option wins; otherwise the input rate is rounded, so 29.97 becomes
                // 30.
                int frameRate = options != null && options.getFramesPerSecond() > 0
                        ? options.getFramesPerSecond()
                        : Math.round(inVideoStr.getFrameRate());
                VideoStream outVideoStream = encodeOutput.addVideoStream(
                        MediaOutput.VideoCodec.CODEC_MPEG4,
                        frameWidth, // width
                        frameHeight, // height
                        frameRate, // frame rate
                        inVideoStr.getRotation(), // rotation
                        0, 1,   // no need to specify time base,
                        outputOptions);

                streamMapping.put(inVideoStream, outVideoStream);

                // add number of frames of this stream for progress
                if (inVideoStr.getNumberOfFrames() > 0) {
                    countFrames += inVideoStr.getNumberOfFrames();
                } else {
                    float frameRate2 = inVideoStr.getFrameRate();
                    countFrames += inVideoStr.getDuration() * frameRate2;
                }
            } else if (inStream instanceof AudioStream) {
                // Only the first audio stream found is mapped, always with the same fixed AAC
                // parameters whatever the input's.
                if (audioAdded)
                    continue;
                AudioStream inAudioStream = (AudioStream) inStream;

                AudioStream outAudioStream = encodeOutput.addAudioStream(
                        MediaOutput.AudioCodec.CODEC_AAC,
                        1,
                        48000);

                // same an output stream to correspondent input stream
                streamMapping.put(inStream, outAudioStream);

                // add number of frames of this stream for progress
                if (inAudioStream.getNumberOfFrames() > 0)
                    countFrames += inAudioStream.getNumberOfFrames();

                audioAdded = true;
            } else {
                LoggerFactory.getLogger(FFMPEGVideoRecoder.class).
                        warn("Found stream of unknown and hence unrecognized type");
            }
        }


        long recodedFrames = 0;
        try {
            // read frames from media file
            while (inputFile.readFrame()) {
                // Cancellation returns at once, and the finally block still calls finalizeWriting.
                if (progress != null && progress.isInterrupted()) {
                    return;
                }
                int iStreamId = inputFile.getCurrentFrameStreamIndex();
                DataStream iStream = inputFile.getStream(iStreamId);
                DataStream oStream = streamMapping.get(iStream);

                // if we have not output stream for this input stream => skip such frame
                if (oStream == null)
                    continue;

                // Read more frames until current packet is finished
                while (inputFile.decodeCurrentFrame()) {
                    // One packet can decode into several frames, so decoding repeats until
                    // decodeCurrentFrame reports none left, checking cancellation before each
                    // frame.
                    if (progress != null && progress.isInterrupted()) {
                        return;
                    }
                    // if we are here then we have a frame
                    try {
                        // report progress
                        if (progress != null)
                            progress.notifyProgress((float) (recodedFrames * 1. / countFrames));

                        // encode frame to MediaOutput
                        if (oStream instanceof VideoStream) {
                            // Progress is reported before a frame is fed, so the first report is 0
                            // and later values trail by one frame.
                            encodeOutput.feedVideoFrame(inputFile, oStream.getIndex());
                            recodedFrames++;
                        } else if (oStream instanceof AudioStream) {
                            encodeOutput.feedAudioFrame(inputFile, oStream.getIndex());
                            // Audio frames count only when the stream's frame count is known,
                            // matching how countFrames was built, so the ratio stays consistent.
                            if (iStream.getNumberOfFrames() > 0)
                                recodedFrames++;
                        }
                    } catch (Exception e) {
                        // The original failure is kept as the cause; the outer catch rethrows it
                        // unchanged.
                        throw new Exception("Frame recoding failed", e);
                    }
                } // end of inner decoding loop
            } // end of outer input stream reading loop
        } catch (Exception e) {
            throw e;
        } finally {
            encodeOutput.finalizeWriting();
        }
    }
}

/*
 * Wraps an Android MediaCodec video encoder fed through ByteBuffers. The factories take the color
 * format, and optionally the frame size, from an AndroidDecoder's output format, so decoded frames
 * can be copied into encoder input as they are. They pick an encoder for the MIME type, check the
 * color format and the frame size, then configure and start the codec. encode pulls decoded
 * samples from a DecodedSampleSource, copies each into an input buffer and hands every output
 * buffer to a consumer until end of stream. The output format the codec reports is kept for
 * getCurrentOutputFormat.
 */
package de.brilaro.wdg.android.video;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;

import com.brilaro.wdg.Scalar;

import de.brilaro.core.lang.Function;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

import org.slf4j.LoggerFactory;

import std.Result;

@TargetApi(16)
public class AndroidEncoder implements Encoder {
    private static final boolean VERBOSE = true;
    private final MediaCodec mMediaCodec;
    private final MediaFormat mConfiguredFormat;

    /**
     * Set once the encoder has reported its output format.
     */
    private MediaFormat mLastOutputFormat;

    private AndroidEncoder(MediaCodec codec, MediaFormat configuredFormat) {
        mMediaCodec = codec;
        mConfiguredFormat = configuredFormat;
    }

    public static AndroidEncoder createEncoder(Codec codec, AndroidDecoder decoder, int width, int height, int bitrate, int sampleRate, int intervalSeconds) {
        // Throws if the decoder has not reported an output format yet; reusing its color format
        // lets decoded bytes go into the encoder without conversion.
        int colorFormat = decoder.getDecodedSampleFormat().getInteger(MediaFormat.KEY_COLOR_FORMAT);
        return createEncoder(codec.getMimeType(), colorFormat, width, height, bitrate, sampleRate, intervalSeconds);
    }

    /**
     * Width and height also come from the decoder's output format, so the encoded size equals the
     * decoded frame size.
     */
    public static AndroidEncoder createEncoder(Codec codec, AndroidDecoder decoder, int bitrate, int sampleRate, int intervalSeconds) {
        int colorFormat = decoder.getDecodedSampleFormat().getInteger(MediaFormat.KEY_COLOR_FORMAT);
        int width = decoder.getDecodedSampleFormat().getInteger(MediaFormat.KEY_WIDTH);
        int height = decoder.getDecodedSampleFormat().getInteger(MediaFormat.KEY_HEIGHT);

        return createEncoder(codec.getMimeType(), colorFormat, width, height, bitrate, sampleRate, intervalSeconds);
    }

    private static AndroidEncoder createEncoder(String mimeType, int colorFormat, int width, int height, int bitrate, int sampleRate, int intervalSeconds) {
        MediaCodecInfo codecInfo = selectCodec(mimeType);
        if (codecInfo == null) {
            throw new RuntimeException(
                    "TODO: " + "Unable to find an appropriate codec for " + mimeType);
        }
        // Throws unless the chosen encoder accepts the decoder's color format for this MIME type.
        checkColorFormat(codecInfo, mimeType, colorFormat);

        // The bounds are inclusive: a width of 96 and a height of 64 pass, while a width of 95 is
        // rejected.
        if (width < 96) {
            throw new RuntimeException("width must be larger than 96");
        }
        if (height < 64) {
            throw new RuntimeException("height must be larger than 64");
        }

        // For example, 1920 is 120 times 16 and passes, while 1000 leaves a remainder of 8 and is
        // rejected.
        if (width % 16 != 0) {
            throw new RuntimeException("TODO: width must be multiple of 16, otherwise it will not work on various devices. Current " + width);
        }
        // 1080 leaves a remainder of 8 but is let through by name; 720, which is 45 times 16,
        // passes like any multiple of 16.
        if (height % 16 != 0 && height != 1080 /* 1080 is accepted as an exception */) {
            throw new RuntimeException("TODO: height must be multiple of 16, otherwise it will not work on various devices. Current " + height);
        }

        MediaFormat mediaFormat = MediaFormat.createVideoFormat(mimeType, width, height);
        mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        // sampleRate is used as the frame rate in frames per second, and intervalSeconds as the
        // number of seconds between key frames.
        mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, sampleRate);
        mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, intervalSeconds);
        try {
            // Created by name so that the codec chosen by selectCodec is the one used, including
            // its exclusion of one encoder name.
            MediaCodec mediaCodec = MediaCodec.createByCodecName(codecInfo.getName());
            // No surface is given, so input arrives through ByteBuffers; CONFIGURE_FLAG_ENCODE
            // makes the codec an encoder.
            mediaCodec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            mediaCodec.start();
            return new AndroidEncoder(mediaCodec, mediaFormat);
        } catch (IOException ex) {
            throw new RuntimeException("TODO handle error", ex);
        }
    }



    /**
     * Throws until the encode loop has seen INFO_OUTPUT_FORMAT_CHANGED, so call it only after
     * encode has produced output.
     */
    public MediaFormat getCurrentOutputFormat() {
        if(mLastOutputFormat == null) {
            throw new RuntimeException("not yet received enough data to have a format");
        }

        return mLastOutputFormat;
    }


    private MediaFormat getConfiguredFormat() {
        return mConfiguredFormat;
    }

    @Override
    public void encode(DecodedSampleSource source, Function<EncodedSample, Decoder.FrameConsumerResult> consumer) {
        MediaCodec encoder = mMediaCodec;


        doEncodeDecodeVideoFromBuffer(encoder, source, consumer);


    }




    /**
     * Returns the first codec capable of encoding the specified MIME type, or null if no
     * match was found.
     */
    private static MediaCodecInfo selectCodec(String mimeType) {
        // Scans the codec list in index order. The named encoder is skipped only when more than
        // one candidate exists: with two candidates it is passed over and the other one is
        // returned, but a device whose only candidate has that name still gets it.
        int numCodecs = MediaCodecList.getCodecCount();
        int numPossibleEncoders = countPossibleEncoders(mimeType);
        for (int i = 0; i < numCodecs; i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);

            if (!codecInfo.isEncoder()) {
                continue;
            }

            if (numPossibleEncoders > 1 && codecInfo.getName().equals("OMX.SEC.avc.enc")) {
                // samsung bug
                LoggerFactory.getLogger(AndroidEncoder.class).warn("found broken Samsung encoder, ignoring {}...", codecInfo.getName());
                continue;
            }

            String[] types = codecInfo.getSupportedTypes();
            for (int j = 0; j < types.length; j++) {
                // The MIME type is compared without regard to case, so "VIDEO/AVC" matches
                // "video/avc".
                if (types[j].equalsIgnoreCase(mimeType)) {
                    return codecInfo;
                }
            }
        }
        return null;
    }

    //workaround
    private static int countPossibleEncoders(String mimeType) {
        // Counts every supported-type entry that matches, across all encoders, including the one
        // that selectCodec may skip.
        int count = 0;
        int numCodecs = MediaCodecList.getCodecCount();
        for (int i = 0; i < numCodecs; i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);

            if (!codecInfo.isEncoder()) {
                continue;
            }

            String[] types = codecInfo.getSupportedTypes();
            for (int j = 0; j < types.length; j++) {
                if (types[j].equalsIgnoreCase(mimeType)) {
                    // there may be many, depending on the device
                    count++;
                }
            }
        }
        return count;
    }


    /**
     * Throws if the specified color format is not supported by the codec instance.
     */
    private static void checkColorFormat(MediaCodecInfo codecInfo,
                                         String mimeType, int matchFormat) {


        // colorFormats lists the input color formats this encoder accepts for the type; only an
        // exact integer match passes.
        MediaCodecInfo.CodecCapabilities caps = codecInfo.getCapabilitiesForType(mimeType);
        for (int i = 0; i < caps.colorFormats.length; i++) {
            int colorFormat = caps.colorFormats[i];
            if (matchFormat == colorFormat) {
                return;
            }
        }

        throw new RuntimeException("TODO: " + "couldn't find the color format " + matchFormat + " for " + codecInfo.getName() + " / " + mimeType);
    }


    /**
     * Ends on the output buffer flagged end of stream, or returns early when the source reports
     * Interrupted. Each pass tries to queue one input frame and then to take one output buffer,
     * waiting up to 10 ms for each.
     */
    private void doEncodeDecodeVideoFromBuffer(MediaCodec encoder, DecodedSampleSource decodedSampleSource, Function<EncodedSample, Decoder.FrameConsumerResult> consumer) {
        final int TIMEOUT_USEC = 10000;
        ByteBuffer[] encoderInputBuffers = encoder.getInputBuffers();
        ByteBuffer[] encoderOutputBuffers = encoder.getOutputBuffers();
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // One sample object is reused for every output buffer; its data stays valid only until
        // releaseOutputBuffer is called after the consumer returns.
        AndroidEncodedSample encodedSample = new AndroidEncodedSample();

        boolean outputDone = false;
        int inputChunk = 0;
        int encodeCount = 0;
        boolean inputDone = false;
        while (!outputDone) {
            LoggerFactory.getLogger(getClass()).debug("loop");

            // Feed more data to the encoder.
            if (!inputDone) {
                int inputBufIndex = encoder.dequeueInputBuffer(TIMEOUT_USEC);
                LoggerFactory.getLogger(getClass()).debug("inputBufIndex=" + inputBufIndex);
                if (inputBufIndex >= 0) {
                    // A sample is pulled only once an input buffer is free, so no sample is
                    // fetched without a place to copy it.
                    Result<DecodedSample, SampleSource.SampleErr> decSampleResult = decodedSampleSource.getNextSample();
                    if (decSampleResult.hasErr()) {
                        switch (decSampleResult.getErr()) {
                            case EndOfStream:
                                // Send an empty frame with the end-of-stream flag set.
                                encoder.queueInputBuffer(inputBufIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);

                                // Only the input side stops; output keeps draining until the codec
                                // passes the end-of-stream flag through.
                                inputDone = true;
                                LoggerFactory.getLogger(getClass()).debug("sent input EOS (with zero-length frame)");
                                break;
                            case Interrupted:
                                LoggerFactory.getLogger(getClass()).debug("got interrupt signal, ignoring and leaving queue");
                                // Returns at once without sending end of stream; the codec stays
                                // started.
                                return;
                            default:
                                throw new InternalError("" + decSampleResult.getErr());
                        }
                    } else {
                        DecodedSample decodedSample = decSampleResult.get();
                        // Converted to microseconds, the unit queueInputBuffer takes.
                        long presentationTimeUs = decodedSample.getPresentationTime().getAs(Scalar.UnitTime.MICROSECONDS).longValue();

                        ByteBuffer src = decodedSample.getBuffer();

                        ByteBuffer dst = encoderInputBuffers[inputBufIndex];
                        // Bytes left in src; for example, position 0 and limit 3110400 give len
                        // 3110400.
                        int len = src.limit() - src.position();
                        // Checked before copying so that put cannot run past the end of dst.
                        if (dst.capacity() < len) {
                            throw new RuntimeException("the given decoded sample size is larger than the current buffer. This should usually not happen, however when the framesize changes this may be possible.");
                        }
                        ((Buffer) dst).position(0);
                        // With dst's position set to 0 just before, put writes len bytes from
                        // offset 0, matching the offset and size passed to queueInputBuffer; it
                        // also moves src's position to its limit.
                        dst.put(src);

                        encoder.queueInputBuffer(inputBufIndex, 0, len, presentationTimeUs, 0);
                        LoggerFactory.getLogger(getClass()).debug("submitted frame " + inputChunk + " to enc");
                    }

                    // Counts the end-of-stream submission as well as real frames.
                    inputChunk++;

                } else {
                    LoggerFactory.getLogger(getClass()).debug("input buffer not available");
                }
            }

            if (!outputDone) {
                int encoderStatus = encoder.dequeueOutputBuffer(info, TIMEOUT_USEC);
                if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    // no output available yet
                    LoggerFactory.getLogger(getClass()).debug("no output from encoder available");
                } else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    // Buffers from the old array are no longer valid after this status, so the
                    // array is fetched again.
                    encoderOutputBuffers = encoder.getOutputBuffers();
                    LoggerFactory.getLogger(getClass()).debug("encoder output buffers changed");
                } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat newFormat = encoder.getOutputFormat();
                    // Kept for getCurrentOutputFormat, which throws until this has run.
                    this.mLastOutputFormat = newFormat;
                    LoggerFactory.getLogger(getClass()).debug("encoder output format changed: " + newFormat);

                } else if (encoderStatus < 0) {
                    throw new InternalError("unexpected result from encoder.dequeueOutputBuffer: " + encoderStatus);
                } else { // encoderStatus >= 0
                    ByteBuffer encodedData = encoderOutputBuffers[encoderStatus];
                    if (encodedData == null) {
                        throw new InternalError("encoderOutputBuffer " + encoderStatus +
                                " was null");
                    }

                    // Adds up the payload bytes of all output buffers.
                    encodeCount += info.size;
                    encodedSample.setInfo(info);
                    encodedSample.setBuffer(encodedData);
                    // Every output buffer goes to the consumer, including codec config data and
                    // the one flagged end of stream, since no flag is filtered out here.
                    consumer.apply(encodedSample);
                    encoder.releaseOutputBuffer(encoderStatus, false);

                    // END_OF_STREAM is a positive single-bit flag, so testing for greater than
                    // zero is the same as testing for non-zero.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) > 0) {
                        outputDone = true;
                        inputDone = true;
                    }

                }
            }
        }
    }

    /**
     * Pull source for encode: each call returns the next decoded frame, or EndOfStream or
     * Interrupted; any other error ends encode with an InternalError.
     */
    public interface DecodedSampleSource {
        Result<DecodedSample, SampleSource.SampleErr> getNextSample();
    }
}

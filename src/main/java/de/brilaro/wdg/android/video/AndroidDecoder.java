/*
 * Drives an Android MediaCodec video decoder in ByteBuffer mode, pulling compressed samples from a
 * SampleSource and handing each decoded frame to a consumer. fromExtractor builds, configures and
 * starts the codec from the extractor's current track format. One loop queues input and drains
 * output, waiting up to 10 ms for each per pass. It also records the latest output format.
 * getDecodedSampleFormat throws until decode or loopUntilFormatChange has reached a format change,
 * so AndroidEncoder.createEncoder, which reads that format, needs one of them to run first.
 */
package de.brilaro.wdg.android.video;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import com.brilaro.wdg.Scalar;

import de.brilaro.core.lang.Function;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import org.slf4j.LoggerFactory;

import std.Procedure;
import std.Result;

@TargetApi(16)
public class AndroidDecoder implements Decoder {
    private static final boolean VERBOSE = true;
    private final MediaCodec mMediaCodec;
    /**
     * Listeners called with the new format on each output format change;
     * whenDecodedSampleFormatChanged is the only method that adds to the list.
     */
    private ArrayList<Procedure<MediaFormat>> mCallbacks;

    /**
     * Null until decoderLoop sees INFO_OUTPUT_FORMAT_CHANGED; from then on it holds the latest
     * output format, with its rotation hint zeroed by fixFormat.
     */
    private MediaFormat mLatestFormat;


    private AndroidDecoder(MediaCodec codec) {
        mMediaCodec = codec;
        mCallbacks = new ArrayList<>();
    }

    public static AndroidDecoder fromExtractor(AndroidSampleSourceExtractor extractor) {
        MediaExtractor mediaExtractor = extractor.getExtractor();
        // -1 means the extractor has no current sample, so there is no track whose format could
        // configure the codec.
        int track = mediaExtractor.getSampleTrackIndex();
        if (track == -1) {
            throw new RuntimeException("TODO: no more sample on current track or never selected one");
        }

        MediaFormat mediaFormat = mediaExtractor.getTrackFormat(track);
        fixFormat(mediaFormat);
        String mime = mediaFormat.getString(MediaFormat.KEY_MIME);
        try {
            MediaCodec mediaCodec = MediaCodec.createDecoderByType(mime);
            // With a null surface, decoded frames come back in output ByteBuffers that the loop
            // hands to the consumer; flag 0 configures a decoder, not an encoder.
            mediaCodec.configure(mediaFormat, null, null, 0);
            mediaCodec.start();
            return new AndroidDecoder(mediaCodec);
        } catch (IOException e) {
            throw new RuntimeException("TODO: cannot decode the track format " + mime);
        }
    }

    public MediaFormat getDecodedSampleFormat() {
        if (mLatestFormat == null) {
            throw new RuntimeException("format not yet available");
        }

        return mLatestFormat;
    }

    private void whenDecodedSampleFormatChanged(Procedure<MediaFormat> format) {
        mCallbacks.add(format);
    }

    public void loopUntilFormatChange(SampleSource source) {
        // Frames decoded before the change are passed to a consumer that ignores them. Input read
        // here has already advanced the source and is not fed again by a later decode call.
        decoderLoop(source, mMediaCodec, sample -> FrameConsumerResult.Continue, true);
    }

    /**
     * Changes the given format in place; a format without the key is left as it is.
     */
    private static void fixFormat(MediaFormat md) {
        // reset the rotation hint to 0
        if (md.containsKey("rotation-degrees")) {
            md.setInteger("rotation-degrees", 0);
        }
    }


    @Override
    public void decode(SampleSource source, Function<DecodedSample, FrameConsumerResult> consumer) {
        decoderLoop(source, mMediaCodec, consumer, false);
    }

    /**
     * Ends on the output buffer flagged end of stream, on a Cancel from the consumer, or, when
     * onlyUntilFormatChanged is set, on the first output format change. Each pass tries to queue
     * one input sample and then to take one output buffer.
     */
    void decoderLoop(SampleSource extractor, MediaCodec decoder, Function<DecodedSample, FrameConsumerResult> consumer, boolean onlyUntilFormatChanged) {
        // Both dequeue calls wait up to 10000 microseconds, that is 10 ms, before reporting that
        // no buffer is free.
        final long TIMEOUT_USEC = 10000L;
        ByteBuffer[] decoderInputBuffers = decoder.getInputBuffers();
        ByteBuffer[] decoderOutputBuffers = decoder.getOutputBuffers();
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // One sample object is reused for every frame. It points into codec memory only until that
        // buffer is released after the consumer returns, so a consumer must copy what it keeps.
        AndroidDecodedSample decodedSample = new AndroidDecodedSample();

        int decodeCount = 0;
        int encodeCount = 0;
        boolean outputDone = false;
        boolean inputDone = false;
        while (!outputDone) {
            LoggerFactory.getLogger(getClass()).debug("loop");

            // Feed more data to the decoder.
            if (!inputDone) {
                int inputBufIndex = decoder.dequeueInputBuffer(TIMEOUT_USEC);
                if (inputBufIndex >= 0) {
                    ByteBuffer inputBuf = decoderInputBuffers[inputBufIndex];
                    Result<Integer, SampleSource.SampleErr> chunkSizeResult = extractor.readSampleData(inputBuf);
                    if (chunkSizeResult.hasErr()) {
                        if (chunkSizeResult.getErr() != SampleSource.SampleErr.EndOfStream) {
                            throw new InternalError("" + chunkSizeResult.getErr());
                        } else {
                            // An empty buffer flagged END_OF_STREAM tells the codec that no more
                            // input follows; inputDone stops further feeding while output keeps
                            // draining.
                            decoder.queueInputBuffer(inputBufIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                            LoggerFactory.getLogger(getClass()).debug("sent input EOS");
                        }

                    } else {
                        int sampleSize = chunkSizeResult.get();
                        // The codec takes presentation times in microseconds, so a sample time of
                        // 40 ms becomes 40000.
                        long presentationTimeUs = extractor.getSampleTime().getAs(Scalar.UnitTime.MICROSECONDS).longValue();

                        decoder.queueInputBuffer(inputBufIndex, 0, sampleSize, presentationTimeUs, 0);
                        LoggerFactory.getLogger(getClass()).debug("submitted frame " + decodeCount + " to dec, size=" + chunkSizeResult);
                        decodeCount++;

                        // The source is advanced only after its sample was queued; when no input
                        // buffer was free, nothing was read, so no sample is lost.
                        extractor.nextSample();
                    }

                } else {
                    LoggerFactory.getLogger(getClass()).debug("input buffer not available");
                }
            }

            if (!outputDone) {
                int decoderStatus = decoder.dequeueOutputBuffer(info, TIMEOUT_USEC);
                if (decoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    // no output available yet
                    LoggerFactory.getLogger(getClass()).debug("no output from decoder available");
                } else if (decoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    // Buffers from the old array are no longer valid after this status, so the
                    // array is fetched again before any index is used.
                    decoderOutputBuffers = decoder.getOutputBuffers();
                    LoggerFactory.getLogger(getClass()).debug("decoder output buffers changed");
                } else if (decoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat newFormat = decoder.getOutputFormat();
                    fixFormat(newFormat);
                    // Stored before the callbacks run, so a callback that calls
                    // getDecodedSampleFormat already sees the new format.
                    mLatestFormat = newFormat;
                    for (Procedure<MediaFormat> cb : mCallbacks) {
                        cb.apply(newFormat);
                    }
                    decoderOutputBuffers = decoder.getOutputBuffers();

                    LoggerFactory.getLogger(getClass()).debug("decoder output format changed: " + newFormat);
                    if (onlyUntilFormatChanged) {
                        LoggerFactory.getLogger(getClass()).debug("just looped until format changed " + newFormat);
                        // Returns as soon as the format is known; the codec stays started and may
                        // still hold queued input.
                        return;
                    }
                } else if (decoderStatus < 0) {
                    throw new RuntimeException(
                            "unexpected result from decoder.dequeueOutputBuffer: " + decoderStatus);
                } else { // decoderStatus >= 0
                    LoggerFactory.getLogger(getClass()).debug("surface decoder given buffer " + decoderStatus +
                            " (size=" + info.size + ")");
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        LoggerFactory.getLogger(getClass()).debug("output EOS");
                        // EOS is reported after the flagged buffer's data has been handed on and
                        // released.
                        outputDone = true;
                    }

                    // A zero-size buffer, such as a bare end-of-stream buffer, is not shown to the
                    // consumer and is released with the render flag false.
                    boolean doRender = (info.size != 0);

                    if (doRender) {
                        LoggerFactory.getLogger(getClass()).debug("awaiting decode of frame " + encodeCount);

                        decodedSample.setBuffer(decoderOutputBuffers[decoderStatus]);
                        decodedSample.setInfo(info);
                        FrameConsumerResult proceed = consumer.apply(decodedSample);
                        switch (proceed) {
                            case Continue:
                                break;
                            case Cancel:
                                // The buffer goes back to the codec before returning; the consumer
                                // then gets no UtilVideo.EOS marker.
                                decoder.releaseOutputBuffer(decoderStatus, false);
                                return;
                            default:
                                throw new InternalError("" + proceed);
                        }

                        encodeCount++;

                    }

                    // Must come after the consumer call, because the sample's buffer refers to
                    // this codec buffer until it is released.
                    decoder.releaseOutputBuffer(decoderStatus, doRender);
                    if (outputDone) {
                        // After the last buffer has been released, the consumer gets the
                        // UtilVideo.EOS marker once.
                        consumer.apply(UtilVideo.EOS);
                    }

                }
            }
        }
    }
}

/*
 * Transcodes on the fly by running a decoder on its own thread and handing each decoded sample to
 * an encoder that pulls samples through getNextSample. The two threads meet at a one-slot blocking
 * queue, so the decoder waits in put until the encoder has taken the previous sample, and the
 * encoder waits in take until the next one arrives. A shared volatile flag lets the encoder side
 * stop the decoder: it is set when a sample limit is reached, on interruption, or by cancel, and
 * the decoder callback then answers Cancel. pipe runs without a limit, while pipeFirstFrame passes
 * a limit of one.
 */
package de.brilaro.wdg.android.video;

import de.brilaro.core.lang.Function;

import java.nio.ByteBuffer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import std.Result;

/** Use pipes to transcode on-the-fly */
public class Pipe {

    /**
     * The constructor starts the decoder thread before encode begins pulling from it, and the
     * limit of -1 means there is no sample cap; the source is returned so the caller can cancel
     * it.
     */
    public static PipedDecoderSource pipe(final SampleSource srcSource, final Decoder decoder, final Encoder dstEncoder, final Function<EncodedSample, Decoder.FrameConsumerResult> sink) {

        final PipedDecoderSource pipedSrc = new PipedDecoderSource(srcSource, decoder, -1);
        dstEncoder.encode(pipedSrc, sink);
        return pipedSrc;
    }

    /**
     * With a limit of one, the first getNextSample returns a sample and the second returns
     * Interrupted, so the encoder gets one frame; the sink ignores the encoded output.
     */
    public static void pipeFirstFrame(final SampleSource srcSource, final Decoder decoder, final Encoder encoder) {
        final PipedDecoderSource pipedSrc = new PipedDecoderSource(srcSource, decoder, 1);
        encoder.encode(pipedSrc, sample -> Decoder.FrameConsumerResult.Continue);
    }

    /** Consumes a decoder in a dedicated thread and serializes it for a encoder */
    static class PipedDecoderSource implements AndroidEncoder.DecodedSampleSource {

        /**
         * Capacity one makes the queue a hand-off slot between the decoder thread and the encoder
         * thread.
         */
        final BlockingQueue<DecodedSample> mQueue = new ArrayBlockingQueue<>(1);
        /**
         * Written from both threads, so it is volatile.
         */
        volatile boolean mCancelled;
        /**
         * Checked only when positive, so zero or a negative value means no limit.
         */
        private final int mSamplesToEncode;
        /**
         * Counts every sample taken from the queue, the end marker included.
         */
        private long mEncodedSamples;
        private ByteBuffer mLastBuffer;

        public PipedDecoderSource(final SampleSource srcSource, final Decoder decoder, final int samplesToEncode) {
            mSamplesToEncode = samplesToEncode;
            // run decoder in another thread and forward/merge it with the encoder
            final Thread decoderThread = new Thread("decoderThread") {
                public void run() {
                    try {
                        decoder.decode(srcSource, sample -> {
                            try {
                                final DecodedSample cpy = UtilVideo.copy(sample);
                                mQueue.put(cpy);
                            } catch (InterruptedException e) {
                                // An interrupt while waiting in put counts as cancellation, so the
                                // check below answers Cancel.
                                mCancelled = true;
                            }

                            // Checked after put, so a cancel set by the encoder side stops the
                            // decoder at the next sample it delivers.
                            if (mCancelled) {
                                return Decoder.FrameConsumerResult.Cancel;
                            }

                            return Decoder.FrameConsumerResult.Continue;
                        });
                    } catch (Throwable t) {
                        t.printStackTrace();
                        // The end marker stops the encoder waiting in take; rethrowing then ends
                        // the decoder thread.
                        try {
                            mQueue.put(UtilVideo.EOS);
                        } catch (InterruptedException e) {
                            mCancelled = true;
                        }
                        throw new RuntimeException(t);
                    }
                }
            };
            decoderThread.start();

        }

        @Override
        public Result<DecodedSample, SampleSource.SampleErr> getNextSample() {
            try {

                // Example with a limit of 1: the first call takes a sample and the count becomes
                // 1; the next call sees 1 >= 1, sets the flag and clears the queue so a decoder
                // blocked in put can go on and see the flag.
                if (mSamplesToEncode > 0) {
                    if (mEncodedSamples >= mSamplesToEncode) {
                        mCancelled = true;
                        mQueue.clear();
                        return Result.err(SampleSource.SampleErr.Interrupted);
                    }
                }

                // Blocks until the decoder thread puts a sample or the end marker.
                DecodedSample nextSample = mQueue.take();
                ++mEncodedSamples;
                if (nextSample.getType() == DecodedSample.SampleType.EndOfStream) {
                    return Result.err(SampleSource.SampleErr.EndOfStream);
                } else {
                    // A sample that arrives after cancellation is dropped and reported as
                    // Interrupted.
                    if (mCancelled) {
                        return Result.err(SampleSource.SampleErr.Interrupted);
                    }
                    return Result.ok(nextSample);
                }
            } catch (InterruptedException e) {
                mCancelled = true;
                return Result.err(SampleSource.SampleErr.Interrupted);
            }
        }

        /**
         * Only sets the flag; the decoder stops after its next put returns.
         */
        public void cancel() {
            mCancelled = true;
        }
    }
}

/*
 * Writes encoded video samples into an MPEG-4 file through MediaMuxer, with the orientation stored
 * as a rotation hint. Each addTrack registers a track and returns a sink for it. The muxer starts
 * lazily on the first sample written through any sink, so all tracks must be added before any sink
 * writes. close stops the muxer only if it started, then releases it.
 */
package de.brilaro.wdg.android.video;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.brilaro.wdg.ImageOrientation;

import java.io.File;
import java.io.IOException;

@TargetApi(18)
public class AndroidMultiplexer {
    public enum MuxerFormat {
        MPEG4
    }



    private final MediaMuxer mMuxer;
    /**
     * Shared by all sinks; set by the first write of any track.
     */
    private boolean mStarted;

    public AndroidMultiplexer(File out, ImageOrientation orientation, MuxerFormat muxerFormat) throws IOException {

        switch (muxerFormat) {
            case MPEG4:
                mMuxer = new MediaMuxer(out.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                // The hint, in degrees, has to be set before the muxer starts, which happens only
                // on the first write.
                mMuxer.setOrientationHint(orientation.getDegree());

                break;
            default:
                throw new InternalError("not implemented " + muxerFormat);
        }
    }

    public EncodedSampleSink addTrack(MediaFormat format) {
        if (mStarted) {
            throw new RuntimeException("not allowed to add a track after a single sample has been written");
        }

        int track = mMuxer.addTrack(format);
        return new EncodedSampleSink() {
            @Override
            public void writeSample(EncodedSample sample) {
                if (!mStarted) {
                    mMuxer.start();
                    mStarted = true;
                }
                // The BufferInfo gives the muxer the offset, size, presentation time and flags for
                // the sample's bytes.
                mMuxer.writeSampleData(track, sample.getBuffer(), getBufferInfo(sample));
            }
        };
    }

    private MediaCodec.BufferInfo getBufferInfo(EncodedSample sample) {
        // Only AndroidEncodedSample carries the codec's BufferInfo; any other sample type throws.
        if (sample instanceof AndroidEncodedSample) {
            return ((AndroidEncodedSample) sample).getInfo();
        }
        throw new RuntimeException("unkown to handle " + sample);
    }

    /**
     * stop finalizes the file; it is skipped when no sample was written, because the muxer
     * never started.
     */
    public void close() {
        if (mStarted) {
            mMuxer.stop();
        }
        mMuxer.release();
    }

}

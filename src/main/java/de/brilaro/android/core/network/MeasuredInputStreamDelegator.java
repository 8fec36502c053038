/*
 * Wraps an input stream and records the wall-clock time of the last read that delivered data. The
 * time can be read from another thread, for example to detect a stalled connection.
 */
package de.brilaro.android.core.network;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Passes reads to another stream and remembers when data was read last.
 */
public class MeasuredInputStreamDelegator extends FilterInputStream {
    private final InputStream mDelegated;
    /**
     * Volatile, so a thread other than the reader sees each update.
     */
    private volatile long mLastReadTime;

    public MeasuredInputStreamDelegator(InputStream in) {
        super(in);
        mDelegated = in;
        // Starts at construction time, so idle time counts from when the stream was wrapped.
        mLastReadTime = System.currentTimeMillis();
    }

    public InputStream getDelegated() {
        return mDelegated;
    }

    /**
     * @return the time (ms since epoch) of the last read that returned data
     */
    public long getLastReadTime() {
        return mLastReadTime;
    }

    @Override
    public int read() throws IOException {
        int r = super.read();
        // End of stream (-1) leaves the time unchanged.
        if (r >= 0) mLastReadTime = System.currentTimeMillis();
        return r;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int r = super.read(b, off, len);
        // Only reads that returned at least one byte count; 0 and -1 leave the time unchanged.
        if (r > 0) mLastReadTime = System.currentTimeMillis();
        return r;
    }
}

/*
 * Wraps an output stream and records the wall-clock time of the last write. Other threads can read
 * the time through the volatile field.
 */
package de.brilaro.android.core.network;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Passes writes to another stream and remembers when data was written last.
 */
public class MeasuredOutputStreamDelegator extends FilterOutputStream {
    private final OutputStream mDelegated;
    private volatile long mLastWrittenTime;

    public MeasuredOutputStreamDelegator(OutputStream out) {
        super(out);
        mDelegated = out;
        // Starts at construction, so idle time counts from wrapping.
        mLastWrittenTime = System.currentTimeMillis();
    }

    public OutputStream getDelegated() {
        return mDelegated;
    }

    public long getLastWrittenTime() {
        return mLastWrittenTime;
    }

    @Override
    public void write(int b) throws IOException {
        out.write(b);
        // The time is set only after the write returns; a write that throws leaves it unchanged.
        mLastWrittenTime = System.currentTimeMillis();
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        // Writes the whole block straight to out instead of FilterOutputStream's byte-by-byte
        // loop. A zero-length write still updates the time.
        out.write(b, off, len);
        mLastWrittenTime = System.currentTimeMillis();
    }
}

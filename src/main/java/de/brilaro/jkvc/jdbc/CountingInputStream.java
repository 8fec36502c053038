/*
 * Decorator that adds up the bytes consumed through reads and skips and reports the running total
 * through getByteCount.
 */
package de.brilaro.jkvc.jdbc;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Counts the bytes read through it.
 */
public class CountingInputStream extends FilterInputStream {

    private long mCount;

    public CountingInputStream(InputStream in) {
        super(in);
    }

    @Override
    public int read() throws IOException {
        int b = in.read();
        // The end-of-stream value -1 is not counted.
        if (b >= 0) {
            mCount++;
        }
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int n = in.read(b, off, len);
        // E.g. a read asked for 8192 bytes that returns 100 adds 100; results of 0 or -1 add
        // nothing.
        if (n > 0) {
            mCount += n;
        }
        return n;
    }

    @Override
    public long skip(long n) throws IOException {
        long s = in.skip(n);
        // Negative skip results count as 0, so the count never goes down.
        mCount += Math.max(0, s);
        return s;
    }

    @Override
    public boolean markSupported() {
        // Without mark support, callers cannot reset and read bytes again, which would count them
        // twice.
        return false;
    }

    public long getByteCount() {
        return mCount;
    }
}

/*
 * Gives each wrapped OutputStream a numeric handle and keeps it in a static table, so native code
 * can write by handle through the static write until destroy removes the entry.
 */
package com.brilaro.wdg.skia;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A write stream for native code (documents), backed by a java {@link OutputStream}. The native side knows it by its
 * handle and writes through {@link #write(long, byte[])}.
 */
public class SkWStream {
    /**
     * Handles start at 1 and only grow, so 0 never names a stream.
     */
    private static final AtomicLong sNextHandle = new AtomicLong(1);
    private static final Map<Long, OutputStream> sStreams = new ConcurrentHashMap<>();

    private final long mHandle;
    private final OutputStream mDelegate;

    public SkWStream(OutputStream os) {
        mDelegate = os;
        mHandle = sNextHandle.getAndIncrement();
        sStreams.put(mHandle, os);
    }

    public long getSkWStream() {
        return mHandle;
    }

    public OutputStream getDelegate() {
        return mDelegate;
    }

    /**
     * Called from native code.
     */
    static void write(long handle, byte[] data) {
        // A handle after destroy, or one never issued, finds nothing and throws
        // IllegalStateException.
        OutputStream os = sStreams.get(handle);
        if (os == null) {
            throw new IllegalStateException("stream already destroyed");
        }
        try {
            os.write(data);
            os.flush();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void destroy() {
        // Only drops the table entry; the OutputStream stays open and belongs to the caller.
        sStreams.remove(mHandle);
    }
}

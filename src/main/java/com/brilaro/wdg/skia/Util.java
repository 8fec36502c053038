/*
 * Static stream copying helpers, plus a byte array stream whose buffer can be read in place. The
 * file overload opens and closes the output around the stream overload, while the caller keeps
 * ownership of the input stream.
 */
package com.brilaro.wdg.skia;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream helpers.
 */
public final class Util {

    private Util() {
    }

    /**
     * Copies the stream to its end into out; neither is closed.
     *
     * @return the number of bytes copied
     */
    public static long transfer(InputStream in, OutputStream out) throws IOException {
        // A 32 KiB chunk; each read may fill less, and only the r bytes actually read are written.
        byte[] buf = new byte[32 * 1024];
        // Counted as long so copies beyond 2 GiB do not overflow.
        long total = 0;
        int r;
        while ((r = in.read(buf)) != -1) {
            out.write(buf, 0, r);
            total += r;
        }
        return total;
    }

    /**
     * Copies the stream into the file (replacing it); the stream is not closed.
     */
    public static long transfer(InputStream in, File file) throws IOException {
        // FileOutputStream truncates an existing file, and try-with-resources closes it even when
        // the copy fails.
        try (OutputStream out = new FileOutputStream(file)) {
            return transfer(in, out);
        }
    }

    /**
     * A byte array stream which gives access to its buffer without copying.
     */
    public static class OpenByteArrayOutputStream extends ByteArrayOutputStream {
        /**
         * The internal buffer; valid bytes are 0 to {@link #size()}.
         */
        public byte[] getBackingBuffer() {
            // The array may be longer than size(), and ByteArrayOutputStream replaces it with a
            // larger one when it grows, so a reference taken before further writes goes stale.
            return buf;
        }
    }
}

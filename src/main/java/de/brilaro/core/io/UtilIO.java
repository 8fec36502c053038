/*
 * Stream copy helpers built on one loop: transfer moves bytes in 8 KiB chunks, and the file and
 * byte-array variants feed it a different target.
 */
package de.brilaro.core.io;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream helpers.
 */
public final class UtilIO {

    private static final int BUFFER_SIZE = 8192;

    private UtilIO() {
    }

    /**
     * Copies the whole input into the output; neither stream is closed.
     *
     * @return the number of bytes copied
     */
    public static long transfer(InputStream in, OutputStream out) throws java.io.IOException {
        byte[] buf = new byte[BUFFER_SIZE];
        long total = 0;
        int n;
        // Loops until end of stream. The count is a long, so copies beyond 2 GiB are counted
        // correctly.
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
            total += n;
        }
        out.flush();
        return total;
    }

    /**
     * Writes the whole input into the file (replaced); the input is not closed.
     */
    public static long transfer(InputStream in, File file) throws java.io.IOException {
        // The file stream is closed on exit, even when the copy fails; the input stays open for
        // the caller.
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
            return transfer(in, out);
        }
    }

    /**
     * Reads the rest of the stream into a byte array; the stream is not closed.
     */
    public static byte[] read(InputStream in) throws java.io.IOException {
        // This is the package's own ByteArrayOutputStream; toByteArray returns a copy trimmed to
        // the written length.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        transfer(in, out);
        return out.toByteArray();
    }
}

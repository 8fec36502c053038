/*
 * Wraps a Snappy library behind static encode and decode calls on byte arrays with offsets,
 * turning the library's corruption error into IOException so callers handle one checked exception.
 */
package de.brilaro.cewe.snappy;

import java.io.IOException;

/**
 * The app's Snappy codec, installed into com.brilaro.wiz.compression.Snappy by AbsApplicationCewe.
 * The block format is the standard Snappy raw format, so data written by either codec reads with the
 * other; the work is done by the pure-Java org.iq80.snappy implementation.
 */
public final class Snappy {

    /**
     * Static helpers only; no instances.
     */
    private Snappy() {
    }

    /**
     * Decompresses size bytes of buffer starting at offset into a new array.
     */
    public static byte[] decode2(byte[] buffer, int offset, int size) throws IOException {
        // The output array is allocated from the uncompressed length stored at the start of the
        // raw Snappy data; malformed input ends up as IOException with the library error as cause.
        try {
            return org.iq80.snappy.Snappy.uncompress(buffer, offset, size);
        } catch (org.iq80.snappy.CorruptionException e) {
            throw new IOException(e);
        }
    }

    /**
     * Decompresses compressed bytes of buffer starting at offset into uncompressed at outOffset and
     * returns the number of bytes written.
     */
    public static int decode1(byte[] buffer, int offset, int compressed, byte[] uncompressed, int outOffset) throws IOException {
        try {
            // Unlike decode2, nothing is allocated here, so one target array can be reused across
            // calls.
            return org.iq80.snappy.Snappy.uncompress(buffer, offset, compressed, uncompressed, outOffset);
        } catch (org.iq80.snappy.CorruptionException e) {
            throw new IOException(e);
        }
    }

    /**
     * Compresses length bytes of input starting at offset into output at outOffset and returns the
     * number of bytes written; output must hold maxCompressedLength(length) bytes from outOffset.
     */
    public static int encode1(byte[] input, int offset, int length, byte[] output, int outOffset) {
        // Passed straight through; the returned compressed length is the size argument to give
        // decode2 or decode1 later.
        return org.iq80.snappy.Snappy.compress(input, offset, length, output, outOffset);
    }
}

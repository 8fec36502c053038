/*
 * Holds the compression backend used for Snappy-format data in one static, swappable slot. By
 * default it wraps the org.iq80.snappy library. After setSnappy() installs another CompDecomp,
 * every later getSnappy() call returns it.
 */
package com.brilaro.wiz.compression;

import java.io.IOException;

public class Snappy {

    /**
     * Shared by all callers; replacing it affects all code that reads it afterwards.
     */
    private static CompDecomp compDecomp = new JavaCompDecomp();

    private Snappy() {

    }

    public static void setSnappy(CompDecomp compDecomp) {
        Snappy.compDecomp = compDecomp;
    }

    public static CompDecomp getSnappy(){
        return compDecomp;
    }

    public interface CompDecomp {
        byte[] uncompress(byte[] input, int offset, int length) throws IOException;

        int uncompress(byte[] input, int inputOffset, int inputLength, byte[] output, int outputOffset) throws IOException;

        /**
         * Callers can size an output buffer with this value before calling compress(), which
         * writes into a given array at an offset.
         */
        int getMaxCompressedLength(int length);

        int compress(byte[] input, int inputOffset, int inputLength, byte[] output, int outputOffset) throws IOException;
    }

    public static class JavaCompDecomp implements CompDecomp {

        @Override
        public byte[] uncompress(byte[] input, int offset, int length) throws IOException {
            return org.iq80.snappy.Snappy.uncompress(input, offset, length);
        }

        @Override
        public int uncompress(byte[] input, int inputOffset, int inputLength, byte[] output, int outputOffset) throws IOException {
            return org.iq80.snappy.Snappy.uncompress(input, inputOffset, inputLength, output, outputOffset);
        }

        @Override
        public int getMaxCompressedLength(int length) {
            return org.iq80.snappy.Snappy.maxCompressedLength(length);
        }

        @Override
        public int compress(byte[] input, int inputOffset, int inputLength, byte[] output, int outputOffset) throws IOException {
            return org.iq80.snappy.Snappy.compress(input, inputOffset, inputLength, output, outputOffset);
        }
    }

}

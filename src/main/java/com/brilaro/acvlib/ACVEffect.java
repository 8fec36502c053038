/*
 * Turns the curves of a curve file into four 256-entry lookup tables and maps RGBA pixel bytes
 * through them. The constructor fills the tables through fill. scaleEffect blends them in place
 * toward or away from identity. apply sends each colour byte first through the composite table,
 * then through its own channel's table. The copy constructor duplicates the tables, so scaling one
 * instance leaves the other alone.
 */
package com.brilaro.acvlib;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Tone curves of an Adobe curve file (.acv): a composite curve and one per colour channel, applied to 8888 pixels
 * through lookup tables. The points of each curve are joined by a monotone cubic interpolation.
 */
public class ACVEffect implements AutoCloseable {
    private static final int CHANNELS = 3;

    /**
     * [0] composite, [1..3] red, green, blue
     */
    private final int[][] mLut = new int[CHANNELS + 1][256];

    /**
     * Reads the curves of an .acv file: version, number of curves, then per curve the number of points and each
     * point as output, input (all 16 bit big endian).
     */
    public ACVEffect(byte[] acv) {
        // Every table starts as identity, so a channel whose curve is absent or has fewer than two
        // points passes its values through unchanged.
        for (int[] lut : mLut) {
            for (int i = 0; i < 256; i++) {
                lut[i] = i;
            }
        }
        ByteBuffer b = ByteBuffer.wrap(acv).order(ByteOrder.BIG_ENDIAN);
        b.getShort();
        int curves = b.getShort() & 0xFFFF;
        // The loop stops once fewer than two bytes remain. Curves after the fourth are still read,
        // to advance the buffer, but they are never stored.
        for (int c = 0; c < curves && b.remaining() >= 2; c++) {
            int n = b.getShort() & 0xFFFF;
            int[] in = new int[n];
            int[] out = new int[n];
            for (int p = 0; p < n; p++) {
                out[p] = b.getShort();
                in[p] = b.getShort();
            }
            if (c <= CHANNELS && n >= 2) {
                fill(mLut[c], in, out);
            }
        }
    }

    /**
     * A copy of the given curves.
     */
    public ACVEffect(ACVEffect other) {
        for (int c = 0; c <= CHANNELS; c++) {
            System.arraycopy(other.mLut[c], 0, mLut[c], 0, 256);
        }
    }

    private static void fill(int[] lut, int[] x, int[] y) {
        int n = x.length;
        double[] m = new double[n];
        double[] d = new double[n - 1];
        for (int i = 0; i < n - 1; i++) {
            // This is the secant slope of each segment; equal x values give a slope of 0 instead
            // of a division by zero.
            d[i] = x[i + 1] == x[i] ? 0 : (double) (y[i + 1] - y[i]) / (x[i + 1] - x[i]);
        }
        // The end tangents copy the end secants. An inner tangent is the mean of its two secants,
        // or 0 where they differ in sign or one is flat, so the curve stays flat at a local peak
        // or valley of the points.
        m[0] = d[0];
        m[n - 1] = d[n - 2];
        for (int i = 1; i < n - 1; i++) {
            m[i] = d[i - 1] * d[i] <= 0 ? 0 : (d[i - 1] + d[i]) / 2;
        }
        for (int v = 0; v < 256; v++) {
            int k = 0;
            // k ends at the segment that holds v, capped at the last segment; values outside the
            // points clamp to the first or last output below.
            while (k < n - 2 && v > x[k + 1]) {
                k++;
            }
            double res;
            if (v <= x[0]) {
                res = y[0];
            } else if (v >= x[n - 1]) {
                res = y[n - 1];
            } else {
                double h = x[k + 1] - x[k];
                double t = h == 0 ? 0 : (v - x[k]) / h;
                double t2 = t * t, t3 = t2 * t;
                // This is a cubic Hermite blend of the segment's end values and tangents. For
                // example, points (0,0), (128,64), (255,255) give m0 = 0.5 and m1 ≈ 1.0; v = 64
                // has k = 0 and t = 0.5, so res = 8 + 32 − 16 ≈ 24.
                res = (2 * t3 - 3 * t2 + 1) * y[k] + (t3 - 2 * t2 + t) * h * m[k] + (-2 * t3 + 3 * t2) * y[k + 1] + (t3 - t2) * h * m[k + 1];
            }
            lut[v] = (int) Math.max(0, Math.min(255, Math.round(res)));
        }
    }

    /**
     * Weakens (below 1) or strengthens the curves relative to the identity.
     */
    public void scaleEffect(float strength) {
        for (int[] lut : mLut) {
            for (int i = 0; i < 256; i++) {
                // For example, strength 0.5 turns lut[100] = 140 into 120, strength 0 gives
                // identity and strength 2 gives 180; results are clamped to 0..255.
                lut[i] = Math.max(0, Math.min(255, Math.round(i + (lut[i] - i) * strength)));
            }
        }
    }

    /**
     * Maps the RGBA pixels of src into dst (which may be the same buffer); alpha stays.
     */
    public void apply(ByteBuffer src, ByteBuffer dst) {
        int n = src.capacity() / 4;
        for (int i = 0; i < n; i++) {
            int o = i * 4;
            for (int c = 0; c < CHANNELS; c++) {
                int v = src.get(o + c) & 0xFF;
                dst.put(o + c, (byte) mLut[c + 1][mLut[0][v]]);
            }
            if (dst != src) {
                dst.put(o + 3, src.get(o + 3));
            }
        }
    }

    @Override
    public void close() {
        // the tables are garbage collected
    }
}

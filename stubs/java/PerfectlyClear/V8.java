/*
 * Stand-in for the PerfectlyClear SDK class PerfectlyClear.V8 (automatic photo correction). The profile of an image
 * is its luminance histogram (256 ints); applying corrects the exposure (automatic: towards a mean luminance of
 * 118, else by the given strength in percent), the contrast and the vibrancy of 8888 pixels in place.
 */
package PerfectlyClear;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class V8 {
    private static final int HISTOGRAM = 256;

    /**
     * A handle of the correction engine.
     */
    public ByteBuffer CreateEngine() {
        return ByteBuffer.allocateDirect(16);
    }

    public void DestroyEngine(ByteBuffer engine) {
        // nothing is held outside the buffer
    }

    /**
     * The profile (luminance histogram) of the pixels.
     */
    public ByteBuffer Calc(int width, int height, int stride, int pixelFormat, ByteBuffer bits, int a, int b, int c,
                           Object hd, ByteBuffer engine, int d, int e) {
        ByteBuffer profile = ByteBuffer.allocateDirect(HISTOGRAM * 4).order(ByteOrder.nativeOrder());
        int[] hist = new int[HISTOGRAM];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int o = y * stride + x * 4;
                int l = (299 * (bits.get(o) & 0xFF) + 587 * (bits.get(o + 1) & 0xFF) + 114 * (bits.get(o + 2) & 0xFF)) / 1000;
                hist[l]++;
            }
        }
        for (int i = 0; i < HISTOGRAM; i++) {
            profile.putInt(i * 4, hist[i]);
        }
        return profile;
    }

    public void ReleaseProfile(ByteBuffer profile) {
        // the profile is garbage collected
    }

    /**
     * Corrects the pixels in place.
     *
     * @return 0 on success
     */
    public int Apply(int width, int height, int stride, int pixelFormat, ByteBuffer bits, ByteBuffer engine, ByteBuffer profile, PFCParam param) {
        long count = 0;
        long sum = 0;
        for (int i = 0; i < HISTOGRAM; i++) {
            int n = profile.getInt(i * 4);
            count += n;
            sum += (long) n * i;
        }
        float mean = count == 0 ? 118f : (float) sum / count;
        float gain;
        if (param.core_bUseAutomaticStrengthSelection) {
            gain = mean <= 1 ? 1f : Math.min(1f + param.core_iMaxStrength / 100f, Math.max(0.5f, 118f / mean));
            param.core_iStrength = Math.round((gain - 1f) * 100f);
        } else {
            gain = 1f + param.core_iStrength / 100f;
        }
        float contrast = param.core_bContrast ? 1f + param.core_iContrast / 200f : 1f;
        float vibrancy = param.core_bVibrancy ? 1f + param.core_iVibrancy / 200f : 1f;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int o = y * stride + x * 4;
                float r = (bits.get(o) & 0xFF) * gain, g = (bits.get(o + 1) & 0xFF) * gain, b = (bits.get(o + 2) & 0xFF) * gain;
                float l = 0.299f * r + 0.587f * g + 0.114f * b;
                r = (l + (r - l) * vibrancy - 128f) * contrast + 128f;
                g = (l + (g - l) * vibrancy - 128f) * contrast + 128f;
                b = (l + (b - l) * vibrancy - 128f) * contrast + 128f;
                int a = bits.get(o + 3) & 0xFF;
                bits.put(o, (byte) Math.max(0, Math.min(a, Math.round(r))));
                bits.put(o + 1, (byte) Math.max(0, Math.min(a, Math.round(g))));
                bits.put(o + 2, (byte) Math.max(0, Math.min(a, Math.round(b))));
            }
        }
        return 0;
    }
}

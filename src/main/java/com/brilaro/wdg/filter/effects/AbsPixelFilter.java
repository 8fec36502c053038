/*
 * Implements run once for per-pixel colour filters: it skips disabled settings, lets the subclass
 * prepare, then converts every visible pixel from premultiplied bytes to unpremultiplied 0..1
 * floats, calls map, and writes the result back premultiplied. Subclasses supply map and, if they
 * need the whole image first, prepare.
 */
package com.brilaro.wdg.filter.effects;

import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.PixelFormat;
import com.brilaro.wdg.filter.FilterContext;
import com.brilaro.wdg.filter.FilterSettings;
import com.brilaro.wdg.filter.ImageFilter;
import com.brilaro.wdg.filter.Template;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Set;

/**
 * A filter which maps the colour of each pixel of an 8888 bitmap (premultiplied, RGBA or BGRA) on its own.
 */
abstract class AbsPixelFilter<S extends FilterSettings> implements ImageFilter<S> {
    private final String mId;
    private final Class<S> mSettings;

    AbsPixelFilter(String id, Class<S> settings) {
        mId = id;
        mSettings = settings;
    }

    @Override
    public String getId() {
        return mId;
    }

    @Override
    public List<Template<S>> getTemplates() {
        return Template.create(mSettings);
    }

    @Override
    public Set<PixelFormat> getSupportedFormats() {
        return PixelFormat.DEFAULT_BI_ENDIAN;
    }

    @Override
    public int getVersion() {
        return 1;
    }

    @Override
    public void run(FilterContext<S> context, IBitmap bitmap) {
        S settings = context.getSettings();
        if (!settings.enabled().get()) {
            return;
        }
        // prepare runs once per run, before any map call, so map can rely on state it computed.
        prepare(settings, bitmap);
        boolean bgra = bitmap.getPixelFormat() == PixelFormat.PM_BGRA_8888;
        ByteBuffer px = bitmap.lockData();
        try {
            // Treats pixels as packed 4-byte groups, row after row, alpha last.
            int n = bitmap.getWidth() * bitmap.getHeight();
            float[] rgb = new float[3];
            int w = bitmap.getWidth();
            for (int i = 0; i < n; i++) {
                int o = i * 4;
                int a = px.get(o + 3) & 0xFF;
                // A fully transparent pixel has no colour to recover and would divide by zero; it
                // is left untouched.
                if (a == 0) {
                    continue;
                }
                int c0 = px.get(o) & 0xFF, c1 = px.get(o + 1) & 0xFF, c2 = px.get(o + 2) & 0xFF;
                // Unpremultiplies as c / a, e.g. a=128 and c=64 give 0.5; for BGRA the first and
                // third bytes are swapped so map always sees red, green, blue.
                rgb[0] = (bgra ? c2 : c0) * 255f / a / 255f;
                rgb[1] = c1 * 255f / a / 255f;
                rgb[2] = (bgra ? c0 : c2) * 255f / a / 255f;
                map(settings, rgb, i % w, i / w, bitmap.getWidth(), bitmap.getHeight());
                // Premultiplies again and clamps, since map may push a channel outside 0..1; e.g.
                // 0.5 at a=128 writes back 64. Alpha is never written.
                int r = clamp(rgb[0] * a), g = clamp(rgb[1] * a), b = clamp(rgb[2] * a);
                px.put(o, (byte) (bgra ? b : r));
                px.put(o + 1, (byte) g);
                px.put(o + 2, (byte) (bgra ? r : b));
            }
        } finally {
            bitmap.unlockData();
        }
    }

    private static int clamp(float v) {
        return Math.max(0, Math.min(255, Math.round(v)));
    }

    static float luma(float[] rgb) {
        return 0.299f * rgb[0] + 0.587f * rgb[1] + 0.114f * rgb[2];
    }

    /**
     * Called once per run before the pixels, e.g. to analyse the bitmap.
     */
    void prepare(S settings, IBitmap bitmap) {
    }

    /**
     * Maps the unpremultiplied colour (0..1 each) of the pixel at x, y in place.
     */
    abstract void map(S settings, float[] rgb, int x, int y, int width, int height);
}

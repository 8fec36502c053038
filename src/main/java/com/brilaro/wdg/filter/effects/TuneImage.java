/*
 * Adjusts each visible pixel channel by channel: saturation around the pixel's luma, then contrast
 * around mid-grey, then brightness, clamp and gamma.
 */
package com.brilaro.wdg.filter.effects;

import com.brilaro.wdg.filter.FilterSettings;

import de.brilaro.property.DefineBoolean;
import de.brilaro.property.DefineFloat;
import de.brilaro.property.DefineString;
import de.brilaro.property.PropertyRead;
import de.brilaro.property.PropertyWrite;

/**
 * Tunes brightness, contrast, saturation and gamma.
 */
public class TuneImage extends AbsPixelFilter<TuneImage.SettingsTuneImage> {
    public static final String ID = "tuneimage";

    public interface SettingsTuneImage extends FilterSettings {
        @Override
        @DefineString(ID)
        PropertyRead<String> filterId();

        @DefineFloat(value = 0f, min = -1f, max = 1f)
        PropertyWrite<Float> brightness();

        @de.brilaro.property.Auto
        PropertyWrite<? extends Contrast> contrast();

        @DefineFloat(value = 1f, min = 0f, max = 3f)
        PropertyWrite<Float> saturation();

        @DefineFloat(value = 1f, min = 0.1f, max = 5f)
        PropertyWrite<Float> gammaCorrection();

        @DefineBoolean(false)
        PropertyWrite<Boolean> equalization();

        /**
         * A switchable group, off by default, so contrast has no effect until enabled is set.
         */
        interface Contrast extends com.brilaro.wdg.filter.Switchable {
            @Override
            @DefineBoolean(false)
            PropertyWrite<Boolean> enabled();

            @DefineFloat(value = 1f, min = 0f, max = 3f)
            PropertyWrite<Float> value();
        }
    }

    public TuneImage() {
        super(ID, SettingsTuneImage.class);
    }

    @Override
    void map(SettingsTuneImage s, float[] rgb, int x, int y, int width, int height) {
        float b = s.brightness().get();
        // Contrast counts only if its group exists and is enabled; otherwise factor 1 leaves
        // values as they are.
        float c = s.contrast().get() != null && s.contrast().get().enabled().get() ? s.contrast().get().value().get() : 1f;
        float sat = s.saturation().get();
        float gamma = s.gammaCorrection().get();
        // Luma is taken once from the original colour, so all three channels pivot around the same
        // grey.
        float l = luma(rgb);
        for (int i = 0; i < 3; i++) {
            float v = l + (rgb[i] - l) * sat;
            // E.g. 0.8 with contrast 2 and brightness 0.1 gives (0.3 * 2) + 0.5 + 0.1 = 1.2,
            // clamped to 1 next.
            v = (v - 0.5f) * c + 0.5f + b;
            rgb[i] = (float) Math.pow(Math.max(0f, Math.min(1f, v)), 1f / gamma);
        }
    }
}

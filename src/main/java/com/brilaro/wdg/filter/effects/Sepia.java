/*
 * Maps each visible pixel to a brownish tone derived from its luma, after stretching contrast
 * around mid-grey and applying gamma.
 */
package com.brilaro.wdg.filter.effects;

import com.brilaro.wdg.filter.FilterSettings;

import de.brilaro.property.DefineBoolean;
import de.brilaro.property.DefineFloat;
import de.brilaro.property.DefineString;
import de.brilaro.property.PropertyRead;
import de.brilaro.property.PropertyWrite;

/**
 * Tones the image in sepia, with contrast and gamma.
 */
public class Sepia extends AbsPixelFilter<Sepia.SettingsSepia> {
    public static final String ID = "sepia";

    public interface SettingsSepia extends FilterSettings {
        @Override
        @DefineString(ID)
        PropertyRead<String> filterId();

        @DefineFloat(value = 1f, min = 0f, max = 3f)
        PropertyWrite<Float> contrast();

        @DefineFloat(value = 1f, min = 0.1f, max = 5f)
        PropertyWrite<Float> gammaCorrection();
    }

    public Sepia() {
        super(ID, SettingsSepia.class);
    }

    @Override
    void map(SettingsSepia s, float[] rgb, int x, int y, int width, int height) {
        // Contrast scales the distance from 0.5, the result is clamped to 0..1, then raised to
        // 1/gamma; e.g. luma 0.6 with contrast 2 gives 0.7, unchanged at gamma 1.
        float l = (float) Math.pow(Math.max(0f, Math.min(1f, (luma(rgb) - 0.5f) * s.contrast().get() + 0.5f)), 1f / s.gammaCorrection().get());
        // Red exceeds 1 only for l above about 0.93; run clamps it.
        rgb[0] = l * 1.07f;
        rgb[1] = l * 0.74f;
        rgb[2] = l * 0.43f;
    }
}

/*
 * Darkens each visible pixel by the squared distance from the image centre.
 */
package com.brilaro.wdg.filter.effects;

import com.brilaro.wdg.filter.FilterSettings;

import de.brilaro.property.DefineBoolean;
import de.brilaro.property.DefineFloat;
import de.brilaro.property.DefineString;
import de.brilaro.property.PropertyRead;
import de.brilaro.property.PropertyWrite;

/**
 * Darkens the image towards its corners.
 */
public class Vignette extends AbsPixelFilter<Vignette.SettingsVignette> {
    public static final String ID = "vignette";

    public interface SettingsVignette extends FilterSettings {
        @Override
        @DefineString(ID)
        PropertyRead<String> filterId();

        @DefineFloat(value = 0.5f, min = 0f, max = 1f)
        PropertyWrite<Float> strength();
    }

    public Vignette() {
        super(ID, SettingsVignette.class);
    }

    @Override
    void map(SettingsVignette s, float[] rgb, int x, int y, int width, int height) {
        // Each offset is relative to its own side, so a non-square image darkens in an ellipse.
        float dx = (x + 0.5f) / width - 0.5f, dy = (y + 0.5f) / height - 0.5f;
        // 0.7071 is the corner distance sqrt(0.5), so d runs from 0 at the centre to about 1 at
        // the corners.
        float d = (float) Math.sqrt(dx * dx + dy * dy) / 0.7071f;
        // Strength 0.5 leaves the centre at 1 and roughly halves the corners; strength 1 nearly
        // blacks them out.
        float f = 1f - s.strength().get() * d * d;
        rgb[0] *= f;
        rgb[1] *= f;
        rgb[2] *= f;
    }
}

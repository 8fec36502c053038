/*
 * Multiplies red, green and blue of every visible pixel by their own weight, each 0..3 and 1 by
 * default, through the shared pixel loop of AbsPixelFilter.
 */
package com.brilaro.wdg.filter.effects;

import com.brilaro.wdg.filter.FilterSettings;

import de.brilaro.property.DefineBoolean;
import de.brilaro.property.DefineFloat;
import de.brilaro.property.DefineString;
import de.brilaro.property.PropertyRead;
import de.brilaro.property.PropertyWrite;

/**
 * Boosts (or damps) each colour channel by its weight.
 */
public class BoostUp extends AbsPixelFilter<BoostUp.SettingsBoostUp> {
    public static final String ID = "boostup";

    public interface SettingsBoostUp extends FilterSettings {
        @Override
        @DefineString(ID)
        PropertyRead<String> filterId();

        @DefineFloat(value = 1f, min = 0f, max = 3f)
        PropertyWrite<Float> weightRed();

        @DefineFloat(value = 1f, min = 0f, max = 3f)
        PropertyWrite<Float> weightGreen();

        @DefineFloat(value = 1f, min = 0f, max = 3f)
        PropertyWrite<Float> weightBlue();
    }

    public BoostUp() {
        super(ID, SettingsBoostUp.class);
    }

    @Override
    void map(SettingsBoostUp s, float[] rgb, int x, int y, int width, int height) {
        // No clamping here: e.g. weight 2 on red 0.7 gives 1.4, which run clamps only to the byte
        // range when writing back; the settings are read per pixel.
        rgb[0] *= s.weightRed().get();
        rgb[1] *= s.weightGreen().get();
        rgb[2] *= s.weightBlue().get();
    }
}

/*
 * Replaces each visible pixel's colour by one grey value, a weighted average of its channels whose
 * default weights match luma.
 */
package com.brilaro.wdg.filter.effects;

import com.brilaro.wdg.filter.FilterSettings;

import de.brilaro.property.DefineBoolean;
import de.brilaro.property.DefineFloat;
import de.brilaro.property.DefineString;
import de.brilaro.property.PropertyRead;
import de.brilaro.property.PropertyWrite;

/**
 * Turns the image into grey by a weighted sum of its channels.
 */
public class Grayscale extends AbsPixelFilter<Grayscale.SettingsGrayscale> {
    public static final String ID = "grayscale";

    public interface SettingsGrayscale extends FilterSettings {
        @Override
        @DefineString(ID)
        PropertyRead<String> filterId();

        @DefineFloat(value = 0.299f, min = 0f, max = 1f)
        PropertyWrite<Float> weightRed();

        @DefineFloat(value = 0.587f, min = 0f, max = 1f)
        PropertyWrite<Float> weightGreen();

        @DefineFloat(value = 0.114f, min = 0f, max = 1f)
        PropertyWrite<Float> weightBlue();

        @DefineBoolean(false)
        PropertyWrite<Boolean> equalization();
    }

    public Grayscale() {
        super(ID, SettingsGrayscale.class);
    }

    @Override
    void map(SettingsGrayscale s, float[] rgb, int x, int y, int width, int height) {
        // Dividing by the sum makes the weights relative, so they need not add to 1: weights 1, 0,
        // 0 give the red channel, and 0.5, 0.5, 0 the mean of red and green.
        float sum = s.weightRed().get() + s.weightGreen().get() + s.weightBlue().get();
        // With all weights at 0 the sum is 0, and luma is used instead of dividing by zero.
        float l = sum <= 0 ? luma(rgb) : (rgb[0] * s.weightRed().get() + rgb[1] * s.weightGreen().get() + rgb[2] * s.weightBlue().get()) / sum;
        rgb[0] = rgb[1] = rgb[2] = l;
    }
}

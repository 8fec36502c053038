/*
 * Rotates the hue of each visible pixel by weightHue degrees through an HSV round trip.
 */
package com.brilaro.wdg.filter.effects;

import com.brilaro.wdg.filter.FilterSettings;

import de.brilaro.property.DefineBoolean;
import de.brilaro.property.DefineFloat;
import de.brilaro.property.DefineString;
import de.brilaro.property.PropertyRead;
import de.brilaro.property.PropertyWrite;

/**
 * Turns the hue of each pixel by the given degrees.
 */
public class Hue extends AbsPixelFilter<Hue.SettingsHue> {
    public static final String ID = "hue";

    public interface SettingsHue extends FilterSettings {
        @Override
        @DefineString(ID)
        PropertyRead<String> filterId();

        @DefineFloat(value = 0f, min = -180f, max = 180f)
        PropertyWrite<Float> weightHue();
    }

    public Hue() {
        super(ID, SettingsHue.class);
    }

    @Override
    void map(SettingsHue s, float[] rgb, int x, int y, int width, int height) {
        float[] hsv = new float[3];
        // Channels are rounded to 0..255 first, so each pixel is quantised to 8 bits per channel
        // even at 0 degrees.
        com.brilaro.wdg.Color.RGBToHSV(Math.round(rgb[0] * 255), Math.round(rgb[1] * 255), Math.round(rgb[2] * 255), hsv);
        // Adding 360 keeps the sum non-negative for a hue in 0..360 and the allowed -180..180
        // before the modulo: 350 + 30 + 360 = 740 gives 20.
        hsv[0] = (hsv[0] + s.weightHue().get() + 360f) % 360f;
        int c = com.brilaro.wdg.Color.HSVToColor(hsv);
        rgb[0] = ((c >> 16) & 0xFF) / 255f;
        rgb[1] = ((c >> 8) & 0xFF) / 255f;
        rgb[2] = (c & 0xFF) / 255f;
    }
}

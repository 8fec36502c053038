/*
 * Scales red, green and blue by one factor each, computed once per run in prepare and applied in
 * map: the given weights, or grey-world factors that make the average channels of the bitmap
 * equal.
 */
package com.brilaro.wdg.filter.effects;

import com.brilaro.wdg.filter.FilterSettings;

import de.brilaro.property.DefineBoolean;
import de.brilaro.property.DefineFloat;
import de.brilaro.property.DefineString;
import de.brilaro.property.PropertyRead;
import de.brilaro.property.PropertyWrite;

/**
 * Balances the colour channels: by given weights, or (auto, or a weight below 0) so that the channel averages become equal (grey world).
 */
public class WhiteBalance extends AbsPixelFilter<WhiteBalance.SettingsWhiteBalance> {
    public static final String ID = "whitebalance";

    public interface SettingsWhiteBalance extends FilterSettings {
        @Override
        @DefineString(ID)
        PropertyRead<String> filterId();

        @DefineFloat(value = -1f, min = -1f, max = 3f)
        PropertyWrite<Float> weightRed();

        @DefineFloat(value = -1f, min = -1f, max = 3f)
        PropertyWrite<Float> weightGreen();

        @DefineFloat(value = -1f, min = -1f, max = 3f)
        PropertyWrite<Float> weightBlue();

        @DefineBoolean(true)
        PropertyWrite<Boolean> auto();
    }

    /**
     * Written by prepare and read by every map call of the same run.
     */
    private final float[] mWeights = {1f, 1f, 1f};

    public WhiteBalance() {
        super(ID, SettingsWhiteBalance.class);
    }

    @Override
    void prepare(SettingsWhiteBalance s, com.brilaro.wdg.IBitmap bitmap) {
        float[] given = {s.weightRed().get(), s.weightGreen().get(), s.weightBlue().get()};
        // The defaults, auto on and all weights -1, pick the automatic path; a single negative
        // weight forces it as well.
        boolean auto = s.auto().get() || given[0] < 0 || given[1] < 0 || given[2] < 0;
        if (!auto) {
            System.arraycopy(given, 0, mWeights, 0, 3);
            return;
        }
        int[] avg = new int[4];
        com.brilaro.wdg.UtilBitmap.getAveragePixelValues(bitmap, new com.brilaro.wdg.Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), avg);
        boolean bgra = bitmap.getPixelFormat() == com.brilaro.wdg.PixelFormat.PM_BGRA_8888;
        // Reorders the averages to red, green, blue for BGRA bitmaps, as the pixel loop does.
        float r = bgra ? avg[2] : avg[0], g = avg[1], b = bgra ? avg[0] : avg[2];
        float grey = (r + g + b) / 3f;
        // Each factor brings its channel to the mean of the three: averages 100, 80, 60 give grey
        // 80 and factors 0.8, 1.0, 1.33. A channel averaging 0 keeps factor 1 instead of dividing
        // by zero.
        mWeights[0] = r > 0 ? grey / r : 1f;
        mWeights[1] = g > 0 ? grey / g : 1f;
        mWeights[2] = b > 0 ? grey / b : 1f;
    }

    @Override
    void map(SettingsWhiteBalance s, float[] rgb, int x, int y, int width, int height) {
        rgb[0] *= mWeights[0];
        rgb[1] *= mWeights[1];
        rgb[2] *= mWeights[2];
    }
}

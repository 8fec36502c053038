/*
 * Names image effects and border or film-strip styles, and offers a case-insensitive lookup from a
 * name to its constant along with a check that treats all PerfectlyClear variants as one effect.
 */
package de.brilaro.cewe.wdyppm.v1;

import java.util.HashMap;
import java.util.Map;

public enum EffectType {
    WeightedGrayscale, Grayscale, WhiteBalance, SepiaACV, SepiaNew, Sepia, Vignette, VignetteNew, TuneImage, BoostUp, Hue, PerfectlyClearDefault, PerfectlyClearFixTint, PerfectlyClearFixDark, Border4x9, BorderSolid, BorderRounded, BorderAlternative, BorderArtistic, BorderTape, BorderBrush, FilmStrip;

    /**
     * Keys are lowercased constant names, filled once by the static block; lookups lowercase their
     * input too, so "sepiaacv" and "SEPIAACV" both give SepiaACV.
     */
    private static final Map<String, EffectType> stringToEnum =
            new HashMap<String, EffectType>(); // Maps the string to the enum

    // Initialize map from constant name to enum constant
    static {
        synchronized (EffectType.class) {
            for (EffectType effectType : values())
                stringToEnum.put(effectType.toString().toLowerCase(),
                        effectType);
        }
    }

    /**
     * Returns the EffectType for string, or null if string is invalid
     */
    public static synchronized EffectType fromString(String effect) {
        // A null name gives null rather than throwing, the same as an unknown name.
        if (effect == null) {
            return null;
        }
        return stringToEnum.get(effect.toLowerCase());
    }

    /**
     * Both arguments must be non-null. Any name starting with "perfectlyclear" counts as the same
     * effect as any of the three PerfectlyClear constants; for example "PerfectlyClearFixDark"
     * against PerfectlyClearDefault returns true.
     */
    public static synchronized boolean isSameEffect(EffectType oldEffect, String newEffect) {
        if(newEffect.equalsIgnoreCase(oldEffect.name())){
            return true;
        }
        return newEffect.toLowerCase().startsWith("perfectlyclear") &&
                (oldEffect ==  PerfectlyClearDefault || oldEffect == PerfectlyClearFixDark || oldEffect ==  PerfectlyClearFixTint);
    }
}

/*
 * Maps between effect types, filter ids and display titles. effectType2Id turns an EffectType into
 * the lowercase id used to look up a filter in ImageFilterFactory, and createEffectProperties uses
 * that id to obtain fresh modifiable settings for a new effect. getStrEffect goes the other way:
 * it parses an id string as stored in FilterSettings back into an EffectType and resolves its
 * localized title from string resources.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.menubars.effects;

import android.content.res.Resources;

import com.brilaro.wdg.filter.FilterSettings;
import com.brilaro.wdg.filter.ImageFilterFactory;
import com.brilaro.wdg.filter.Template;

import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.wdyppm.v1.EffectType;

public class EffectsFactory {

    /**
     * Only fourteen types have an id here, for example SepiaACV gives "sepiaacv". Any other type,
     * such as FilmStrip or the border types, reaches the default branch and throws, and a null
     * argument fails with NullPointerException when the switch reads it.
     */
    public static String effectType2Id(EffectType t) {
        switch (t) {

            case Grayscale:
                return "grayscale";
            case WeightedGrayscale:
                return "weightedgrayscale";
            case WhiteBalance:
                return "whitebalance";
            case Sepia:
                return "sepia";
            case SepiaNew:
                return "sepianew";
            case SepiaACV:
                return "sepiaacv";
            case PerfectlyClearDefault:
                return "perfectlycleardefault";
            case PerfectlyClearFixDark:
                return "perfectlyclearfixdark";
            case PerfectlyClearFixTint:
                return "perfectlyclearfixtint";
            case BoostUp:
                return "boostup";

            case Hue:
                return "hue";
            case TuneImage:
                return "tuneimage";
            case Vignette:
                return "vignette";
            case VignetteNew:
                return "vignettenew";

            default:
                throw new RuntimeException("Failed to create Properties to effect: " + t.name());
        }
    }

    public static FilterSettings createEffectProperties(EffectType effectType) {
        // Takes the settings of the filter's first template (index 0), so a new effect always
        // starts from that template's values.
        return ((Template) ImageFilterFactory.getFilter(effectType2Id(effectType)).getTemplates().get(0)).modifiableSettings();
    }

    /**
     * Several types share one title. WeightedGrayscale shows the grayscale title, SepiaNew and
     * SepiaACV show the sepia title, VignetteNew shows the vignette title, and all three
     * PerfectlyClear variants show the fix title.
     */
    public static String getStrEffect(Resources res, String eType) {
        try {
            switch (EffectType.fromString(eType)) {
                case BoostUp:
                    return res.getString(R.string.pb_effect_boostup);

                case Grayscale:
                    return res.getString(R.string.pb_effect_grayscale);
                case WeightedGrayscale:
                    return res.getString(R.string.pb_effect_grayscale);


                case Hue:
                    return res.getString(R.string.pb_effect_hue);
                case TuneImage:
                    return res.getString(R.string.pb_effect_tune_image);
                case Sepia:
                    return res.getString(R.string.pb_effect_sepia);
                case SepiaNew:
                    return res.getString(R.string.pb_effect_sepia);
                case SepiaACV:
                    return res.getString(R.string.pb_effect_sepia);
                case Vignette:
                    return res.getString(R.string.pb_effect_vignette);
                case VignetteNew:
                    return res.getString(R.string.pb_effect_vignette);
                case WhiteBalance:
                    return res.getString(R.string.pb_effect_white_balance);

                case FilmStrip:
                    return res.getString(R.string.pb_effect_filmstrip);
                case PerfectlyClearDefault:
                case PerfectlyClearFixDark:
                case PerfectlyClearFixTint:
                    return res.getString(R.string.pb_effect_fix);
                case BorderSolid:
                    return res.getString(R.string.pb_border_black);
                case BorderRounded:
                    return res.getString(R.string.pb_border_rounded_black);
                case BorderArtistic:
                    return res.getString(R.string.pb_border_artistic);
                case BorderAlternative:
                    return res.getString(R.string.pb_border_alternative);
                case BorderTape:
                    return res.getString(R.string.pb_border_tape);
                case BorderBrush:
                    return res.getString(R.string.pb_border_brush);
                case Border4x9:
                    return res.getString(R.string.pb_border_4_x_9);
            }
            // Reached by any parsed type without a case above; the plain English fallback is
            // returned instead of a resource string.
            return "Title to this effect not defined";

        } catch (IllegalArgumentException e) {
            // An id that EffectType.fromString rejects with IllegalArgumentException yields this
            // text containing the raw id, so a list row can still be drawn.
            return "Failed to get title to: " + eType;
        }
    }
}

package de.brilaro.cewe.mcfwdyV47;

import com.brilaro.wdg.filter.FilterSettings;
import com.brilaro.wdg.filter.Switchable;

import de.brilaro.property.Auto;
import de.brilaro.property.DefineBoolean;
import de.brilaro.property.DefineEnum;
import de.brilaro.property.DefineFloat;
import de.brilaro.property.DefineInteger;
import de.brilaro.property.DefineString;
import de.brilaro.property.Documentation;
import de.brilaro.property.PropertyRead;
import de.brilaro.property.PropertyWrite;
import de.brilaro.property.Relevance;

/**
 * Filter Perfectly Clear Default
 */
public interface SettingsPerfectlyClearDefault extends FilterSettings {

    /**
     * Each sub-setting is a Switchable group, so its enabled flag and its value are stored
     * together.
     */
    @Auto
    @Documentation("Exposure is either automatic or manual. If exposure is disabled, perfectly clear does automatic " +
            "exposure correction and writes the used value back. In the reference manual it is named 'ass', however " +
            "we renamed it for a better understanding.")
    PropertyWrite<? extends Exposure> exposure();

    @Auto
    @Documentation("Color Vibrancy")
    PropertyWrite<? extends Vibrancy> vibrancy();

    /**
     * Fixed identifier of this filter; settings carrying another id belong to a different filter.
     */
    @Override
    @DefineString( "perfectlycleardefault" )
    PropertyRead<String> filterId();

    /**
     * JUST_FALSE limits the range to false only, so this property can never be switched on.
     */
    @DefineBoolean( range = DefineBoolean.RangeBoolean.JUST_FALSE, value = false, relevance = Relevance.INTERNAL )
    @Documentation("not used")
    PropertyRead<Boolean> lightDiffusion();

    @Override
    @Documentation("enables or disables the entire perfectly clear filter")
    PropertyWrite<Boolean> enabled();

    @Auto
    @Documentation("Contrast correction")
    PropertyWrite<? extends Contrast> contrast();

    @Auto
    @Documentation("Sharpen")
    PropertyWrite<? extends Sharpen> sharpen();

    @Auto
    @Documentation("Skin tone correction")
    PropertyWrite<? extends SkinTone> skinTone();

    @Auto
    @Documentation("not used")
    PropertyRead<DCF> dcf();

    @Auto
    @Documentation("Tint correction.")
    PropertyWrite<? extends Tint> tint();

    /**
     * Naming an alias that does not exist only disables caching; the filter still runs.
     */
    @DefineString( "perfectlyClearCache" )
    @Documentation("The jkvc storage alias where perfectly clear should store it's " +
            "cached precalc data. If the alias does not exist, it is ignored and no caching is done.")
    PropertyWrite<String> cacheAlias();

    /**
     * Exposure aggressiveness mode; toString shows the name together with its value
     */
    enum AggressiveMode {
        /**
         * The numeric value is passed on to the filter rather than the ordinal, so renumbering or
         * reordering constants needs checking against what the receiver expects.
         */
        CONSERVATIVE(0),   MODERATE(1),   AGGRESSIVE(2);

        private final int mValue;

        AggressiveMode( int value ) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }

        public String toString() {
            return name() + " (" + mValue + ")";
        }
    }

    /**
     * Skin and depth bias mode; toString shows the name together with its value
     */
    enum BiasMode {
        /**
         * Values 0 to 3 follow declaration order; the Contrast documentation recommends value 3
         * (AVERAGE_BRIGTHER) for some printers, so that number has to stay tied to this constant.
         */
        NO_CORRECTION(0), ASIAN_SKIN(1), AVERAGE(2),  AVERAGE_BRIGTHER(3);

        private final int mValue;

        BiasMode( int value ) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }

        public String toString() {
            return name() + " (" + mValue + ")";
        }
    }

    /**
     * Contrast mode; toString shows the name together with its value
     */
    enum ContrastMode {
        /**
         * HIGH_CONTRAST corresponds to the former mode 0 and HIGH_DETAILS to mode 1, as the
         * Contrast documentation states.
         */
        HIGH_CONTRAST(0), HIGH_DETAILS(1);

        private final int mValue;

        ContrastMode( int value ) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }

        public String toString() {
            return name() + " (" + mValue + ")";
        }
    }

    /**
     * Tint mode; toString shows the name together with its value
     */
    enum TintMode {
        /**
         * The values do not run from mild to strong: 0 is more aggressive, 2 is more conservative
         * and 3 is the most aggressive.
         */
        MORE_AGGRESSIVE(0), RECOMMENDED(1),
        MORE_CONSERVATIVE(2), MOST_AGGRESSIVE(3);

        private final int mValue;

        TintMode( int value ) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }

        public String toString() {
            return name() + " (" + mValue + ")";
        }
    }

    /**
     * DCF mode; toString shows the name together with its value
     */
    enum DCFMode {
        /**
         * Only read by the DCF settings, which are internal and marked as not used.
         */
        STANDARD(0), VIVID(1);

        private final int mValue;

        DCFMode( int value ) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }

        public String toString() {
            return name() + " (" + mValue + ")";
        }
    }

    /**
     * Here the meaning of enabled is inverted: false means automatic exposure, which is the
     * default, and value is then ignored.
     */
    interface Exposure extends Switchable {
        /**
         * For a better understanding, this value is inverted to 'bASS', so that setting the value (strength) is
         * consistent with all other options. Set to FALSE to enable Automatic exposure correction and to ignore value
         * (formerly known as strength). Perfectly Clear will determine the optimum value required for the input image.
         * The value originally passed to the library value will be ignored and the recommended value will be
         * automatically applied.
         */
        @Override
        @DefineBoolean( false )
        @Documentation("For a better understanding, this value is inverted to 'bASS', so that " +
                "setting the value (strength) is consistent with all other options. " +
                "Set to FALSE to enable Automatic exposure correction and to ignore " +
                "value (formerly known as strength). Perfectly Clear will determine the optimum " +
                "value required for the input image. The value originally passed to the library " +
                "value will be ignored and the recommended value will be automatically applied.")
        PropertyWrite<Boolean> enabled();

        /**
         * Manual exposure, this parameter is ignored if disabled. If enabled is true, the value is overwritten with the
         * automatically determined exposure (output)
         */
        @DefineInteger( min = 0, max = 150, value = 0 )
        @Documentation("Manual exposure, this parameter is ignored if disabled. " +
                "If enabled is true, the value is overwritten with the automatically determined exposure")
        PropertyWrite<Integer> value();

        /**
         * min, max and default are all 100, so this cap is fixed and cannot be changed.
         */
        @DefineInteger( min = 100, max = 100, value = 100, relevance = Relevance.INTERNAL )
        @Documentation("This value is the maximum of the target strength calculated from the " +
                "Automatic Strength Selection algorithm (when exposure is disabled). The reference calls it 'governor', however we renamed it for a better understanding.")
        PropertyRead<Integer> maxAutoExposure();

        /**
         * Setting how the auto exposure is working.
         */
        @DefineEnum( "MODERATE" )
        @Documentation("Setting how the auto exposure is working.")
        PropertyWrite<AggressiveMode> aggressiveMode();
    }

    /**
     * The default of 5 lies inside the allowed range of 0 to 49.
     */
    interface Vibrancy extends Switchable {
        /**
         * Set to true to enable Color Vibrancy in the library.
         */
        @Override
        @DefineBoolean( true )
        @Documentation("Set to true to enable Color Vibrancy in the library.")
        PropertyWrite<Boolean> enabled();

        /**
         * Degree of color vibrancy.  This value will only be used when enabled.
         *
         * Range is from 0 - 49 default should be 5
         */
        @DefineInteger( min = 0, max = 49, value = 5 )
        @Documentation("Degree of color vibrancy. This value will only be used when enabled. A good value may be ${value}")
        PropertyWrite<Integer> value();
    }

    interface Tint extends Switchable {
        /**
         * Abnormal tint removal, default is false
         */
        @Override
        @DefineBoolean( false )
        @Documentation("Set to TRUE to enable Abnormal Tint Removal.")
        PropertyWrite<Boolean> enabled();

        /**
         * Only takes effect when tint removal is enabled, and that is off by default.
         */
        @DefineFloat( min = 0.0f, max = 1.0f, value = 0.5f )
        @Documentation("Scale effect of tint correction.")
        PropertyWrite<Float> value();

        /**
         * The default is MOST_AGGRESSIVE (3), not RECOMMENDED (1).
         */
        @DefineEnum( "MOST_AGGRESSIVE" )
        @Documentation("Tint correction mode.")
        PropertyWrite<TintMode> mode();
    }

    interface Contrast extends Switchable {
        /**
         * Select contrast mode.
         *
         * HIGH_CONTRAST is optimized to bring higher contrast to image.
         * HIGH_DETAILS is optimized to bring out more details in the shadows, more details in the highlights, and more
         * pleasing skin tones.
         */
        @DefineEnum( "HIGH_CONTRAST" )
        @Documentation("Select contrast mode. HIGH_CONTRAST (former known as mode 0) is optimized to bring higher " +
                "contrast to image. HIGH_DETAILS (former known as mode 1) is optimized to bring out more details in the shadows, " +
                "more details in the highlights, and more pleasing skin tones.")
        PropertyWrite<ContrastMode> mode();

        @Override
        @DefineBoolean( true )
        @Documentation("Set to TRUE to also apply Athentech\u2019s patented Medical Imaging contrast technology.")
        PropertyWrite<Boolean> enabled();

        /**
         * The default intensity is 0.93 within the range 0 to 1.
         */
        @DefineFloat( min = 0.0f, max = 1.0f, value = 0.93f )
        @Documentation("Intensity of contrast.")
        PropertyWrite<Float> value();

        /**
         * Skin and Depth Bias mode.
         */
        @DefineEnum( "NO_CORRECTION" )
        @Documentation("Skin and Depth Bias mode. Recommended value is ${default} " +
                "for average usage, unless you are printing to an indigo, iGen, or NexPress " +
                "printer. If this is the case then use 3 for average usage with brighter " +
                "tone.")
        PropertyWrite<BiasMode> biasMode();

        /**
         * The default of 0 means no bias strength, so a biasMode chosen alone has no effect until
         * this is raised.
         */
        @DefineFloat( min = 0.0f, max = 1.0f, value = 0.0f )
        @Documentation("The strength of the bias scale, ${min} is none and ${max} is full strength")
        PropertyWrite<Float> biasScale();

        @DefineInteger( min = 0, max = 25, value = 12 )
        @Documentation("Black enhancement sensitivity")
        PropertyWrite<Integer> blackEnhance();
    }

    /**
     * The strength range is 0 to 3; a value of 0 has the same effect as enabled = false.
     */
    interface Sharpen extends Switchable {
        @Override
        @DefineBoolean( true )
        @Documentation("Set to TRUE to also apply sharpening filter to final image")
        PropertyWrite<Boolean> enabled();

        /**
         * This value controls how much sharpening to be applied. It starts from 0.0f (none applied) to 3.0f
         * (strongest). Use 0.0f for none (same effect as if enabled is set to false) and 3.0f for super sharpen
         * image.
         */
        @DefineFloat( min = 0.0f, max = 3.0f, value = 1.5f )
        @Documentation("This value controls how much sharpening to be applied. It starts from ${min} (none applied) " +
                "to ${max} (strongest). Use ${min} for none (same effect as if enabled is set to FALSE) and ${max} for " +
                "super sharpen image. ")
        PropertyWrite<Float> value();
    }

    /**
     * version is fixed at 0 and is internal only.
     */
    interface SkinTone extends Switchable {
        @Override
        @DefineBoolean( true )
        @Documentation("Set to TRUE (recommended) to enable skin tone correction. " +
                "It’s a good idea to turn Skin Tone Correction on if correcting lots of " +
                "people in the picture.")
        PropertyWrite<Boolean> enabled();

        /**
         * Scale value to control intensity of skin tone correction. The value range is from 0.0f (none applied) to
         * 1.0f (apply full strength).
         */
        @DefineFloat( min = 0.0f, max = 1.0f, value = 0.75f )
        @Documentation("Scale value to control intensity of skin tone correction. " +
                "The value ranges from ${min} (none applied) to ${max} (apply full strength)")
        PropertyWrite<Float> value();

        /**
         * Always 0
         */
        @DefineInteger( max = 0, min = 0, value = 0, relevance = Relevance.INTERNAL )
        @Documentation("Just use always 0")
        PropertyRead<Integer> version();
    }

    /**
     * Both members are internal, and enabled can only be false.
     */
    interface DCF extends Switchable {
        @Override
        @DefineBoolean( range = DefineBoolean.RangeBoolean.JUST_FALSE, value = false, relevance = Relevance.INTERNAL )
        @Documentation("not used")
        PropertyWrite<Boolean> enabled();

        /**
         * DCF mode.
         */
        @DefineEnum( "STANDARD" )
        @Documentation("not used")
        PropertyRead<DCFMode> mode();

    }
}

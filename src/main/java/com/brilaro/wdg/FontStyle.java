/*
 * Immutable font style made of a weight, a width and a slant, each an enum constant carrying a
 * number. Equality and hashing use all three parts, and each enum maps numbers back to constants:
 * the weight by nearest value, the others by exact match.
 */
package com.brilaro.wdg;

import javax.annotation.Nullable;

/**
 * Style information
 */
public class FontStyle {
    /**
     * Default fontstyle
     */
    public static final FontStyle DEFAULT = new FontStyle(Weight.NORMAL_WEIGHT, Width.NORMAL_WIDTH, Slant.UPRIGHT_SLANT);
    private final Weight mWeight;
    private final Width mWidth;
    private final Slant mSlant;

    /**
     * Instantiate a new font style
     *
     * @param weight The weight.
     * @param width  The width.
     * @param slant  The slant.
     * @see Weight
     * @see Width
     * @see Slant
     */
    public FontStyle(Weight weight, Width width, Slant slant) {
        mWeight = weight;
        mWidth = width;
        mSlant = slant;
    }

    public Weight getWeight() {
        return mWeight;
    }

    public Width getWidth() {
        return mWidth;
    }

    public Slant getSlant() {
        return mSlant;
    }

    public boolean isItalic() {
        return mSlant == Slant.ITALIC_SLANT;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        FontStyle fontStyle = (FontStyle) o;

        // Enum constants are singletons, so identity comparison is enough.
        if (mSlant != fontStyle.mSlant) return false;
        if (mWeight != fontStyle.mWeight) return false;
        return mWidth == fontStyle.mWidth;

    }

    @Override
    public int hashCode() {
        // Null parts hash as zero, which matches equals, where two null parts compare equal.
        int result = mWeight != null ? mWeight.hashCode() : 0;
        result = 31 * result + (mWidth != null ? mWidth.hashCode() : 0);
        result = 31 * result + (mSlant != null ? mSlant.hashCode() : 0);
        return result;
    }

    public enum Weight {
        THIN_WEIGHT(100),
        EXTRALIGHT_WEIGHT(200),
        LIGHT_WEIGHT(300),
        NORMAL_WEIGHT(400),
        MEDIUM_WEIGHT(500),
        SEMIBOLD_WEIGHT(600),
        BOLD_WEIGHT(700),
        EXTRABOLD_WEIGHT(800),
        BLACK_WEIGHT(900);

        /**
         * Cached once because values() builds a new array on every call.
         */
        private static final Weight[] TMP = values();
        private final int mWeight;

        Weight(int weight) {
            mWeight = weight;
        }

        public int getValue() {
            return mWeight;
        }

        @Nullable
        public static Weight getByValue(int mWeight) {
            // Keeps the nearest weight and replaces it only on a strictly smaller gap, so ties go
            // to the lighter constant: 450 is 50 from both 400 and 500 and yields NORMAL_WEIGHT,
            // while 1000 yields BLACK_WEIGHT.
            Weight best = null;
            for (Weight w : TMP) {
                if (best == null || Math.abs(best.mWeight - mWeight) > Math.abs(w.mWeight - mWeight)) {
                    best = w;
                }
            }
            return best;
        }

        public static Weight getByValue(String weight, @Nullable Weight fallback) {
            // Null input returns the fallback, which may itself be null. Keywords are checked
            // before numeric parsing, with 'bolder' and 'lighter' mapped to 800 and 200.
            if (weight == null) {
                return fallback;
            }
            if (weight.equalsIgnoreCase("normal")) {
                return NORMAL_WEIGHT;
            }
            if (weight.equalsIgnoreCase("bold")) {
                return BOLD_WEIGHT;
            }
            if (weight.equalsIgnoreCase("bolder")) {
                return EXTRABOLD_WEIGHT;
            }
            if (weight.equals("lighter")) {
                return EXTRALIGHT_WEIGHT;
            }
            try {
                // Numeric text snaps to the nearest weight, so '650' ties between 600 and 700 and
                // gives SEMIBOLD_WEIGHT. Text that is not an integer, such as '400px', throws here
                // and returns the fallback.
                Weight byValue = getByValue(Integer.parseInt(weight));
                if (byValue != null) {
                    return byValue;
                }
            } catch (NumberFormatException ee) {
                return fallback;
            }
            return fallback;
        }
    }

    public enum Width {
        ULTRACONDENSED_WIDTH(1),
        EXTRACONDENSED_WIDTH(2),
        CONDENSED_WIDTH(3),
        SEMICONDENSED_WIDTH(4),
        NORMAL_WIDTH(5),
        SEMIEXPANDED_WIDTH(6),
        EXPANDED_WIDTH(7),
        EXTRAEXPANDED_WIDTH(8),
        ULTRAEXPANDED_WIDTH(9);

        /**
         * The same cached copy of values() as in Weight.
         */
        private static final Width[] TMP = values();
        private final int mWidth;

        Width(int width) {
            mWidth = width;
        }

        public int getValue() {
            return mWidth;
        }

        @Nullable
        public static Width getByValue(int mWeight) {
            // Only the exact values 1 to 9 match; anything else, such as 0 or 10, returns null
            // rather than a nearest width.
            for (Width w : TMP) {
                if (w.mWidth == mWeight) {
                    return w;
                }
            }
            return null;
        }
    }

    public enum Slant {
        UPRIGHT_SLANT(0),
        ITALIC_SLANT(1);

        private static final Slant[] TMP = values();
        private final int mSlant;

        Slant(int slant) {
            mSlant = slant;
        }

        public int getValue() {
            return mSlant;
        }

        @Nullable
        public static Slant getByValue(int mSlant) {
            // Only 0 and 1 match; any other number returns null.
            for (Slant w : TMP) {
                if (w.mSlant == mSlant) {
                    return w;
                }
            }
            return null;
        }
    }
}

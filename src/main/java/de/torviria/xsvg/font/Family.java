package de.torviria.xsvg.font;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Value of the font-family attribute. Instances are cached by their
 * font-family string.
 * 
 */
public final class Family implements StyleAttributeValue {

    /**
     * Shared cache across all threads, with entries never removed, so it grows by one entry per
     * distinct family string seen.
     */
    private static Map<String, Family> fontFamilies = new ConcurrentHashMap<String, Family>();
    private String fontFamily;

    /**
     * Returns the cached instance when there is one; a null string bypasses the cache and builds
     * an uncached instance.
     */
    public static Family fromString(String fontfam) {
        if (fontfam != null) {
            final Family family = fontFamilies.get(fontfam);
            if (family != null)
                return family;
        }
        return new Family(fontfam);
    }

    public static StyleAttributeValue getDefault() {
        return fromString("");
    }

    /**
     * Registers itself in the cache, so simply constructing a Family is enough to make it cached
     * for later lookups.
     */
    private Family(String fontFamily) {
        this.fontFamily = fontFamily;
        if (fontFamily != null) {
            fontFamilies.put(fontFamily, this);
        }
    }

    @Override
    public StyleAttribute getAttribute() {
        return StyleAttribute.FAMILY;
    }

    /**
     * Gets the font family included in both the argument collection and this.
     * If there is more than one, the one appearing first in this is returned.
     *
     * @param families
     *            A group of font families
     *
     * @return The matching font family or the empty string, if none.
     */
    public String getFamilyIncludedFirst(Collection<String> families) {
        // Keeps the candidate with the lowest position in this object's list; for example, with
        // this value "Arial, Helvetica" and input [Helvetica, Arial], the result is Arial at
        // position 0.
        String matchingFamily = null;
        int familyPosition = -1;
        for (final String family : families) {
            final int position = getFamilyPosition(family);
            // Only a strictly lower position replaces the current choice, so when positions tie,
            // the earlier input element wins.
            if (position >= 0)
                if (matchingFamily == null || position < familyPosition) {
                    matchingFamily = family;
                    familyPosition = position;
                }
        }
        return matchingFamily == null ? "" : matchingFamily;
    }

    /**
     * Gets the font family included both in the argument font-family and this.
     * If there is more than one, the first family included in this is returned.
     *
     * @param families
     *            Comma separated String containing font families
     *
     * @return The matching font family or the empty string, if none.
     */
    public String getFamilyIncludedFirst(String families) {
        // Each entry is trimmed, so "Arial , Verdana" matches the same families as
        // "Arial,Verdana".
        final String[] array = families.split(",");
        for (int i = 0; i < array.length; i++) {
            array[i] = array[i].trim();
        }
        return getFamilyIncludedFirst(Arrays.asList(array));
    }

    /**
     * Gets the font family included both in the argument array of font families
     * and this. If there is more than one, the first family included in this is
     * returned.
     *
     * @param families
     *            An array of font families
     *
     * @return The matching font family or the empty string, if none.
     */
    public String getFamilyIncludedFirst(String[] families) {
        return getFamilyIncludedFirst(Arrays.asList(families));
    }

    /**
     * Gets the position of the argument family in the list of this object's
     * families
     *
     * @param family
     *            a font family
     *
     * @return the position or -1, if it doesn't include
     */
    public int getFamilyPosition(String family) {
        // The stored list is re-split on every call; a null family value would throw here.
        final String[] allArrays = fontFamily.split(",");
        for (int i = 0; i < allArrays.length; i++) {
            // Comparison ignores case and surrounding spaces in the stored entries; the argument
            // is not trimmed.
            if (allArrays[i].trim().equalsIgnoreCase(family))
                return i;
        }
        return -1;
    }

    @Override
    public String getValueString() {
        return fontFamily;
    }

    /**
     * Checks if font family is included in this. Comparison is case-insensitive
     * 
     * @param family
     *            a font family
     * 
     * @return yes or no
     */
    public boolean includesFamily(String family) {
        return getFamilyPosition(family) >= 0;
    }
}

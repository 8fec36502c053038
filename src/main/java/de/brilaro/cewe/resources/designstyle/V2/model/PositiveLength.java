/*
 * Parses non-negative lengths from XML text and truncates them toward zero. For example, "2.7"
 * gives 2.0, and "-0.5" is rejected because the sign check runs before truncation.
 */
package de.brilaro.cewe.resources.designstyle.V2.model;

import de.brilaro.cewe.resources.designstyle.V2.exceptions.InvalidLengthException;

public class PositiveLength {

    /**
     * @param s Length that must not be negative; the fraction is dropped.
     */
    public static float fromXML(String s) throws InvalidLengthException {
        try {
            float value = Float.parseFloat(s);
            if (value < 0) {
                throw new InvalidLengthException(s);
            } else {
                return (int) value;
            }
        } catch (NumberFormatException ex) {
            throw new InvalidLengthException(s, ex);
        }
    }

    public static float fromXML(String s, int defVal) throws InvalidLengthException {
        // Null or empty text returns the default without parsing; anything else must pass the
        // strict overload.
        if (s == null || s.isEmpty()) {
            return defVal;
        }

        return fromXML(s);
    }
}

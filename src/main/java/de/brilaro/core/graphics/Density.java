/*
 * Value object pairing a resolution number with its unit. Units are converted through dots per
 * millimetre. parseDensity and toString use the same unit endings, so a printed density parses
 * back.
 */
package de.brilaro.core.graphics;

import java.util.Locale;

/**
 * A resolution with its unit. The units convert like com.brilaro.wdg.Scalar.UnitDensity does:
 * 1 dpmm = 10 "dpthmm" = 25.4 dpi.
 */
public class Density {

    public enum UnitDensity {
        DotsPerMillimeter("dpmm", 1.0),
        DotsPerTenthsOfAMillimeter("dpthmm", 10.0),
        DotsPerInch("dpi", 25.4);

        private final String mExt;
        /** value in this unit of 1 dpmm */
        private final double mPerDpmm;

        UnitDensity(String ext, double perDpmm) {
            mExt = ext;
            mPerDpmm = perDpmm;
        }

        public String getExt() {
            return mExt;
        }
    }

    private final double mValue;
    private final UnitDensity mUnit;

    public Density(double value, UnitDensity unit) {
        mValue = value;
        mUnit = unit;
    }

    /**
     * Parses a number followed by a unit ending ("300dpi", "11.8dpmm", "118dpthmm").
     */
    public static Density parseDensity(String text) {
        if (text == null) {
            throw new IllegalArgumentException("cannot parse density of null");
        }
        // Trimmed and lower-cased with the root locale, so "300 DPI" is read as 300 dpi.
        String s = text.trim().toLowerCase(Locale.ROOT);
        UnitDensity found = null;
        for (UnitDensity u : UnitDensity.values()) {
            // If several unit endings match, the longest one wins.
            if (s.endsWith(u.mExt) && (found == null || u.mExt.length() > found.mExt.length())) {
                found = u;
            }
        }
        if (found == null) {
            throw new IllegalArgumentException("cannot parse density of " + text);
        }
        // The part before the ending must be a plain number; otherwise Double.parseDouble throws
        // NumberFormatException.
        return new Density(Double.parseDouble(s.substring(0, s.length() - found.mExt.length()).trim()), found);
    }

    public double getValue() {
        return mValue;
    }

    public UnitDensity getUnit() {
        return mUnit;
    }

    /**
     * The value converted to the unit.
     */
    public double getAs(UnitDensity unit) {
        // Converts through dpmm: 300 dpi is 300 / 25.4 ≈ 11.81 dpmm, and times 10 that is ≈ 118.1
        // dpthmm.
        return mValue / mUnit.mPerDpmm * unit.mPerDpmm;
    }

    @Override
    public String toString() {
        // Prints for example "300.0dpi", which parseDensity reads back.
        return mValue + mUnit.mExt;
    }
}

/*
 * An immutable numerator/divisor pair, parsed from EXIF text by optParse and printed back as "n/d"
 * by toString.
 */
package com.brilaro.wdg;

import javax.annotation.Nullable;

/**
 * A fraction as EXIF stores apertures, exposure times and focal lengths.
 */
public final class RationalNumber {
    private final long mNumerator;
    private final long mDivisor;

    public RationalNumber(long numerator, long divisor) {
        mNumerator = numerator;
        mDivisor = divisor;
    }

    public long getNumerator() {
        return mNumerator;
    }

    public long getDivisor() {
        return mDivisor;
    }

    public double doubleValue() {
        return (double) mNumerator / mDivisor;
    }

    /**
     * Parses "n/d" or a decimal number ("2.8"), or returns the fallback.
     */
    @Nullable
    public static RationalNumber optParse(@Nullable String str, @Nullable RationalNumber fallback) {
        if (str == null) {
            return fallback;
        }
        str = str.trim();
        try {
            // For "n/d" the divisor is parsed and checked first, so "1/0" returns the fallback
            // before the numerator is read.
            int slash = str.indexOf('/');
            if (slash >= 0) {
                long d = Long.parseLong(str.substring(slash + 1).trim());
                if (d == 0) {
                    return fallback;
                }
                return new RationalNumber(Long.parseLong(str.substring(0, slash).trim()), d);
            }
            if (str.isEmpty()) {
                return fallback;
            }
            // A decimal becomes a power-of-ten fraction: "2.8" has scale 1, so divisor 10 and
            // numerator 28, and "5" gives 5/1. A negative scale such as "1E+3" counts as 0, giving
            // 1000/1, and anything beyond nine decimals is dropped by longValue.
            java.math.BigDecimal dec = new java.math.BigDecimal(str);
            int scale = Math.max(0, dec.scale());
            long div = (long) Math.pow(10, Math.min(scale, 9));
            return new RationalNumber(dec.movePointRight((int) Math.log10(div)).longValue(), div);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof RationalNumber)) {
            return false;
        }
        RationalNumber r = (RationalNumber) o;
        // Cross-multiplication makes 28/10 equal to 14/5; hashCode uses the double value, so equal
        // fractions hash alike.
        return mNumerator * r.mDivisor == r.mNumerator * mDivisor;
    }

    @Override
    public int hashCode() {
        return Double.hashCode(doubleValue());
    }

    @Override
    public String toString() {
        return mNumerator + "/" + mDivisor;
    }
}

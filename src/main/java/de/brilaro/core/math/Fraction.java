/*
 * An immutable rational number, normalized on creation so that equal values have equal fields. It
 * also builds fractions from doubles by continued-fraction expansion, capped at a denominator of
 * 100. It extends Number, so it converts to primitive types, and it orders by exact
 * cross-multiplication.
 */
package de.brilaro.core.math;

/**
 * A fraction of two integers, kept in lowest terms with a positive denominator.
 */
public final class Fraction extends Number implements Comparable<Fraction> {

    private static final long serialVersionUID = 1L;
    /**
     * Bounds the denominator of approximated fractions.
     */
    private static final int MAX_DENOMINATOR = 100;

    private final int mNumerator;
    private final int mDenominator;

    public Fraction(int numerator, int denominator) {
        if (denominator == 0) {
            throw new ArithmeticException("denominator is zero");
        }
        // The sign moves to the numerator. For example, 3/-6 becomes -3/6, and then 3 is divided
        // out to give -1/2.
        if (denominator < 0) {
            numerator = -numerator;
            denominator = -denominator;
        }
        // Zero gives gcd(0, d) = d, so 0/5 is stored as 0/1.
        int g = gcd(Math.abs(numerator), denominator);
        mNumerator = numerator / g;
        mDenominator = denominator / g;
    }

    private static int gcd(int a, int b) {
        while (b != 0) {
            int t = a % b;
            a = b;
            b = t;
        }
        // The fallback of 1 guards against dividing by zero when both inputs are 0.
        return a == 0 ? 1 : a;
    }

    /**
     * The closest fraction with a denominator of at most 100 (continued fraction expansion), e.g. 1.5 gives 3/2.
     */
    public static Fraction approximateFraction(double value) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            throw new ArithmeticException("cannot approximate " + value);
        }
        // These are the convergent seeds: p/q starts at 0/1 and then 1/0.
        long p0 = 0, q0 = 1, p1 = 1, q1 = 0;
        double x = value;
        // The loop runs at most 64 continued-fraction terms.
        for (int i = 0; i < 64; i++) {
            long a = (long) Math.floor(x);
            long p2 = a * p1 + p0;
            long q2 = a * q1 + q0;
            // The loop stops before a convergent's denominator passes 100, keeping the last one
            // within the limit.
            if (q2 > MAX_DENOMINATOR) {
                break;
            }
            p0 = p1;
            q0 = q1;
            p1 = p2;
            q1 = q2;
            double frac = x - a;
            // The loop stops when the remainder is nearly 0 or the convergent is within 1e-9 of
            // the value. For example, 1.5 gives 1/1, then 3/2 with a remainder of 0.
            if (frac < 1e-9 || Math.abs((double) p1 / q1 - value) < 1e-9) {
                break;
            }
            x = 1.0 / frac;
        }
        return new Fraction((int) p1, (int) q1);
    }

    public int getNumerator() {
        return mNumerator;
    }

    public int getDenominator() {
        return mDenominator;
    }

    @Override
    public int intValue() {
        // Integer division truncates toward zero. For example, -3/2 gives -1.
        return mNumerator / mDenominator;
    }

    @Override
    public long longValue() {
        return intValue();
    }

    @Override
    public float floatValue() {
        return (float) mNumerator / mDenominator;
    }

    @Override
    public double doubleValue() {
        return (double) mNumerator / mDenominator;
    }

    @Override
    public int compareTo(Fraction o) {
        // The cross products are taken in long so they cannot overflow int. The positive
        // denominators keep the sign of the comparison correct.
        return Long.compare((long) mNumerator * o.mDenominator, (long) o.mNumerator * mDenominator);
    }

    @Override
    public boolean equals(Object o) {
        // Field-wise equality is enough because values are kept in lowest terms. new Fraction(2,
        // 4) equals new Fraction(1, 2).
        return o instanceof Fraction && ((Fraction) o).mNumerator == mNumerator && ((Fraction) o).mDenominator == mDenominator;
    }

    @Override
    public int hashCode() {
        return mNumerator * 31 + mDenominator;
    }

    @Override
    public String toString() {
        return mNumerator + "/" + mDenominator;
    }
}

/*
 * Inclusive numeric interval that compares any Number through doubleValue, so different number
 * types can be mixed.
 */
package de.brilaro.property.range;

import de.brilaro.property.Range;

/**
 * Numbers from a lower to an upper bound (both included).
 */
public class RangeNumber<T extends Number> implements Range {

    private final T mFrom;
    private final T mTo;

    public RangeNumber(T from, T to) {
        mFrom = from;
        mTo = to;
    }

    public T getFrom() {
        return mFrom;
    }

    public T getTo() {
        return mTo;
    }

    @Override
    public boolean contains(Object value) {
        // Null counts as a member; any other value that is not a Number falls outside.
        if (!(value instanceof Number)) {
            return value == null;
        }
        // For [1, 5], 5 and 5.0 pass while 5.5 and 0 fail; long values beyond double precision are
        // rounded before the comparison.
        double v = ((Number) value).doubleValue();
        return v >= mFrom.doubleValue() && v <= mTo.doubleValue();
    }

    @Override
    public String toString() {
        return "[" + mFrom + ", " + mTo + "]";
    }
}

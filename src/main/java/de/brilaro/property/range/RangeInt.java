/*
 * Fixes RangeNumber to Integer by boxing the two int bounds.
 */
package de.brilaro.property.range;

/**
 * Integers from a lower to an upper bound (both included).
 */
public class RangeInt extends RangeNumber<Integer> {

    public RangeInt(int from, int to) {
        super(from, to);
    }
}

/*
 * Subunits of a currency, each with how many of it make one main unit; CENT divides by 100.
 */
package de.brilaro.core.i18n;

/**
 * The unit an amount of money is counted in.
 */
public enum CurrencySubunit {
    /** a hundredth of the main unit */
    CENT(100);

    private final int mDivisor;

    CurrencySubunit(int divisor) {
        mDivisor = divisor;
    }

    /**
     * How many subunits make one main unit.
     */
    public int getDivisor() {
        return mDivisor;
    }
}

/*
 * Package-level arithmetic on Money values. The result keeps the operands' currency and subunit,
 * and overflow throws ArithmeticException instead of wrapping.
 */
package de.brilaro.core.i18n;

/**
 * Arithmetic on {@link Money}; both operands must have the same currency and subunit.
 */
final class MoneyCalculator {

    private MoneyCalculator() {
    }

    private static void checkCompatible(Money a, Money b) {
        // Mixing currencies or subunits is rejected. mul takes no second Money, so it skips this
        // check.
        if (a.currency != b.currency || a.subunit != b.subunit) {
            throw new IllegalArgumentException("cannot combine " + a + " and " + b);
        }
    }

    static Money add(Money a, Money b) {
        checkCompatible(a, b);
        return Money.moneyOf(a.currency, a.subunit, Math.addExact(a.value, b.value));
    }

    static Money subtract(Money a, Money b) {
        checkCompatible(a, b);
        return Money.moneyOf(a.currency, a.subunit, Math.subtractExact(a.value, b.value));
    }

    static Money mul(Money a, int factor) {
        return Money.moneyOf(a.currency, a.subunit, Math.multiplyExact(a.value, (long) factor));
    }
}

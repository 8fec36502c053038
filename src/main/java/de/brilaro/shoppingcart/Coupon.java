/*
 * Immutable coupon code with its net/gross value. toString prints the code followed by the value
 * in parentheses, for example "CODE (net …, gross …)".
 */
package de.brilaro.shoppingcart;

import java.io.Serializable;

/**
 * A coupon applied to a shipping group, with its value.
 */
public final class Coupon implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String mCode;
    private final CostNetGross mValue;

    public Coupon(String code, CostNetGross value) {
        mCode = code;
        mValue = value;
    }

    public String getCode() {
        return mCode;
    }

    public CostNetGross getValue() {
        return mValue;
    }

    @Override
    public String toString() {
        return mCode + " (" + mValue + ")";
    }
}

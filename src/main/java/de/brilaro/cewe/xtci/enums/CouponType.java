/*
 * Coupon kinds keyed by lower-case string ids; there is no lookup from id back to the constant.
 */
package de.brilaro.cewe.xtci.enums;

/**
 * Kinds of coupon value.
 */
public enum CouponType {
    PERCENTAGE("percentage"),
    PERCENT("percent"),
    QUANTITY("quantity"),
    VALUE("value");

    private final String id;

    CouponType(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}

/*
 * Kinds of aggregated cost, used as the keys of a shipping group's cost map.
 */
package de.brilaro.shoppingcart;

/**
 * The kinds of aggregated costs of a cart or shipping group.
 */
public enum CostType {
    PRODUCT_SUM,
    SHIPPING,
    SHIPMENT_FEE,
    PAYMENT,
    PAYMENT_FEE,
    SALES_TAX,
    PROVINCIAL_SALES_TAX,
    REFUND_COUPON,
    TOTAL
}

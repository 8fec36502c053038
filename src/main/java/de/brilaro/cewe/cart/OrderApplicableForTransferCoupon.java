/*
 * Serializable value object wrapping one order calculation hash, compared and hashed by that hash
 * alone so that equality still holds after it is read back from the cart properties.
 */
package de.brilaro.cewe.cart;

import java.io.Serializable;

/**
 * Marks an order calculation to which a transfer coupon can be applied (carried by the coupon
 * recommendation of the checkout): the hash of the order calculation.
 */
public class OrderApplicableForTransferCoupon implements Serializable {
    /**
     * Fixed, so the serialized form does not depend on a computed version id.
     */
    private static final long serialVersionUID = 1L;

    private final String orderCalculationHash;

    public OrderApplicableForTransferCoupon(String orderCalculationHash) {
        this.orderCalculationHash = orderCalculationHash;
    }

    public String getOrderCalculationHash() {
        return orderCalculationHash;
    }

    @Override
    public boolean equals(Object o) {
        // Two instances whose hashes are both null are equal.
        return o instanceof OrderApplicableForTransferCoupon
                && java.util.Objects.equals(orderCalculationHash, ((OrderApplicableForTransferCoupon) o).orderCalculationHash);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hashCode(orderCalculationHash);
    }
}

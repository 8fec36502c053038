package de.brilaro.cewe.cart;

/**
 * Marks an order calculation to which a transfer coupon can be applied (carried by the coupon
 * recommendation of the checkout).
 */
public class OrderApplicableForTransferCoupon {
}

/*
 * Immutable pairing of an order part with its net/gross cost and two display flags. Content id and
 * quantity are read through from the part, so they always match it.
 */
package de.brilaro.shoppingcart;

import java.io.Serializable;

/**
 * The price of an order part.
 */
public final class OrderPartCalculation implements Serializable {

    private static final long serialVersionUID = 1L;

    private final OrderPart mPart;
    private final CostNetGross mCost;
    /**
     * Both flags are fixed at construction and are never derived from the part or the cost.
     */
    private final boolean mHasSubParts;
    private final boolean mAllowedToBeMultiplied;

    public OrderPartCalculation(OrderPart part, CostNetGross cost) {
        // The short form means the part has no sub parts and is shown with its quantity.
        this(part, cost, false, true);
    }

    /**
     * @param hasSubParts           the part is priced with sub parts following it
     * @param allowedToBeMultiplied the part is shown with its quantity
     */
    public OrderPartCalculation(OrderPart part, CostNetGross cost, boolean hasSubParts, boolean allowedToBeMultiplied) {
        mPart = part;
        mCost = cost;
        mHasSubParts = hasSubParts;
        mAllowedToBeMultiplied = allowedToBeMultiplied;
    }

    public OrderPart getPart() {
        return mPart;
    }

    public String getContentId() {
        return mPart.getContentId();
    }

    public int getQuantity() {
        return mPart.getQuantity();
    }

    public CostNetGross getCost() {
        return mCost;
    }

    public boolean hasSubParts() {
        return mHasSubParts;
    }

    public boolean isAllowedToBeMultiplied() {
        return mAllowedToBeMultiplied;
    }

    @Override
    public String toString() {
        return mPart + ": " + mCost;
    }
}

/*
 * Immutable position produced from an order, holding an id, a content id and a quantity. It
 * overrides neither equals nor hashCode, so two parts compare equal only when they are the same
 * object.
 */
package de.brilaro.shoppingcart;

import java.io.Serializable;

/**
 * A position produced for an order: a quantity of an article (content id).
 */
public final class OrderPart implements CartEntity, Serializable {

    private static final long serialVersionUID = 1L;

    private final long mId;
    private final String mContentId;
    private final int mQuantity;

    public OrderPart(long id, String contentId, int quantity) {
        mId = id;
        mContentId = contentId;
        mQuantity = quantity;
    }

    @Override
    public long getId() {
        return mId;
    }

    @Override
    public String getContentId() {
        return mContentId;
    }

    public int getQuantity() {
        return mQuantity;
    }

    @Override
    public String toString() {
        return "OrderPart[" + mId + ": " + mQuantity + " x " + mContentId + "]";
    }
}

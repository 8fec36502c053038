/*
 * Holds an order and the parts it was split into. The list is wrapped read-only but not copied, so
 * later changes to the caller's list still show through getParts.
 */
package de.brilaro.shoppingcart;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

/**
 * An order with the parts it was split into.
 */
public final class OrderWithParts implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Order mOrder;
    private final List<OrderPart> mParts;

    public OrderWithParts(Order order, List<OrderPart> parts) {
        mOrder = order;
        mParts = Collections.unmodifiableList(parts);
    }

    public Order getOrder() {
        return mOrder;
    }

    public List<OrderPart> getParts() {
        return mParts;
    }
}

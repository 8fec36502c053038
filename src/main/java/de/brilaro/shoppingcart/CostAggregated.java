/*
 * Pairs a net/gross cost with the CostType it belongs to and exposes the cost's net and gross
 * through the Cost interface. Two instances are equal only when they have the same type and equal
 * costs. hashCode combines both, so instances work as map or set keys.
 */
package de.brilaro.shoppingcart;

import java.io.Serializable;

import de.brilaro.core.i18n.Money;

/**
 * A cost of a {@link CostType}.
 */
public final class CostAggregated implements Cost, Serializable {

    private static final long serialVersionUID = 1L;

    private final CostNetGross mCost;
    private final CostType mType;

    public CostAggregated(CostNetGross cost, CostType type) {
        mCost = cost;
        mType = type;
    }

    public CostType getType() {
        return mType;
    }

    @Override
    public Money getNet() {
        return mCost.getNet();
    }

    @Override
    public Money getGross() {
        return mCost.getGross();
    }

    @Override
    public boolean equals(Object o) {
        // The type is compared by identity, which suffices for enum constants.
        return o instanceof CostAggregated && ((CostAggregated) o).mType == mType && ((CostAggregated) o).mCost.equals(mCost);
    }

    @Override
    public int hashCode() {
        return mCost.hashCode() * 31 + mType.hashCode();
    }

    @Override
    public String toString() {
        return mType + ": " + mCost;
    }
}

/*
 * Indexes the given aggregated costs by type and answers for every CostType. A type that was not
 * supplied gives a zero cost in the group's currency. Equality and hash depend only on the stored
 * costs, not on the currency.
 */
package de.brilaro.shoppingcart;

import java.io.Serializable;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import de.brilaro.core.i18n.CurrencyCode;

/**
 * The costs of one shipping group; missing types cost nothing.
 */
public final class ShippingGroupCosts implements CartCosts, Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<CostType, CostAggregated> mCosts = new EnumMap<>(CostType.class);
    private final CurrencyCode mCurrency;

    public ShippingGroupCosts(List<CostAggregated> costs, CurrencyCode currency) {
        // If two costs have the same type, the later one replaces the earlier.
        for (CostAggregated c : costs) {
            mCosts.put(c.getType(), c);
        }
        mCurrency = currency;
    }

    @Override
    public CostAggregated getCost(CostType costType) {
        CostAggregated c = mCosts.get(costType);
        return c != null ? c : new CostAggregated(CostNetGross.none(mCurrency), costType);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ShippingGroupCosts && ((ShippingGroupCosts) o).mCosts.equals(mCosts);
    }

    @Override
    public int hashCode() {
        return mCosts.hashCode();
    }

    @Override
    public String toString() {
        // EnumMap lists its values in the declaration order of CostType.
        return mCosts.values().toString();
    }
}

package de.brilaro.shoppingcart;

/**
 * Gives aggregated costs by type.
 */
public interface CartCosts {
    /**
     * Returns the computed cost. Does never return null
     * @param costType
     * @return
     */
    public CostAggregated getCost(CostType costType);
}

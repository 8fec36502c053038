/*
 * Common view of a priced item: its id, its name, and its two Prices tier sets for lookup.
 */
package de.brilaro.cewe.xtci.model;

/**
 * Something priced by the price list: base prices and discount prices.
 */
public interface PricesContainer {
    int getId();

    String getName();

    Prices getBasePrices();

    Prices getDiscountPrices();
}

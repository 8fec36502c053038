/*
 * Holds the price tiers of a prices element and picks one by input source and delivery type. The
 * search can also be narrowed by discount type and by quantity. Every lookup scans the list in
 * order. The int overloads delegate to the four-argument search and pass Integer.MAX_VALUE to mean
 * "take the first match". A null list makes every lookup return null.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.*;
import java.util.ArrayList;
import java.util.List;

@Root(name = "prices")
public class Prices implements java.io.Serializable {

    @ElementList(entry = "price", order = 1)
    protected List<Price> prices;

    /**
     * Both keys must match exactly. Every lookup goes through this test.
     */
    private boolean matches(Price p, int inputSource, int deliveryType) {
        return p.getInputSource() == inputSource && p.getDeliveryType() == deliveryType;
    }

    /**
     * The first price for the input source and delivery type, or null.
     */
    public Price getPrice(int inputSource, int deliveryType) {
        // Integer.MAX_VALUE makes the search return at the first match, whatever that tier's
        // quantity is.
        return getPrice(inputSource, deliveryType, Integer.MAX_VALUE, null);
    }

    /**
     * The price tier that applies to the quantity (the one with the largest quantity not above
     * it), or null.
     */
    public Price getPrice(int inputSource, int deliveryType, int quantity) {
        return getPrice(inputSource, deliveryType, quantity, null);
    }

    /**
     * The first price of the discount type, or null.
     */
    public Price getPrice(int inputSource, int deliveryType, String type) {
        if (prices != null) {
            for (Price p : prices) {
                // The type argument must not be null, since equals is called on it. An entry whose
                // type is null never matches.
                if (matches(p, inputSource, deliveryType) && type.equals(p.getType())) {
                    return p;
                }
            }
        }
        return null;
    }

    /**
     * The tier of the discount type (any type if null) that applies to the quantity, or null.
     */
    public Price getPrice(int inputSource, int deliveryType, int quantity, String type) {
        Price best = null;
        if (prices != null) {
            for (Price p : prices) {
                if (!matches(p, inputSource, deliveryType) || (type != null && !type.equals(p.getType()))) {
                    continue;
                }
                // A caller who passes Integer.MAX_VALUE as the quantity also lands here and gets
                // the first match, not the largest tier.
                if (quantity == Integer.MAX_VALUE) {
                    return p;
                }
                // Keeps the tier with the largest quantity that is not above the request. Example:
                // with tiers at 1, 10 and 50, a quantity of 20 gives the tier at 10, and a
                // quantity of 0 gives null. When two tiers have equal quantities, the strict
                // comparison keeps the earlier one.
                if (p.getQuantity() <= quantity && (best == null || p.getQuantity() > best.getQuantity())) {
                    best = p;
                }
            }
        }
        return best;
    }

    public List<Price> getPrices() {
        return prices;
    }

    public void setPrices(List<Price> prices) {
        this.prices = prices;
    }

}

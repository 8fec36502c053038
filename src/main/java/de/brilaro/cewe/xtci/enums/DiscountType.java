/*
 * Discount types keyed by one-letter string ids and looked up by exact match.
 */
package de.brilaro.cewe.xtci.enums;

/**
 * Discount (price) types of the price list, by their one-letter ids.
 */
public enum DiscountType {
    NONE(""),
    QUANTITY("M"),
    QUANTITY_FOR_TRANSFER("T"),
    THRESHOLD_FOR_TRANSFER("S"),
    INHERITED_FOR_ADDONS("I"),
    PHOTO_BASE_PRICE("B"),
    PHOTO_ADDITIONAL_PRICE("A"),
    PHOTOPACKS("W");

    private final String id;

    DiscountType(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /**
     * The constant with the given id, or null.
     */
    public static DiscountType fromId(String id) {
        // The match is case-sensitive, so "m" does not find QUANTITY; an unknown id or null
        // returns null, not one of the constants.
        for (DiscountType v : values()) {
            if (v.id.equals(id)) {
                return v;
            }
        }
        return null;
    }
}

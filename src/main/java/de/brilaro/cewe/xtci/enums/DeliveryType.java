/*
 * Delivery kinds with integer ids 1 to 3 and a lookup from id.
 */
package de.brilaro.cewe.xtci.enums;

/**
 * How an order reaches the customer: by mail, picked up at a store, or printed on site.
 */
public enum DeliveryType {
    MAIL_ORDER(1),
    POINT_OF_SALES(2),
    ON_SITE(3);

    private final int id;

    DeliveryType(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /**
     * The constant with the given id, or null.
     */
    public static DeliveryType fromId(int id) {
        for (DeliveryType v : values()) {
            if (v.id == id) {
                return v;
            }
        }
        return null;
    }

    /**
     * Gives the same result as fromId, including null for an unknown id such as 0; callers can use
     * either name.
     */
    public static DeliveryType getById(int id) {
        return fromId(id);
    }
}

package de.brilaro.cewe.xtci.enums;

/**
 * Credit card brands, by the ids of the order server.
 */
public enum CreditCard {
    VISA(1),
    MASTERCARD(2),
    AMERICAN_EXPRESS(3),
    DINERS_CLUB(4);

    private final int id;

    CreditCard(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /**
     * The brand name the payment provider expects.
     */
    public String getBrandId() {
        return name();
    }

    /**
     * The constant with the given id, or null.
     */
    public static CreditCard fromId(int id) {
        for (CreditCard v : values()) {
            if (v.id == id) {
                return v;
            }
        }
        return null;
    }
}

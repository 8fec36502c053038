/*
 * Card brands, each with an integer id for the order server and its constant name as the brand
 * string.
 */
package de.brilaro.cewe.xtci.enums;

/**
 * Credit card brands, by the ids of the order server. NOTE: the ids are assigned here
 * (the real server's numbering was not in the tree).
 */
public enum CreditCard {
    VISA(1),
    MASTER_CARD(2),
    AMERICAN_EXPRESS(3),
    DINERS_CLUB(4),
    MAESTRO(5),
    CARTE_BLUE(6),
    CARTE_BLUE_NATIONALE(7),
    DANKORT(8);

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
        // Returns the Java constant name, for example MASTER_CARD, so renaming a constant changes
        // the string that is sent.
        return name();
    }

    /**
     * The constant with the given id, or null.
     */
    public static CreditCard fromId(int id) {
        // Scans all eight constants in turn; any id outside 1 to 8 gives null.
        for (CreditCard v : values()) {
            if (v.id == id) {
                return v;
            }
        }
        return null;
    }
}

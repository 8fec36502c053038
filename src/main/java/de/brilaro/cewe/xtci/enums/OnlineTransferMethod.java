/*
 * Online transfer methods, each with an integer id 1 to 4 for the order server and its constant
 * name as the brand string.
 */
package de.brilaro.cewe.xtci.enums;

/**
 * Online bank transfer methods, by the ids of the order server.
 */
public enum OnlineTransferMethod {
    SOFORT(1),
    GIROPAY(2),
    IDEAL(3),
    EPS(4);

    private final int id;

    OnlineTransferMethod(int id) {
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
    public static OnlineTransferMethod fromId(int id) {
        // An id outside 1 to 4 returns null. getBrandId gives the constant name, for example
        // GIROPAY, so renaming a constant changes what is sent.
        for (OnlineTransferMethod v : values()) {
            if (v.id == id) {
                return v;
            }
        }
        return null;
    }
}

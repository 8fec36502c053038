/*
 * Shipping models with integer ids 1 and 2; XTCIImpl sends these ids as transfer_model values.
 */
package de.brilaro.cewe.xtci.enums;

/**
 * The transfer (shipping) models prices are asked for.
 */
public enum TransferModel {
    STANDARD(1),
    EXPRESS(2);

    private final int id;

    TransferModel(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /**
     * The constant with the given id, or null.
     */
    public static TransferModel fromId(int id) {
        // Any other id, for example 3, returns null.
        for (TransferModel v : values()) {
            if (v.id == id) {
                return v;
            }
        }
        return null;
    }
}

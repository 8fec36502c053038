/*
 * Two filter values sent as lower-case string ids, such as visible; there is no lookup from id.
 */
package de.brilaro.cewe.xtci.enums;

/**
 * Which key accounts a key account query returns.
 */
public enum KeyaccountsVisibility {
    ALL("all"),
    VISIBLE("visible");

    private final String id;

    KeyaccountsVisibility(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}

/*
 * Two end modes sent as lower-case string ids; there is no lookup from id.
 */
package de.brilaro.cewe.xtci.enums;

/**
 * How a session ended.
 */
public enum SessionEndMode {
    NORMAL("normal"),
    ABORTED_BY_USER("aborted_by_user");

    private final String id;

    SessionEndMode(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}

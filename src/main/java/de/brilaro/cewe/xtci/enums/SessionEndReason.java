/*
 * A single end reason, sent by its string id.
 */
package de.brilaro.cewe.xtci.enums;

/**
 * Why a session ended.
 */
public enum SessionEndReason {
    OTHERS("others");

    private final String id;

    SessionEndReason(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}

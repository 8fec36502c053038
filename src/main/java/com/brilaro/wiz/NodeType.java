/*
 * Enumerates the pack node types with their one-byte ids and whether they carry invariant data.
 * The ids equal the ordinals, which fromId relies on.
 */
package com.brilaro.wiz;

import java.io.IOException;

/**
 * The kinds of nodes a pack file holds. The id is the first byte of every serialized node.
 */
public enum NodeType {
    Block(0, false),
    HashList(1, false),
    Blob(2, true),
    Tree(3, false),
    Commit(4, false),
    Index(5, true),
    Forks(6, false),
    WizMeta(7, false),
    Attributes(8, false);

    /**
     * Cached once, since values() makes a new array on every call.
     */
    private static final NodeType[] VALUES = values();
    private final byte id;
    private final boolean invariantData;

    NodeType(int id, boolean invariantData) {
        // Every id declared here fits in a byte (0 to 8).
        this.id = (byte) id;
        this.invariantData = invariantData;
    }

    public byte getId() {
        return id;
    }

    /**
     * True if a serialized node of this type carries an invariant part (length prefixed, not hashed)
     * after its payload.
     */
    public boolean hasInvariantData() {
        return invariantData;
    }

    public static NodeType fromId(int id) throws IOException {
        // fromId(9) or fromId(-1) throws; any id in range is looked up by position, so a new type
        // must be declared in order with the next id.
        if (id < 0 || id >= VALUES.length) {
            throw new IOException("unknown node type: " + id);
        }
        return VALUES[id];
    }
}

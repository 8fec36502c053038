/*
 * Shared base for node stats: subclasses set type and hash when they read a header, and the
 * getters return them.
 */
package com.brilaro.wiz.node;

import com.brilaro.wiz.Hash;
import com.brilaro.wiz.NodeType;

/**
 * The header information of a node, read without its full content. Instances may be reused.
 */
public abstract class StatNode {
    protected NodeType type;
    protected Hash hash;

    public NodeType getType() {
        return type;
    }

    public Hash getHash() {
        return hash;
    }
}

package com.brilaro.wiz;

import com.brilaro.wiz.node.RawNode;
import com.brilaro.wiz.node.StatNode;

import java.io.IOException;

import javax.annotation.Nullable;

/**
 * Lookup of stored nodes by hash; each read method returns null when the node is absent.
 */
public interface NodeReader {
    /**
     * Returns the NodeType or null if there is no such Node.
     */
    @Nullable
    NodeType getType(Hash hash) throws IOException;


    @Nullable
    Node readNode(Hash hash) throws IOException;

    /**
     * The reuse argument may be null; an implementation may fill it in and return it instead of
     * allocating a new object.
     */
    @Nullable
    StatNode readStat(Hash hash, @Nullable StatNode reuse) throws IOException;

    /**
     * Read a raw node.
     */
    @Nullable
    RawNode readRaw(Hash hash, @Nullable RawNode reuse) throws IOException;

}

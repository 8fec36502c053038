/*
 * Pairs a node with a byte buffer that already holds its serialized form, so it can be copied to
 * any output without serializing again.
 */
package com.brilaro.wiz.node;

import com.brilaro.wiz.Node;

import java.io.DataOutput;
import java.io.IOException;

/**
 * A node together with its complete serialized form, so the hash is known before the node is
 * written anywhere.
 */
public final class BufferedNode<N extends Node> {
    private final N node;
    private final byte[] data;
    private final int len;

    public BufferedNode(N node, byte[] data, int len) {
        this.node = node;
        this.data = data;
        this.len = len;
    }

    public N getNode() {
        return node;
    }

    /**
     * Writes the serialized node, exactly as {@link FactoryNodes#parse(java.io.DataInput)} reads it.
     */
    public void writeTo(DataOutput out) throws IOException {
        // Only the first len bytes are written, so the buffer may be larger than the valid data;
        // len must not exceed data.length.
        out.write(data, 0, len);
    }
}

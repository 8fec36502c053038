/*
 * Keeps attribute bytes uninterpreted: a read takes exactly the payload length that the node layer
 * passes in, and a write echoes those bytes back unchanged.
 */
package com.brilaro.wiz.node;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * The attributes of a tree entry, kept as an opaque payload.
 */
public class NodeAttributes extends AbsNode {
    /**
     * Starts empty, so a node that was never read writes a zero-length payload.
     */
    private byte[] data = new byte[0];

    @Override
    protected void onWrite(DataOutput output) throws IOException {
        output.write(data);
    }

    @Override
    protected void onRead(DataInput input, int len) throws IOException {
        data = new byte[len];
        input.readFully(data);
    }
}

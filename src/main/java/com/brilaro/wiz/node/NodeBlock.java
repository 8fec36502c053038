/*
 * Holds the raw bytes of one block and exposes them to blob readers as a random-access buffer. The
 * data comes from initBlock before a write, or from onRead, which reads exactly the payload length
 * that the node layer supplies.
 */
package com.brilaro.wiz.node;

import com.brilaro.wiz.BlobReader;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A block is a chunk of a blob stream of at most the maximum block size. Its payload is the plain
 * data, which is compressed as a whole by the node layer.
 */
public class NodeBlock extends AbsNode implements BlobReader.DataBuffer {
    /**
     * Null until initBlock or onRead runs; onWrite, bufferSize and bufferRead all need it set.
     */
    private byte[] data;

    void initBlock(byte[] data) {
        this.data = data;
    }

    @Override
    protected void onWrite(DataOutput output) throws IOException {
        output.write(data, 0, data.length);
    }

    @Override
    protected void onRead(DataInput input, int len) throws IOException {
        data = new byte[len];
        input.readFully(data);
    }

    @Override
    public int bufferSize() {
        return data.length;
    }

    @Override
    public int bufferRead(int bufferOffset, byte[] dst, int byteOffset, int byteCount) {
        // Clamps the copy to the bytes left after bufferOffset and never goes below zero. With 10
        // bytes, offset 8 and count 5, it copies 2 bytes; with offset 10 it copies 0.
        int len = Math.max(0, Math.min(byteCount, data.length - bufferOffset));
        System.arraycopy(data, bufferOffset, dst, byteOffset, len);
        return len;
    }
}

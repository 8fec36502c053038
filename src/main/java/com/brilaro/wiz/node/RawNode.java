/*
 * Copies one serialized node byte for byte into a growable buffer, while reading only as much of
 * its header as it needs to know how many bytes follow. read records the type id, the hash, the
 * compressed size, the compression id, the extra int of compressed nodes, the payload and, for
 * types with invariant data, its length and bytes. write then emits those bytes unchanged. getType
 * and getHash answer from the last read, and each read resets len, so the buffer is reused and
 * only grows.
 */
package com.brilaro.wiz.node;

import com.brilaro.wiz.Compression;
import com.brilaro.wiz.NodeType;
import com.brilaro.wiz.Options;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

/**
 * A node in its serialized form, copied without parsing its payload, e.g. to move it from one
 * pack file into another. An instance can be reused for many reads.
 */
public final class RawNode {
    /**
     * Holds the exact bytes of the last node read; it starts at 256 bytes, grows in ensure and
     * never shrinks.
     */
    private byte[] buffer = new byte[256];
    private int len;
    private NodeType type;
    /**
     * Length of the hash that follows the type byte; getHash uses it to slice bytes 1 up to 1 +
     * hashLen.
     */
    private int hashLen;

    /**
     * Reads one complete node (header, payload and invariant part) as laid out by the node layer.
     */
    void read(Options options, DataInput in) throws IOException {
        hashLen = options.getHashAlgorithm().getSize();
        len = 0;
        byte typeId = in.readByte();
        type = NodeType.fromId(typeId);
        // Reserves room for the fixed header: the type byte, the hash, the size int, the
        // compression byte and a possible extra int, e.g. 42 bytes for a 32-byte hash.
        ensure(1 + hashLen + 4 + 1 + 4);
        buffer[len++] = typeId;
        in.readFully(buffer, len, hashLen);
        len += hashLen;
        int sizeCompressed = readInt(in);
        // A negative size is rejected before it is used as a length for ensure and readFully.
        if (sizeCompressed < 0) {
            throw new IOException("invalid node size: " + sizeCompressed);
        }
        byte compression = in.readByte();
        buffer[len++] = compression;
        // Compressed nodes carry one more int after the compression byte; it is copied into the
        // buffer, but its value is not used.
        if (Compression.fromId(compression) != Compression.None) {
            readInt(in);
        }
        ensure(sizeCompressed);
        in.readFully(buffer, len, sizeCompressed);
        len += sizeCompressed;
        if (type.hasInvariantData()) {
            ensure(4);
            int invLen = readInt(in);
            if (invLen < 0) {
                throw new IOException("invalid invariant size: " + invLen);
            }
            ensure(invLen);
            in.readFully(buffer, len, invLen);
            len += invLen;
        }
    }

    /**
     * Reads a big-endian int and also appends its four bytes in the same order, so the buffer
     * keeps the header exactly as read.
     */
    private int readInt(DataInput in) throws IOException {
        int v = in.readInt();
        ensure(4);
        buffer[len++] = (byte) (v >>> 24);
        buffer[len++] = (byte) (v >>> 16);
        buffer[len++] = (byte) (v >>> 8);
        buffer[len++] = (byte) v;
        return v;
    }

    /**
     * Grows to double the size, or straight to the needed size if that is larger; e.g. a 256-byte
     * buffer at len 10 asked for 600 more becomes 610 bytes.
     */
    private void ensure(int more) {
        if (len + more > buffer.length) {
            buffer = Arrays.copyOf(buffer, Math.max(buffer.length * 2, len + more));
        }
    }

    /**
     * Emits the bytes collected by the last read; options is not used.
     */
    void write(Options options, DataOutput out) throws IOException {
        out.write(buffer, 0, len);
    }

    public NodeType getType() {
        return type;
    }

    /**
     * A copy of the node hash.
     */
    public byte[] getHash() {
        // Byte 0 is the type id, so the hash starts at offset 1.
        return Arrays.copyOfRange(buffer, 1, 1 + hashLen);
    }

}

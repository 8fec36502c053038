/*
 * Holds an ordered array of hashes and serializes it as an int count followed by raw hash bytes.
 * calculateHash computes the hash an entry list would get without building a node, reusing the
 * same writePayload that onWrite uses. On read, the node options fix the hash width, and the count
 * is checked against the payload length.
 */
package com.brilaro.wiz.node;

import com.brilaro.wiz.Hash;
import com.brilaro.wiz.NodeType;
import com.brilaro.wiz.Options;

import io.Streams;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import std.HashCalculator;
import std.Lang;
import std.Panic;

/**
 * An ordered list of hashes, usually the blocks (or further hash lists) of a blob stream.
 * Payload: int count, then count hashes.
 */
public class NodeHashList extends AbsNode implements Iterable<Hash> {
    /**
     * Set by initHashList before writing, or by onRead; every accessor expects it to be non-null.
     */
    private Hash[] hashes;

    void initHashList(Hash[] hashes) {
        this.hashes = hashes;
    }

    /**
     * Calculates the hash a hash list with the given entries gets when written (uncompressed).
     */
    public static Hash calculateHash(Options options, List<Hash> hashes) {
        Streams.ByteArrayOutputStream buf = new Streams.ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buf);
        try {
            // Serializes into memory with the shared writePayload, so the hashed bytes are the
            // exact payload that onWrite would produce.
            writePayload(out, hashes.toArray(new Hash[hashes.size()]));
            out.flush();
        } catch (IOException e) {
            // Any IOException here is turned into an unchecked Panic, so callers need not handle a
            // checked exception.
            throw new Panic(e);
        }
        HashCalculator hc = Lang.getHashCalculator(options.getHashAlgorithm());
        // Feeds the node type, then the payload bytes, then the payload byte count into the hash
        // calculator.
        hc.update(NodeType.HashList);
        hc.update(buf.getBackingArray(), 0, buf.size());
        hc.update(buf.size());
        return new Hash(hc.getHashBytes());
    }

    private static void writePayload(DataOutput output, Hash[] hashes) throws IOException {
        output.writeInt(hashes.length);
        for (Hash h : hashes) {
            Streams.writeBytes(output, h);
        }
    }

    @Override
    protected void onWrite(DataOutput output) throws IOException {
        writePayload(output, hashes);
    }

    @Override
    protected void onRead(DataInput input, int len) throws IOException {
        int count = input.readInt();
        int hashLen = getOptions().getHashAlgorithm().getSize();
        // The payload must be exactly 4 count bytes plus count hashes; with 32-byte hashes and 3
        // entries, len must be 100. The long multiplication keeps a large count from overflowing.
        if (count < 0 || (long) count * hashLen + 4 != len) {
            throw new IOException("invalid hash list: " + count + " entries in " + len + " bytes");
        }
        hashes = new Hash[count];
        for (int i = 0; i < count; i++) {
            byte[] b = new byte[hashLen];
            input.readFully(b);
            hashes[i] = new Hash(b);
        }
    }

    /**
     * Returns the number of entries.
     */
    public int getChildren() {
        return hashes.length;
    }

    public Hash getChild(int idx) {
        return hashes[idx];
    }

    @Override
    public Iterator<Hash> iterator() {
        // The iterator runs over a fixed-size view of the array, so remove is not supported.
        return Arrays.asList(hashes).iterator();
    }
}

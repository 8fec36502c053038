/*
 * Wraps the raw bytes of a content hash so they can be compared, used as map keys, written to a
 * DataOutput and printed in Base16.
 */
package com.brilaro.wiz;

import io.Base16;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

import std.ByteArray;
import std.HashCalculator;
import std.Hashable;
import std.Lang;

public final class Hash implements Hashable, ByteArray, Comparable<Hash> {
    private final byte[] data;

    /**
     * Keeps the given array itself, so later changes to it change this hash; copy makes an
     * independent array instead.
     */
    public Hash(byte[] data) {
        this.data = data;
    }

    public static Hash createEmpty(Options options){
        // The length follows the configured hash algorithm, so hashes from one Options instance
        // have matching sizes.
        byte[] h = new byte[options.getHashAlgorithm().getSize()];
        return new Hash(h);
    }

    public static Hash copy(byte[] data){
        byte[] tmp = new byte[data.length];
        System.arraycopy(data, 0, tmp, 0, data.length);
        return new Hash(tmp);
    }

    @Override
    public void hash(HashCalculator hashCalculator) {
        hashCalculator.update(data);
    }

    @Override
    public long size() {
        return data.length;
    }

    @Override
    public byte get(long idx) throws IndexOutOfBoundsException {
        // The long index is narrowed to an int before the array access.
        return data[(int) idx];
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.write(data, 0, data.length);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Hash hash = (Hash) o;
        // Equality and hashCode both depend only on the byte contents, which lets distinct Hash
        // objects with equal bytes match in lists and maps.
        return Arrays.equals(data, hash.data);
    }

    @Override
    public int compareTo(Hash o) {
        return Lang.memcmp(this, o);
    }

    @Override
    public String toString() {
        return Base16.encode(data);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(data);
    }
}

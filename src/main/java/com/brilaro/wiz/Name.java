/*
 * Holds one path element as raw bytes plus an optional cached text form, which is either supplied,
 * decoded once at construction, or decoded as UTF-8 on every toString call. Equality, hashing and
 * ordering use the bytes alone, so two names with equal bytes but different cached text are equal.
 */
package com.brilaro.wiz;

import io.Base16;

import java.io.DataOutput;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Arrays;

import std.ByteArray;
import std.Lang;

/**
 * Name implements a path element name and is implementation agnostic.
 */

public class Name implements ByteArray, Comparable<Name> {
    /**
     * Shared zero-length name returned by every empty() call.
     */
    private static final Name EMPTY = new Name(new byte[0], "");

    static final Charset sUTF8 = Charset.forName("UTF-8");
    private final byte[] data;
    private final String view;

    public Name(byte[] data, String view) {
        this.data = data;
        this.view = view;
    }

    /**
     * With parseText false nothing is cached, and toString decodes the bytes anew on each call.
     */
    public Name(byte[] data, boolean parseText) {
        this.data = data;
        if (parseText) {
            this.view = toString(data);
        } else {
            this.view = null;
        }
    }


    @Deprecated
    public Name(String s) {
        this(s.getBytes(sUTF8), false);
    }

    public static Name create(String n) {
        return new Name(n);
    }

    public static Name empty() {
        return EMPTY;
    }

    /**
     * Decodes as UTF-8, falling back to the hex form from Base16 if decoding throws.
     */
    private String toString(byte[] b) {
        String s;
        try {
            s = new String(b, sUTF8);
        } catch (Exception ex) {
            s = Base16.encode(b);
        }
        return s;
    }

    @Override
    public String toString() {
        if (view == null) {
            return toString(data);
        } else {
            return view;
        }
    }

    @Override
    public long size() {
        return data.length;
    }

    @Override
    public byte get(long i) throws IndexOutOfBoundsException {
        return data[(int) i];
    }

    @Override
    public void write(DataOutput dos) throws IOException {
        dos.write(data, 0, data.length);
    }


    /**
     * The cached view is ignored here, matching hashCode.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Name name = (Name) o;
        return Arrays.equals(data, name.data);
    }

    @Override
    public int compareTo(Name o) {
        return Lang.memcmp(data, o.data);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(data);
    }
}

/*
 * Stores a path as an array of Name elements and derives new paths by copying that array; no
 * method here changes the array once it is built. Paths come in from files, datasource paths, NIO
 * paths or a stream, and go out as NIO paths, datasource paths, strings or a length-prefixed
 * binary form that read parses back. Ordering compares element by element and then by count, while
 * equality and hashing use the elements' bytes.
 */
package com.brilaro.wiz;

import io.Streams;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nullable;

import std.FeaturesLang;
import std.Panic;
import std.datasource.abstractions.dao.Path;

/**
 * A NamePath is an efficient implementation of a path structure and may allow creating sub paths to be zero-cost
 * or cost-efficient (i.e. only allocating one slot).
 */
public final class NamePath implements Iterable<Name>, Comparable<NamePath> {

    /**
     * Elements from the root downward; a zero-length array is the root.
     */
    private final Name[] mNames;


    /**
     * Keeps the array as given without copying; under the debug feature it rejects any name longer
     * than Short.MAX_VALUE (32767) bytes, the most a 16-bit length in write can carry.
     */
    private NamePath(Name[] names) {
        this.mNames = names;
        if (FeaturesLang.Debug.isActive()) {
            for (Name name : names) {
                if (name.size() > Short.MAX_VALUE) {
                    throw new Panic("name to long");
                }
            }
        }


    }

    public static NamePath getRoot() {
        return new NamePath(new Name[0]);
    }

    /**
     * Copies into an array one slot longer; for [a, b] and child c the result is [a, b, c], and
     * this path is unchanged.
     */
    public NamePath getChild(Name child) {
        Name[] names = Arrays.copyOf(mNames, mNames.length + 1);
        names[mNames.length] = child;

        return new NamePath(names);
    }

    public NamePath concat(NamePath other) {
        Name[] names = Arrays.copyOf(mNames, mNames.length + other.mNames.length);
        System.arraycopy(mNames, 0, names, 0, mNames.length);
        System.arraycopy(other.mNames, 0, names, mNames.length, other.mNames.length);
        return new NamePath(names);
    }

    @Override
    public Iterator<Name> iterator() {
        return new Iterator<Name>() {
            // index of the last returned element
            private int idx = -1;

            @Override
            public boolean hasNext() {
                // With idx at -1 and three names, hasNext holds until idx reaches 2.
                if (idx < mNames.length - 1) {
                    return true;
                } else {
                    return false;
                }
            }

            @Override
            public Name next() {
                idx++;
                return mNames[idx];
            }
        };
    }

    /**
     * Returns null for the root; otherwise drops the last element, so [a, b] gives [a].
     */
    @Nullable
    public NamePath getParent() {
        if (mNames.length == 0) {
            return null;
        }

        Name[] names = Arrays.copyOf(mNames, mNames.length - 1);

        return new NamePath(names);
    }

    /**
     * toArray yields a fresh array, so later changes to the list do not reach the path.
     */
    public NamePath(List<Name> names) {
        this(names.toArray(new Name[names.size()]));
    }

    public static NamePath fromFile(File file) {
        return fromPath(Path.fromFile(file));
    }

    /**
     * Each name keeps the segment string as its cached text, so toString returns it without
     * decoding.
     */
    public static NamePath fromPath(Path path) {
        Name[] names = new Name[path.getSegmentCount()];
        for (int i = 0; i < names.length; i++) {
            names[i] = new Name(path.getSegment(i).getBytes(Name.sUTF8), path.getSegment(i));
        }

        return new NamePath(names);
    }

    public static NamePath wrap(Name... names) {
        return new NamePath(names);
    }

    /**
     * getNameCount excludes the root component, so an absolute path such as /a/b becomes [a, b]
     * and loses its leading root; these names cache no text.
     */
    public static NamePath fromNIOPath(java.nio.file.Path other) {
        Name[] names = new Name[other.getNameCount()];
        for (int i = 0; i < names.length; i++) {
            names[i] = new Name(other.getName(i).toString().getBytes(Name.sUTF8), false);
        }

        return new NamePath(names);
    }

    /**
     * Converts to a NIOPath, however it may not work with absolute path.
     */
    public java.nio.file.Path toNIOPath() {
        // The root has no first element to pass as the first argument of Paths.get.
        if (mNames.length == 0) {
            throw new Panic("undefined for NIO");
        }

        String first = mNames[0].toString();
        String[] more = new String[mNames.length - 1];
        // For [a, b, c], first is "a" and more is ["b", "c"].
        for (int i = 1; i < more.length + 1; i++) {
            more[i - 1] = mNames[i].toString();
        }

        return Paths.get(first, more);
    }


    public int size() {
        return mNames.length;
    }

    public Name get(int i) throws IndexOutOfBoundsException {
        return mNames[i];
    }

    public Name getLast() throws IndexOutOfBoundsException {
        return mNames[mNames.length - 1];
    }

    /**
     * Format: a 16-bit element count, then for each name a 16-bit length followed by its bytes;
     * DataOutput writes these values big-endian.
     */
    public void write(DataOutput dos) throws IOException {
        dos.writeShort(mNames.length);
        for (int i = 0; i < mNames.length; i++) {
            Name n = mNames[i];
            dos.writeShort((short) n.size());
            Streams.writeBytes(dos, n);

        }

    }

    public static NamePath read(Options options, DataInput dis) throws IOException {
        // readChar reads the 16-bit count written by writeShort as an unsigned value from 0 to
        // 65535.
        char nameLen = dis.readChar();
        Name[] names = new Name[nameLen];
        for (int i = 0; i < nameLen; i++) {
            byte[] b = new byte[dis.readChar()];
            dis.readFully(b);
            // isCacheText decides whether text is decoded now or on each toString call.
            names[i] = new Name(b, options.isCacheText());
        }

        return new NamePath(names);
    }

    @Override
    public int compareTo(NamePath o) {
        final int l1 = mNames.length;
        final int l2 = o.mNames.length;
        int minLength = Math.min(l1, l2);
        final Name[] a1 = mNames;
        final Name[] a2 = o.mNames;

        for (int i = 0; i < minLength; i++) {
            int v = a1[i].compareTo(a2[i]);
            if (v != 0) {
                return v;
            }
        }

        // Reached only when the shared prefix matches, so the shorter path sorts first: [a, b]
        // against [a, b, c] gives 2 - 3 = -1.
        return l1 - l2;
    }

    public Path toPath() {
        String[] s = new String[mNames.length];
        for (int i = 0; i < s.length; i++) {
            s[i] = mNames[i].toString();
        }
        return Path.create(s);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        NamePath strings = (NamePath) o;
        return Arrays.equals(mNames, strings.mNames);
    }

    @Override
    public String toString() {
        return toPath().toString();
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(mNames);
    }
}

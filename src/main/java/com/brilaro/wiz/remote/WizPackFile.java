/*
 * Immutable value that pairs a pack file id with its size in bytes; toString shows both, e.g. id x
 * with size 300 gives "x (300 bytes)".
 */
package com.brilaro.wiz.remote;

/**
 * A pack file known by its id (the hex hash which names it) and its size in bytes.
 */
public final class WizPackFile {
    private final String id;
    private final long size;

    public WizPackFile(String id, long size) {
        this.id = id;
        this.size = size;
    }

    public String getId() {
        return id;
    }

    public long getSize() {
        return size;
    }

    @Override
    public String toString() {
        return id + " (" + size + " bytes)";
    }
}

/*
 * Read-only view of a stored node: options, type, size, hash and compression.
 */
package com.brilaro.wiz;

public interface Node {
    Options getOptions();

    NodeType getType();

    long getSize();

    Hash getHash();

    Compression getCompression();
}

/*
 * Byte array allocator whose arrays may exceed the requested size and should be freed after use.
 */
package com.brilaro.wiz;

/**
 * An allocator for byte arrays. An allocated array may be longer than requested; it should be
 * handed back with {@link #free(byte[])} once it is not used anymore.
 */
public interface ArrayPool {
    byte[] alloc(int size);

    void free(byte[] buffer);
}

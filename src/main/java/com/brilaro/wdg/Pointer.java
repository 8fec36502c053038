/*
 * Holds the address and length of a native memory block together with a freed flag. free only sets
 * the flag and leaves releasing the memory to MemoryManager; asByteBuffer refuses to wrap a
 * pointer once it is flagged.
 */
package com.brilaro.wdg;

import java.nio.ByteBuffer;

/**
 * An absolute address of natively allocated memory and its length, see {@link MemoryManager#malloc(long)}.
 */
public class Pointer {
    private final long mAddress;
    private final long mLength;
    /**
     * volatile so that a free on one thread is seen by asByteBuffer on another.
     */
    private volatile boolean mFree;

    public Pointer(long address, long length) {
        mAddress = address;
        mLength = length;
    }

    public long getAddress() {
        return mAddress;
    }

    public long getLength() {
        return mLength;
    }

    public boolean isFree() {
        return mFree;
    }

    /**
     * Marks this pointer as freed; the memory itself is released by {@link MemoryManager#free(Pointer)}.
     */
    void free() {
        mFree = true;
    }

    /**
     * A direct buffer over the memory; it must not be used after the pointer is freed.
     */
    public ByteBuffer asByteBuffer() {
        if (mFree) {
            throw new IllegalStateException("pointer already freed");
        }
        return MemoryManager.getByteBufferFromAddress(mAddress, mLength);
    }
}

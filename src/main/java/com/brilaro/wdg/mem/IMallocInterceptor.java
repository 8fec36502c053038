/*
 * Lets a hook allow or refuse each accounted allocation and observe each free.
 */
package com.brilaro.wdg.mem;

/**
 * Intercepts each native allocation and free accounted by {@link com.brilaro.wdg.MemoryManager}.
 */
public interface IMallocInterceptor {

    /**
     * The answer of beforeMalloc for the requested allocation.
     */
    enum Alloc {
        ALLOW,
        DENY
    }

    /**
     * @param address the bytes allocated so far
     * @param size    the bytes requested
     */
    Alloc beforeMalloc(long address, long size);

    /**
     * @param address the bytes still allocated
     * @param size    the bytes freed
     */
    void afterFree(long address, long size);
}

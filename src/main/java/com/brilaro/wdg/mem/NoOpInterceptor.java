/*
 * A stateless singleton hook that returns ALLOW for every request and ignores frees.
 */
package com.brilaro.wdg.mem;

/**
 * Allows every allocation.
 */
public final class NoOpInterceptor implements IMallocInterceptor {
    /**
     * Private constructor: getInstance returns this one shared instance.
     */
    private static final NoOpInterceptor INSTANCE = new NoOpInterceptor();

    private NoOpInterceptor() {
    }

    public static NoOpInterceptor getInstance() {
        return INSTANCE;
    }

    @Override
    public Alloc beforeMalloc(long address, long size) {
        return Alloc.ALLOW;
    }

    @Override
    public void afterFree(long address, long size) {
    }
}

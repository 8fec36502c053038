/*
 * Hands the same quarter-of-physical-memory figure to the parent twice: once as the constructor's
 * limit and again from getCapacity, which recomputes it on every call; with 8 GiB of memory both
 * give 2 GiB.
 */
package de.brilaro.wdg.android;

import com.brilaro.wdg.MemoryManager;
import com.brilaro.wdg.mem.SerializingLimitedInterceptor;

/**
 * Limits the native bitmap memory to a quarter of the device's physical memory; allocations beyond wait until
 * enough is freed (see {@link SerializingLimitedInterceptor}).
 */
public class AndroidMemoryInterceptor extends SerializingLimitedInterceptor {

    public AndroidMemoryInterceptor() {
        super(getLimit());
    }

    private static long getLimit() {
        return MemoryManager.getPhysicalMemorySize() / 4;
    }

    @Override
    protected long getCapacity() {
        return getLimit();
    }
}

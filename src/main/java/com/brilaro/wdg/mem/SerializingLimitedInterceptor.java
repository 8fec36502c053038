package com.brilaro.wdg.mem;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.LoggerFactory;

/**
 * Limits the native allocations by blocking until enough space is available again.
 */
public class SerializingLimitedInterceptor implements IMallocInterceptor {


    public interface AllocDecisionOverrider {
        Alloc overrideAllocDecision(Alloc currentDecision, long address, long size);
    }

    private final AtomicLong mMaxBytesCapacity = new AtomicLong();
    /**
     * Permits count kilobytes, not bytes; fair ordering hands freed space to waiting allocations
     * in arrival order.
     */
    private final Semaphore mMemoryLock = new Semaphore(0, true);
    private long mTimeout=60;
    private TimeUnit mTimeoutUnit = TimeUnit.SECONDS;
    private AllocDecisionOverrider mOverrider;

    public SerializingLimitedInterceptor(long maxBytes){
        // Capacity is rounded up to whole kilobytes, so 1500 bytes yields 2 permits.
        mMemoryLock.release(getKB(maxBytes));
        mMaxBytesCapacity.addAndGet(maxBytes);
    }

    @Override
    public Alloc beforeMalloc(long address, long size) {
        // check if any request would exceed this limit
        try {
            // Capacity is re-applied first, so a subclass overriding getCapacity() takes effect
            // before this check.
            if (updateAndGetCapacity() < size) {
                // can never be possible
                return overrideAllocDecision(Alloc.DENY,address,size);
            }
        } catch (TimeoutException e) {
            // capacity may be incorrect or our malloc counting is weak?
            return overrideAllocDecision(Alloc.DENY,address,size);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            // capacity may be incorrect or our malloc counting is weak?
            return overrideAllocDecision(Alloc.DENY,address,size);
        }


        //wait until there is enough memory available
        try {
            // Compares bytes with permits times 1024; the gc call may let collected Java objects
            // free their native memory.
            if (mMemoryLock.availablePermits() * 1024L < size) {
                //give it one tiny shot to find some manufactured free space
                LoggerFactory.getLogger(getClass()).info("allocation of {} may potentially fit, performing some heap massage", size);
                System.gc();
            }
            // Rounds up, so a 1-byte request takes a whole kilobyte; afterFree must pass the same
            // size to return exactly what was taken.
            if (!mMemoryLock.tryAcquire(getKB(size), mTimeout, mTimeoutUnit)) {
                return overrideAllocDecision(Alloc.DENY,address,size);
            }
            return overrideAllocDecision(Alloc.ALLOW,address,size);
        } catch (InterruptedException e) {
            // The interrupt flag is not restored here, unlike in the capacity check above.
            return overrideAllocDecision(Alloc.DENY,address,size);
        }
    }

    @Override
    public void afterFree(long address, long size) {
        // Returns ceil(size/1024) permits, matching what beforeMalloc acquired for the same size.
        mMemoryLock.release(getKB(size));
    }

    private int getKB(long size){
        return (int) Math.ceil(size / (double) 1024);
    }

    public synchronized void setCapacity(long bytes) throws TimeoutException, InterruptedException {
        if (bytes == mMaxBytesCapacity.get()) {
            return;
        }
        // Only reached when the capacity changes; sizes of 1024 bytes or less are rejected.
        if (bytes <= 1024) {
            throw new IllegalArgumentException();
        }
        long delta = bytes - mMaxBytesCapacity.get();
        int kb;
        if (delta > 0) {
            kb = getKB(delta);
        } else {
            // Floor of a negative delta rounds away from zero: shrinking by 1500 bytes takes 2
            // permits, mirroring the round-up when growing.
            kb = (int) Math.floor(delta / (double) 1024);
        }
        if (delta > 0) {
            //just release
            mMemoryLock.release(kb);
        } else {
            //acquire capacity
            if (!mMemoryLock.tryAcquire(-kb, mTimeout, mTimeoutUnit)) {
                // On timeout the recorded capacity is left unchanged, since no permits were
                // removed.
                throw new TimeoutException("lowering capacity to " + bytes + " has been timed out");
            }
        }
        // Stored in exact bytes while permits are rounded, so both can drift apart by up to a
        // kilobyte per change.
        mMaxBytesCapacity.addAndGet(delta);
    }

    /**
     * Sets the time to wait for an alloc decision. If too low, all allocation requests would
     * be denied directly.
     */
    public void setTimeout(long timeout,TimeUnit unit){
        mTimeout = timeout;
        mTimeoutUnit = unit;
    }


    /**
     * Throws if a lower capacity cannot be reserved within the timeout; beforeMalloc then denies
     * the request.
     */
    private long updateAndGetCapacity() throws TimeoutException, InterruptedException {
        setCapacity(getCapacity());
        return mMaxBytesCapacity.get();
    }

    private Alloc overrideAllocDecision(Alloc alloc,long address,long size){
        // Read once into a local so a concurrent setter cannot null it between the check and the
        // call.
        AllocDecisionOverrider overrider = mOverrider;
        if (overrider==null){
            return alloc;
        }

        return overrider.overrideAllocDecision(alloc,address,size);
    }

    protected long getCapacity(){
        return mMaxBytesCapacity.get();
    }

    public void setAllocDecisionOverrider(AllocDecisionOverrider overrider){
        mOverrider=overrider;
    }

}

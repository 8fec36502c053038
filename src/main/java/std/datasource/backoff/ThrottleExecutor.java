/*
 * Wraps RetryExecutor so that a back-off taken by one call blocks every call sharing its key. The
 * wrapping BackOff writes a deadline for the key into mBlockedUntil. Each attempt first waits in
 * awaitUnblocked until that deadline has passed. Both methods that touch the map lock this object.
 */
package std.datasource.backoff;

import java.util.HashMap;
import java.util.Map;

import std.Callable;
import std.Result;
import std.datasource.DSErr;

/**
 * Retries like {@link RetryExecutor}, but calls sharing a key wait together: once a call of a key
 * backs off, every other call of that key waits until that back-off is over before it starts.
 */
public class ThrottleExecutor {

    private final RetryExecutor mRetryExecutor;
    /**
     * Latest deadline per key, in System.currentTimeMillis time; it is read and written only while
     * holding the lock on this.
     */
    private final Map<Object, Long> mBlockedUntil = new HashMap<>();

    public ThrottleExecutor(RetryExecutor retryExecutor) {
        mRetryExecutor = retryExecutor;
    }

    public <T> Result<T, DSErr> throttleRetry(Object key, BackOff backOff, Callable<Result<T, DSErr>> call, DSErr.DSErrType... repeatable) {
        BackOff keyed = new BackOff() {
            @Override
            public long nextBackOffMillis() {
                long wait = backOff.nextBackOffMillis();
                // Long.MAX_VALUE means no attempt is left, so no deadline is set. Otherwise a wait
                // of 500 at time 1000 blocks the key until 1500.
                if (wait != Long.MAX_VALUE) {
                    block(key, System.currentTimeMillis() + wait);
                }
                return wait;
            }

            @Override
            public void reset() {
                backOff.reset();
            }
        };
        return mRetryExecutor.retry(keyed, () -> {
            // Every attempt, the first one included, waits for its key; an interrupt ends that
            // attempt with a throttle error.
            if (!awaitUnblocked(key)) {
                return Result.err(DSErr.throttleErr("interrupted while throttled"));
            }
            return call.call();
        }, repeatable);
    }

    private synchronized void block(Object key, long until) {
        Long old = mBlockedUntil.get(key);
        // Keeps the later of two deadlines, so a short back-off never shortens a longer block set
        // by another call.
        if (old == null || old < until) {
            mBlockedUntil.put(key, until);
        }
    }

    /**
     * false when interrupted
     */
    private boolean awaitUnblocked(Object key) {
        while (true) {
            long wait;
            // The check runs under the lock, but the sleep happens outside it, so block and other
            // keys are not held up meanwhile.
            synchronized (this) {
                Long until = mBlockedUntil.get(key);
                wait = until == null ? 0 : until - System.currentTimeMillis();
                if (wait <= 0) {
                    // An expired deadline is dropped, so the map does not keep old keys.
                    mBlockedUntil.remove(key);
                    return true;
                }
            }
            try {
                Thread.sleep(wait);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }
}

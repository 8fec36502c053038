/*
 * Runs a call again and again: each failure whose error type is in the repeatable list leads to a
 * pause chosen by the BackOff and another call. It stops when the call succeeds, fails with any
 * other type, or the back-off returns Long.MAX_VALUE.
 */
package std.datasource.backoff;

import org.slf4j.LoggerFactory;

import std.Callable;
import std.Result;
import std.datasource.DSErr;

/**
 * Calls again while the call fails with one of the repeatable error types, waiting as the back-off
 * says in between.
 */
public class RetryExecutor {

    public <T> Result<T, DSErr> retry(BackOff backOff, Callable<Result<T, DSErr>> call, DSErr.DSErrType... repeatable) {
        // Reset first, so a back-off reused across several retry calls starts fresh each time.
        backOff.reset();
        while (true) {
            Result<T, DSErr> res = call.call();
            if (res.isOk() || !isRepeatable(res.getErr(), repeatable)) {
                return res;
            }
            // Example: a back-off giving 100, then 200, then Long.MAX_VALUE allows three calls and
            // returns the third failure.
            long wait = backOff.nextBackOffMillis();
            if (wait == Long.MAX_VALUE) {
                return res;
            }
            LoggerFactory.getLogger(RetryExecutor.class).debug("retry in {} ms after {}", wait, res.getErr());
            // A zero or negative wait retries at once without sleeping.
            if (wait > 0) {
                try {
                    Thread.sleep(wait);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and gives up, returning the last failure.
                    Thread.currentThread().interrupt();
                    return res;
                }
            }
        }
    }

    static boolean isRepeatable(DSErr err, DSErr.DSErrType[] repeatable) {
        // A null or empty list means no error type is repeatable, so nothing is retried.
        if (repeatable == null) {
            return false;
        }
        for (DSErr.DSErrType t : repeatable) {
            if (err.getType() == t) {
                return true;
            }
        }
        return false;
    }
}

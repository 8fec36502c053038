/*
 * Defines the error type of asynchronous work: an Err tagged with one of three kinds, plus a
 * helper that turns any Err into an AsyncErr result.
 */
package std.concurrent;

import std.Err;
import std.Result;

/**
 * The error of an asynchronous operation: it failed, was interrupted or was ignored (not run).
 */
public class AsyncErr extends Err<AsyncErr.AsyncErrType> {

    /**
     * This enum is the type parameter of Err, and every constructor hands one of these kinds to
     * Err.
     */
    public enum AsyncErrType {
        /** the operation failed; the cause tells why */
        Failed,
        /** the operation was interrupted or cancelled */
        Interrupted,
        /** the operation was not run, e.g. the executor was shut down or the scope left */
        Ignored
    }

    public AsyncErr(AsyncErrType type) {
        super(type);
    }

    public AsyncErr(AsyncErrType type, String message) {
        super(type, message);
    }

    public AsyncErr(AsyncErrType type, Throwable cause) {
        super(type, cause);
    }

    /**
     * Taking an Err as the cause lets one error wrap another without first turning it into a
     * Throwable.
     */
    public AsyncErr(AsyncErrType type, Err<?> cause) {
        super(type, cause);
    }

    public AsyncErr(AsyncErrType type, String message, Throwable cause) {
        super(type, message, cause);
    }

    public AsyncErr(AsyncErrType type, String message, Err<?> cause) {
        super(type, message, cause);
    }

    /**
     * @param <E> the type of the given error, for callers naming it explicitly
     * @return the error as an AsyncErr result: an AsyncErr as it is, any other error wrapped as
     * {@link AsyncErrType#Failed}
     */
    public static <T, E extends Err<?>> Result<T, AsyncErr> failed(Err<?> err) {
        // An AsyncErr passes through unchanged so its kind survives: an Interrupted error stays
        // Interrupted instead of being nested under Failed.
        if (err instanceof AsyncErr) {
            return Result.err((AsyncErr) err);
        }
        return Result.err(new AsyncErr(AsyncErrType.Failed, err));
    }
}

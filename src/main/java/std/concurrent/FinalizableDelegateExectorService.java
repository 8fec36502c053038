/*
 * Wraps another executor service so that shutdown, shutdownNow and finalization stop the delegate
 * and then drop the reference. Once the reference is null, submit no longer forwards and returns
 * an Ignored error instead.
 */
package std.concurrent;

import std.None;
import std.Result;

/**
 * An executor service which delegates to another one and shuts the delegate down
 * when it is finalized.
 */
public class FinalizableDelegateExectorService implements ExecutorService {

    ExecutorService mDelegate;

    public FinalizableDelegateExectorService(ExecutorService delegate) {
        this.mDelegate = delegate;
    }

    @Override
    public void shutdown() {
        // The field is read once into a local so the null check and the call use the same
        // reference, even if another thread clears the field in between.
        ExecutorService delegate = mDelegate;
        if (delegate != null) {
            delegate.shutdown();
            mDelegate = null;
        }
    }

    @Override
    public void shutdownNow() {
        ExecutorService delegate = mDelegate;
        if (delegate != null) {
            delegate.shutdownNow();
            mDelegate = null;
        }
    }

    @Override
    public Result<None, AsyncErr> submit(Runnable u) {
        ExecutorService delegate = mDelegate;
        if (delegate != null) {
            return delegate.submit(u);
        }
        return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Ignored, "Executor is" +
                " already shut down"));
    }

    @Override
    protected void finalize() throws Throwable {
        // Shutting down here stops the delegate's pool when this wrapper is collected without an
        // explicit shutdown.
        try {
            shutdown();
        } finally {
            super.finalize();
        }
    }

}

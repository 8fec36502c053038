/*
 * A future whose outcome is written once under its own monitor. set, setException and cancel all
 * go through complete, and only the first caller wins. complete stores the outcome, wakes the
 * threads blocked in get, and then runs the ExecutionList's listeners outside the lock.
 */
package de.brilaro.core.concurrent;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Base of a {@link ListenableFuture} completed by {@link #set(Object)}, {@link #setException(Throwable)} or
 * {@link #cancel(boolean)}; listeners run once on completion.
 */
public abstract class AbstractFuture<V> implements ListenableFuture<V> {

    /**
     * RUNNING until completion; COMPLETED covers both a value and an exception; CANCELLED and
     * INTERRUPTED both count as cancelled, and INTERRUPTED is used when cancel asked to interrupt.
     */
    private static final int RUNNING = 0;
    private static final int COMPLETED = 1;
    private static final int CANCELLED = 2;
    private static final int INTERRUPTED = 3;

    private final ExecutionList mExecutionList = new ExecutionList();
    private int mState = RUNNING;
    private V mValue;
    private Throwable mException;

    @Override
    public V get(long timeout, TimeUnit unit) throws InterruptedException, TimeoutException, ExecutionException {
        // An absolute deadline lets early wakeups wait only for the remaining time. For example, a
        // 2 s timeout gives a deadline of now + 2,000,000,000 ns, and after waking at 500 ms the
        // next wait is 1.5 s. Comparing by difference stays correct when nanoTime wraps.
        long deadline = System.nanoTime() + unit.toNanos(timeout);
        synchronized (this) {
            while (mState == RUNNING) {
                long left = deadline - System.nanoTime();
                if (left <= 0) {
                    throw new TimeoutException("Timeout waiting for task.");
                }
                TimeUnit.NANOSECONDS.timedWait(this, left);
            }
            return getValue();
        }
    }

    @Override
    public V get() throws InterruptedException, ExecutionException {
        synchronized (this) {
            while (mState == RUNNING) {
                // The loop guards against spurious wakeups; wait releases the monitor so complete
                // can run.
                wait();
            }
            return getValue();
        }
    }

    /**
     * Requires the monitor and a finished state. A failure is wrapped in ExecutionException. A
     * cancellation becomes a CancellationException carrying any stored exception as its cause;
     * cancel itself stores none.
     */
    private V getValue() throws ExecutionException {
        switch (mState) {
            case COMPLETED:
                if (mException != null) {
                    throw new ExecutionException(mException);
                }
                return mValue;
            default:
                CancellationException ce = new CancellationException("Task was cancelled.");
                if (mException != null) {
                    ce.initCause(mException);
                }
                throw ce;
        }
    }

    @Override
    public synchronized boolean isDone() {
        return mState != RUNNING;
    }

    @Override
    public synchronized boolean isCancelled() {
        return mState == CANCELLED || mState == INTERRUPTED;
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        // Succeeds only while RUNNING; interruptTask runs after the state change, outside the
        // lock, and only for the call that actually cancelled.
        if (!complete(null, null, mayInterruptIfRunning ? INTERRUPTED : CANCELLED)) {
            return false;
        }
        if (mayInterruptIfRunning) {
            interruptTask();
        }
        return true;
    }

    /**
     * Subclasses may override to interrupt their running work; called after a cancel with interruption.
     */
    protected void interruptTask() {
    }

    protected final synchronized boolean wasInterrupted() {
        return mState == INTERRUPTED;
    }

    @Override
    public void addListener(Runnable listener, Executor exec) {
        mExecutionList.add(listener, exec);
    }

    @Override
    public void addCallback(FutureCallback<? super V> callback) {
        Futures.addCallback(this, callback);
    }

    @Override
    public void addCallback(FutureCallback<? super V> callback, Executor executor) {
        Futures.addCallback(this, callback, executor);
    }

    protected boolean set(V value) {
        return complete(value, null, COMPLETED);
    }

    protected boolean setException(Throwable throwable) {
        if (throwable == null) {
            throw new NullPointerException();
        }
        boolean result = complete(null, throwable, COMPLETED);
        // The Error is stored first, so waiters get it inside an ExecutionException, and then it
        // is rethrown to this caller.
        if (throwable instanceof Error) {
            throw (Error) throwable;
        }
        return result;
    }

    private boolean complete(V value, Throwable t, int finalState) {
        synchronized (this) {
            if (mState != RUNNING) {
                return false;
            }
            mValue = value;
            mException = t;
            mState = finalState;
            notifyAll();
        }
        // Listeners run after the monitor is released, so a listener that blocks does not hold up
        // threads calling isDone or get.
        mExecutionList.execute();
        return true;
    }
}

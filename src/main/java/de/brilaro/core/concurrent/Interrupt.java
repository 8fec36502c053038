package de.brilaro.core.concurrent;

import de.brilaro.core.lang.InterruptedRuntimeException;

import java.io.InterruptedIOException;
import java.nio.channels.ClosedByInterruptException;
import java.util.concurrent.CancellationException;

import std.Err;
import std.Lang;
import std.Result;
import std.annotations.NotInMain;

public class Interrupt {

    /**
     * Exception types treated as interruption; matching includes subclasses through
     * isAssignableFrom.
     */
    protected static Class[] sInterruptExceptions = new Class[]{InterruptedException.class,
            InterruptedRuntimeException.class,
            InterruptedIOException.class,
            CancellationException.class,
            ClosedByInterruptException.class};

    /**
     * simple {@link Thread#isInterrupted()} call, which throws an {@link InterruptedException}
     */
    public static void check() throws InterruptedException {
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedException();
        }
    }

    /**
     * Returns true, if t itself (not its causes) is an InterruptException like class, otherwise false
     */
    public static boolean isInterrupt(Throwable t) {
        Class clazz = t.getClass();
        for (Class interruptEx : sInterruptExceptions) {
            if (interruptEx.isAssignableFrom(clazz)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true, if in t itself or any of its causes, an InterruptException like class is present,
     * otherwise false
     */
    public static boolean traceContainsInterrupt(Throwable t) {
        return Lang.traceContains(t, sInterruptExceptions);
    }

    /**
     * Rethrows an {@link InterruptedException} if {@link #traceContainsInterrupt(Throwable)} returns true
     */

    public static void rethrow(Throwable e) throws InterruptedException {
        if (traceContainsInterrupt(e)) {
            // The original exception is not attached as the cause, and the interrupt flag is not
            // set again.
            throw new InterruptedException();
        }
    }


    public static void rethrow(Err err) throws InterruptedException{
        // A null err is ignored.
        if(err != null){rethrow(err.asException());}
    }
    public static void rethrow(Result result) throws InterruptedException{
        // Only errors that are an Err instance are checked; any other error passes through.
        if(result != null && result.hasErr() && result.getErr() instanceof Err){
            rethrow((Err) result.getErr());
        }
    }

    public static interface ExceptionalRunnable<E extends Throwable> {
        public void run() throws InterruptedException, E;
    }

    public static interface ExceptionalCallable<R, E extends Throwable> {
        public R call() throws InterruptedException, E;
    }

    public static interface ExceptionalSupplier<R, E extends Throwable> {
        public R get() throws InterruptedException, E;
    }

    public static interface ExceptionalFunction<R, V, E extends Throwable> {
        public R apply(V in) throws InterruptedException, E;
    }

    public static interface ExceptionalProcedure<V, E extends Throwable> {
        public void apply(V in) throws InterruptedException, E;
    }


    public static interface Supplier<R> {
        public R get() throws InterruptedException;
    }

    public static interface Function<R, V> {
        public R apply(V in) throws InterruptedException;
    }

    public static interface Procedure<V> {
        public void apply(V in) throws InterruptedException;
    }

    /**
     * Swallows the interrupt but sets the flag again so callers further up can still see it.
     */
    @NotInMain
    static Runnable wrapIgnoreInterrupt(final Forked.Job r) {
        return () -> {
            try {
                r.run();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt(); //restore flag
            }
        };
    }

    /**
     * Pokes a thread repeatedly and waits until it has stopped.
     *
     * @param thread            the thread to kill
     * @param haltCallerOnFirst if true, an {@link InterruptedException} gets thrown as soon as the calling thread
     *                          itself gets interrupted while waiting. Otherwise, the first such interrupt is kept
     *                          until the thread has died and then raised to the caller
     */
    public static void killThread(Thread thread, boolean haltCallerOnFirst) throws InterruptedException {
        if (thread != null) {
            InterruptedException firstIX = null;
            // Interrupts again on every pass, because the target may clear its flag and go on;
            // each join waits at most 20 ms.
            while (thread.isAlive()) {
                thread.interrupt();
                try {
                    thread.join(20);
                } catch (InterruptedException interruptedException) {
                    if (haltCallerOnFirst) {
                        throw interruptedException;
                    }
                    if (firstIX == null) {
                        firstIX = interruptedException;
                    }
                }
            }
            if (firstIX != null) {
                throw firstIX;
            }
        }
        // Even when the target was null or already dead, a pending interrupt of the caller is
        // still raised here.
        Interrupt.check(); //throws if the caller's interrupt flag is set
    }

    /**
     * Interrupts and waits until the thread has finished. Interrupts of the caller are kept and thrown after
     * the thread has died.
     *
     * @param thread the Thread to kill
     */
    public static void killThread(Thread thread) throws InterruptedException {
        killThread(thread, false);
    }

    public static void killThreadGroup(ThreadGroup group, boolean haltCallerOnFirst) throws InterruptedException {
        if (group != null) {
            InterruptedException firstIX = null;
            synchronized (group) {
                // destroy succeeds only once every thread in the group has died; until then it
                // throws and we wait 10 ms before trying again. The group's monitor is held for
                // the whole loop.
                while (!group.isDestroyed()) {
                    group.interrupt();
                    try {
                        group.destroy();
                        break;
                    } catch (IllegalThreadStateException e) {
                        //expect: group not empty
                    }
                    //we expect here group is non empty, so wait
                    try {
                        group.wait(10);
                    } catch (InterruptedException interruptedException) {
                        if (haltCallerOnFirst) {
                            throw interruptedException;
                        }
                        if (firstIX == null) {
                            firstIX = interruptedException;
                        }
                    }
                }
            }
            if (firstIX != null) {
                throw firstIX;
            }
        }
        Interrupt.check();
    }

    /**
     * Same as {@link #killThread} but with a groups semantics
     *
     * @param group   the group to kill
     */
    public static void killThreadGroup(ThreadGroup group) throws InterruptedException {
        killThreadGroup(group, false);
    }

    /**
     * Convenience call, which checks the interrupt flag of the calling thread before and after running
     */
    public static <E extends Throwable> void checked(ExceptionalRunnable<E> runnable) throws InterruptedException, E {
        try {
            check();
            runnable.run();
            check();
        } catch (Throwable e) {
            rethrow(e);
            throw (E) e;
        }
    }

    public static <R, E extends Throwable> R checked(ExceptionalCallable<R, E> callable) throws InterruptedException, E {
        try {
            check();
            R result = callable.call();
            // A Result holding an interrupt-like Err is turned into an InterruptedException too.
            if(result instanceof Result){
                rethrow((Result)result);
            }
            check();
            return result;
        } catch (Throwable e) {
            rethrow(e);
            throw (E) e;
        }
    }

    /** Try this procedure multiple times with an exponential backoff.
     * @param retries How many times to attempt this retry (at least >=1)
     * @param exceptionalCallable The function to execute
     * @return The return of the function
     * @throws InterruptedException If interrupted.
     * @throws E The proper Exception of the final iteration.
     */
    public static <R, E extends Throwable> R withExponentialBackoff(int retries, ExceptionalCallable<R,E> exceptionalCallable) throws InterruptedException, E{
        // With retries of 0 or less the callable never runs, and the IllegalStateException below
        // is thrown.
        for(int i = 0; i < retries; i++){
            try{
                return exceptionalCallable.call();
            } catch (Throwable cause){
                // Rethrow IEx
                rethrow(cause);
                // If last try, throw exception
                if(i == retries-1){throw (E) cause;}
                // exponential sleep of 100ms * 2^i
                Thread.sleep((long) Math.pow(2, i) * 100);
            }
        }
        // only reached when retries < 1
        throw new IllegalStateException("unreachable code");
    }

    /** Try this procedure multiple times with an exponential backoff.
     * @param retries How many times to attempt this retry (at least >=1)
     * @param runnable The function to execute
     * @throws InterruptedException If interrupted.
     * @throws E The proper Exception of the final iteration.
     */
    public static <E extends Throwable> void withExponentialBackoff(int retries, ExceptionalRunnable<E> runnable) throws InterruptedException, E{
        withExponentialBackoff(retries, () -> {
            runnable.run();
            return null;
        });
    }
}

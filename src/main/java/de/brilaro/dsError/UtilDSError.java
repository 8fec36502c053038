/*
 * Runs background work and, when it fails, shows an error dialog on the main thread and repeats
 * the work for as long as the user picks retry. Runnable tasks are wrapped as callables returning
 * null, and calls that omit supportOffline pass true. All paths end in the looping handleErrors
 * overload. isInterrupt separately classifies an Err as interrupt-like.
 */
package de.brilaro.dsError;

import android.content.Context;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.core.concurrent.ConditionalBoolean;
import de.brilaro.core.concurrent.Interrupt;
import de.brilaro.core.log.Log;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.RejectedExecutionException;

import std.Err;
import std.Lang;
import std.annotations.NotInMain;
import std.concurrent.AsyncErr;

public class UtilDSError
{
    /**
     * True when Lang.matchTrace matches an AsyncErr of type Interrupted or Ignored, or a Java
     * InterruptedException, CancellationException or RejectedExecutionException; Lang.unmatched
     * supplies false for anything else.
     */
    public static boolean isInterrupt(Err e)
    {
        return Lang.matchTrace(e, Lang.unmatched(err -> false),
                Lang.is(AsyncErr.class, AsyncErr.AsyncErrType.Interrupted, err -> true),
                Lang.is(AsyncErr.class, AsyncErr.AsyncErrType.Ignored, err -> true),

                // also take care about internal java interrupt events
                Lang.is(InterruptedException.class, err -> true),
                Lang.is(CancellationException.class, err -> true),
                Lang.is(RejectedExecutionException.class, err -> true)

        );
    }

    @NotInMain
    public static <E extends Throwable> void handleErrors(Context context, Interrupt.ExceptionalRunnable<E> task) throws E, InterruptedException
    {
        handleErrors(context, true, task);
    }

    @NotInMain
    public static <E extends Throwable> void handleErrors(Context context, boolean supportOffline, Interrupt.ExceptionalRunnable<E> task) throws E, InterruptedException
    {
        // The lambda returns null so the runnable fits the callable overload, which does the retry
        // loop.
        handleErrors(context, supportOffline, () ->
        {
            task.run();
            return null;
        });
    }

    @NotInMain
    public static <T, E extends Throwable> T handleErrors(Context context, Interrupt.ExceptionalCallable<T, E> task)
            throws E, InterruptedException
    {
        return handleErrors(context, true, task);
    }


    /**
     * Loops until task.call returns a value or the user declines a retry; the task may run any
     * number of times, so it must tolerate being repeated.
     */
    @NotInMain
    public static <T, E extends Throwable> T handleErrors(Context context, boolean supportOffline, Interrupt.ExceptionalCallable<T, E> task)
            throws E, InterruptedException
    {
        while (true)
        {
            try
            {
                return task.call();
            } catch (Throwable e) // also catches interrupt excepts, but is rethrown anyway
            {
                // Called before any dialog, so a Throwable it rethrows leaves the loop without
                // prompting the user.
                Interrupt.rethrow(e);
                // The retry callback sets true; the other callback sets false only while nothing
                // is signalled, so an earlier retry choice is not overwritten.
                ConditionalBoolean retry = new ConditionalBoolean();
                main.runNow(() -> Dlg.fixShowError(context, supportOffline, e, () -> retry.set(true), () ->
                {
                    if (!retry.isSignaled())
                        retry.set(false);
                }));

                // Read after main.runNow returns; false means the user dismissed the dialog
                // without choosing retry.
                if (!retry.get())
                {
                    Log.e(UtilDSError.class, "User denied retry", e);
                    // An unchecked cast; the original Throwable is thrown unchanged, whatever its
                    // actual type.
                    throw (E) e;
                }
            }
        }
    }


    /**
     * Turns every failure, including a declined retry, into a fresh InterruptedException without a
     * cause, so callers only learn that the work stopped.
     */
    @NotInMain
    public static <E extends Throwable> void handleErrorsOrInterrupt(Context context, Interrupt.ExceptionalRunnable<E> task)
            throws InterruptedException
    {
        try
        {
            handleErrors(context, task);
        } catch (Throwable throwable) // we don't care for any raised error in this scenario
        {
            throw new InterruptedException();
        }
    }

    @NotInMain
    public static <T, E extends Throwable> T handleErrorsOrInterrupt(Context context, Interrupt.ExceptionalCallable<T, E> task) throws InterruptedException
    {
        try
        {
            return handleErrors(context, task);
        } catch (Throwable throwable) // we don't care for any raised error in this scenario
        {
            throw new InterruptedException();
        }
    }

    /**
     * Adapts a plain Callable so that its checked Exception becomes the E of the looping overload.
     */
    @NotInMain
    public static <T> T handle(Context context, boolean supportOffline, Callable<T> task) throws Throwable
    {
        return handleErrors(context, supportOffline, new Interrupt.ExceptionalCallable<T, Exception>()
        {
            @Override
            public T call() throws Exception
            {
                return task.call();
            }
        });
    }
}

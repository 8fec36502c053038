/*
 * Turns each submitted Runnable, Callable or ProgressCallable into a ListenableFutureTask, passes
 * it to the subclass's execute, and returns that same task as the future, so a subclass only has
 * to supply execute. The invokeAny variants delegate to MoreExecutors.invokeAnyImpl, with or
 * without a time budget. The invokeAll variants create every task, run them through execute and
 * then wait on them in list order. On any early exit, including running out of time in the timed
 * variant, the finally block calls cancel(true) on every task created so far.
 */
package de.brilaro.core.concurrent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Base implementation of a {@link ListeningExecutorService} which wraps every submitted task into a
 * {@link ListenableFutureTask} and hands it to {@link #execute(Runnable)}.
 */
public abstract class AbstractListeningExecutorService implements ListeningExecutorService
    {
    @Override
    public ListenableFuture<?> submit(Runnable task)
        {
        // Passing null as the result makes the returned future complete with null once the
        // runnable has finished.
        ListenableFutureTask<Void, Object> ftask = ListenableFutureTask.create(task,
                null);
        execute(ftask);
        return ftask;
        }

    @Override
    public <T> ListenableFuture<T> submit(Runnable task, T result)
        {
        // Same as the untimed Runnable case, except that the future completes with the given
        // result instead of null.
        ListenableFutureTask<Void, T> ftask = ListenableFutureTask.create(task,
                result);
        execute(ftask);
        return ftask;
        }

    @Override
    public <T> ListenableFuture<T> submit(Callable<T> task)
        {
        ListenableFutureTask<Void, T> ftask = ListenableFutureTask.create(task);
        // A FutureCallable receives its own task through init before execute, so the link already
        // exists when the callable can start running.
        if (task instanceof FutureCallable)
            {
            ((FutureCallable) task).init(ftask);
            }
        execute(ftask);
        return ftask;
        }

    @Override
    public <Progress, T> ListenableProgressFuture<Progress, T> submit(
            ProgressCallable<Progress, T> task)
        {
        // FutureManager.FutureEnvironmentBuilder reads this flag through hasProgress() to decide
        // whether to register a progress callback for the future.
        ListenableFutureTask ftask = ListenableFutureTask.create(task);
        ftask.setHasProgress(true);
        // init runs after the flag is set and before execute, so the callable holds its task
        // before it can run and report progress.
        task.init(ftask);
        execute(ftask);
        return ftask;
        }

    /**
     * @throws NullPointerException {@inheritDoc}
     */
    @Override
    public <T> T invokeAny(Collection<? extends Callable<T>> tasks)
            throws
            InterruptedException,
            ExecutionException
        {
        try
            {
            // The untimed path passes false and a budget of 0.
            return MoreExecutors.invokeAnyImpl(this, tasks, false, 0);
            }
        catch (TimeoutException e)
            {
            // can't happen
            throw new java.lang.AssertionError();
            }

        }

    /**
     * @throws NullPointerException {@inheritDoc}
     */
    @Override
    public <T> T invokeAny(Collection<? extends Callable<T>> tasks,
                           long timeout,
                           TimeUnit unit)
            throws
            InterruptedException,
            ExecutionException,
            TimeoutException
        {
        // The timeout becomes nanoseconds for invokeAnyImpl; for example, 2 seconds becomes
        // 2,000,000,000.
        return MoreExecutors.invokeAnyImpl(this, tasks, true,
                unit.toNanos(timeout));
        }

    /**
     * @throws NullPointerException {@inheritDoc}
     */
    @Override
    public <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> tasks)
            throws
            InterruptedException
        {
        // Rejects a null collection before any task is created, so nothing is started.
        if (tasks == null)
            {
            throw new NullPointerException();
            }
        // done becomes true only after every future has finished. The finally block uses it to
        // cancel all created tasks when the method leaves early, for example through an
        // InterruptedException from get or an exception thrown by execute.
        boolean done = false;
        List<Future<T>> futures = new ArrayList<Future<T>>(tasks.size());
        try
            {
            for (Callable<T> t : tasks)
                {
                ListenableFutureTask<Void, T> f = ListenableFutureTask.create(t);
                // The task joins the list before execute, so if execute throws, the finally block
                // still cancels it.
                futures.add(f);
                execute(f);
                }
            for (Future<T> f : futures)
                {
                // Waits for each unfinished task in list order. Failures and cancellations are
                // swallowed because the caller inspects each returned future itself; only an
                // InterruptedException escapes, and it triggers the cancellation in finally.
                if (!f.isDone())
                    {
                    try
                        {
                        f.get();
                        }
                    catch (CancellationException ignore)
                        {
                        }
                    catch (ExecutionException ignore)
                        {
                        }
                    }
                }
            done = true;
            return futures;
            }
        finally
            {
            if (!done)
                {
                for (Future<T> f : futures)
                    {
                    f.cancel(true);
                    }
                }
            }
        }

    /**
     * @throws NullPointerException {@inheritDoc}
     */
    @Override
    public <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> tasks,
                                         long timeout,
                                         TimeUnit unit)
            throws
            InterruptedException
        {
        // unit is checked as well because it is needed to convert the timeout.
        if (tasks == null || unit == null)
            {
            throw new NullPointerException();
            }
        long nanos = unit.toNanos(timeout);
        boolean done = false;
        List<Future<T>> futures = new ArrayList<Future<T>>(tasks.size());
        try
            {
            for (Callable<T> t : tasks)
                {
                // Every task is created before any is started, so if an exception occurs the
                // finally block can cancel the complete set.
                futures.add(ListenableFutureTask.create(t));
                }

            // lastTime anchors the budget: each step subtracts the time that has passed since the
            // previous step from nanos.
            long lastTime = System.nanoTime();

            // Interleave time checks and calls to execute in case
            // executor doesn't have any/much parallelism.
            Iterator<Future<T>> it = futures.iterator();
            while (it.hasNext())
                {
                execute((Runnable) it.next());
                long now = System.nanoTime();
                // For example, with 1,000,000 ns left and 300,000 ns spent in execute, 700,000 ns
                // remain.
                nanos -= now - lastTime;
                lastTime = now;
                if (nanos <= 0)
                    {
                    // Returning with done still false makes the finally block cancel every task,
                    // including those never handed to execute.
                    return futures;
                    }
                }

            for (Future<T> f : futures)
                {
                if (!f.isDone())
                    {
                    // A budget already used up by earlier waits returns at once instead of calling
                    // get with zero or a negative time.
                    if (nanos <= 0)
                        {
                        return futures;
                        }
                    try
                        {
                        // Waits at most the remaining budget. A TimeoutException returns early,
                        // which again cancels all tasks through finally.
                        f.get(nanos, TimeUnit.NANOSECONDS);
                        }
                    catch (CancellationException ignore)
                        {
                        }
                    catch (ExecutionException ignore)
                        {
                        }
                    catch (TimeoutException toe)
                        {
                        return futures;
                        }
                    // Deducts the time spent waiting on this future before moving on to the next
                    // one.
                    long now = System.nanoTime();
                    nanos -= now - lastTime;
                    lastTime = now;
                    }
                }
            // Reached only when every task finished within the budget, so no task is cancelled.
            done = true;
            return futures;
            }
        finally
            {
            if (!done)
                {
                for (Future<T> f : futures)
                    {
                    f.cancel(true);
                    }
                }
            }
        }
    }

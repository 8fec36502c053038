/*
 * Narrows the submit methods of ExecutorService so callers get futures they can attach listeners
 * to. It also adds a submit for ProgressCallable tasks, whose futures carry progress as well.
 */
package de.brilaro.core.concurrent;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

/**
 * An {@link ExecutorService} returning {@link ListenableFuture}s.
 */
public interface ListeningExecutorService extends ExecutorService {

    @Override
    <T> ListenableFuture<T> submit(Callable<T> task);

    @Override
    ListenableFuture<?> submit(Runnable task);

    @Override
    <T> ListenableFuture<T> submit(Runnable task, T result);

    <Progress, T> ListenableProgressFuture<Progress, T> submit(ProgressCallable<Progress, T> task);
}

package de.brilaro.core.concurrent;

/**
 * A {@link ListenableFuture} which also reports progress to {@link FutureProgressCallback}s added through
 * {@link #addCallback(FutureCallback)}.
 */
public interface ListenableProgressFuture<Progress, V> extends ListenableFuture<V> {
}

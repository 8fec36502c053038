package de.brilaro.core.concurrent;

/**
 * A {@link FutureCallback} which is also told about the progress of the computation.
 */
public interface FutureProgressCallback<Progress, V> extends FutureCallback<V> {

    void onProgressUpdate(Progress progress);
}

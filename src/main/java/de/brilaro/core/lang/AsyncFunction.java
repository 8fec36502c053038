/*
 * An interface for work that starts from an input and returns a future of its output.
 */
package de.brilaro.core.lang;

import de.brilaro.core.concurrent.ListenableFuture;

/**
 * A function whose output is computed asynchronously.
 */
public interface AsyncFunction<I, O> {

    ListenableFuture<O> apply(I input) throws Exception;
}

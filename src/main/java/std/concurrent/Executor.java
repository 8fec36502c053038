/*
 * Abstracts where a runnable runs: submit returns an ok None when the runnable is accepted and an
 * AsyncErr when it is rejected.
 */
package std.concurrent;

import std.None;
import std.Result;

/**
 * Runs submitted runnables, e.g. on a thread pool or the main thread. A rejected submit is
 * reported as error instead of an exception.
 */
public interface Executor {
    Result<None, AsyncErr> submit(Runnable runnable);
}

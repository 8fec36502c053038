package std.concurrent;

/**
 * An {@link Executor} owning its threads, which can be shut down.
 */
public interface ExecutorService extends Executor {
    /**
     * Runs the submitted tasks, but accepts no new ones.
     */
    void shutdown();

    /**
     * Interrupts the running tasks and drops the waiting ones.
     */
    void shutdownNow();
}

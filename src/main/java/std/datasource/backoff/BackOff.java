package std.datasource.backoff;

/**
 * Tells how long to wait before the next retry.
 */
public interface BackOff {
    /**
     * Milliseconds to wait before the next attempt; Long.MAX_VALUE when no attempt is left.
     */
    long nextBackOffMillis();

    /**
     * Starts counting retries again.
     */
    void reset();
}

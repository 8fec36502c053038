/*
 * A hook for a single stop request, with no result or exception to report.
 */
package std.concurrent;

/**
 * Something running that can be asked to stop.
 */
public interface Interruptible {
    void interrupt();
}

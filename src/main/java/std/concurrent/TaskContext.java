package std.concurrent;

/**
 * Handed to the function of a {@link TaskWithProgress}: publishes its progress and tells whether
 * the task was interrupted.
 */
public interface TaskContext<P> extends Progress<P> {
}

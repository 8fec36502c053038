/*
 * Interface for a task with no result that may throw the checked exception E.
 */
package std;

/**
 * A runnable that may throw the checked exception E.
 */
public interface ExceptionalRunnable<E extends Throwable> {
  void run() throws E;
}

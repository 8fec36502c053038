/*
 * Narrows java.util.concurrent.Callable so that call declares no checked exception.
 */
package std;

/**
 * A task returning a value, without checked exceptions.
 */
public interface Callable<T> extends java.util.concurrent.Callable<T> {
  @Override
  T call();
}

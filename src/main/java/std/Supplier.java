/*
 * Declares a producer whose get takes no argument and returns a T.
 */
package std;

public interface Supplier<T> {
  T get();
}

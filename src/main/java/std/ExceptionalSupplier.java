/*
 * Interface supplying a value of type T that may throw the checked exception E.
 */
package std;

/**
 * A supplier that may throw the checked exception E.
 */
public interface ExceptionalSupplier<T, E extends Throwable> {
  T supply() throws E;
}

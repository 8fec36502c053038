/*
 * Interface for a one-argument function that may throw the checked exception E; R is the result.
 */
package std;

/**
 * A function of one argument that may throw the checked exception E; the result type comes first.
 */
public interface ExceptionalFunction<R, T, E extends Throwable> {
  R apply(T value) throws E;
}

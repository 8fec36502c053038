/*
 * Interface for a one-argument function whose result type R is listed first.
 */
package std;

/**
 * A function of one argument; the result type comes first.
 */
public interface Function<R, T> {
  R apply(T value);
}

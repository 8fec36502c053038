/*
 * A single-method boolean test, used by Result.failIf and recoverIf as their condition.
 */
package std;

/**
 * Tests a value.
 */
public interface Predicate<T> {
  boolean apply(T value);
}

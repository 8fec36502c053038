/*
 * A single-method callback with no result, used by Result.onOk, Result.onErr and Scope listeners.
 */
package std;

/**
 * A function of one argument without a result.
 */
public interface Procedure<T> {
  void apply(T value);
}

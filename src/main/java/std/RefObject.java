/*
 * A mutable holder for one reference that starts as null, so a lambda can pass a value back to the
 * code around it.
 */
package std;

/**
 * A mutable reference, e.g. to hand a value out of a lambda.
 */
public class RefObject<T> {
  private T mValue;

  public RefObject() {
  }

  public RefObject(T value) {
    mValue = value;
  }

  public T get() {
    return mValue;
  }

  public void set(T value) {
    mValue = value;
  }

  @Override
  public String toString() {
    // Prints "null" when nothing was set.
    return String.valueOf(mValue);
  }
}

/*
 * A mutable int box that extends Number. A lambda can capture the box as an effectively final
 * reference, change it through inc, add and the post-increment methods, and the value can then be
 * read through the Number conversions.
 */
package std;

/**
 * A mutable int, e.g. to count inside a lambda.
 */
public class RefInt extends Number {
  private int mValue;

  /**
   * Starts at zero, the default value of an int field.
   */
  public RefInt() {
  }

  public RefInt(int value) {
    mValue = value;
  }

  public int get() {
    return mValue;
  }

  /**
   * Increments by one.
   *
   * @return the new value
   */
  public int inc() {
    // Like add and the post-increment methods, this wraps on overflow: Integer.MAX_VALUE plus one
    // gives Integer.MIN_VALUE.
    return ++mValue;
  }

  /**
   * Adds the given amount.
   *
   * @return the new value
   */
  public int add(int amount) {
    mValue += amount;
    return mValue;
  }

  /**
   * Increments by one.
   *
   * @return the value before the increment
   */
  public int incrementAfter() {
    // Post-increment: with a value of 4 this returns 4 and leaves 5, where inc would return 5.
    return mValue++;
  }

  /**
   * Decrements by one.
   *
   * @return the value before the decrement
   */
  public int decrementAfter() {
    return mValue--;
  }

  @Override
  public int intValue() {
    return mValue;
  }

  @Override
  public long longValue() {
    return mValue;
  }

  @Override
  public float floatValue() {
    return mValue;
  }

  @Override
  public double doubleValue() {
    return mValue;
  }

  @Override
  public String toString() {
    return String.valueOf(mValue);
  }
}

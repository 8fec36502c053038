/*
 * A mutable long box that extends Number, so a lambda can capture it as a final reference and
 * still change it; its conversions follow Java's primitive casts.
 */
package std;

/**
 * A mutable long, e.g. to count inside a lambda.
 */
public class RefLong extends Number {
  private long mValue;

  /**
   * Starts at zero, the default value of a long field.
   */
  public RefLong() {
  }

  public RefLong(long value) {
    mValue = value;
  }

  public long get() {
    return mValue;
  }

  /**
   * Increments by one.
   *
   * @return the new value
   */
  public long inc() {
    return ++mValue;
  }

  /**
   * Adds the given amount.
   *
   * @return the new value
   */
  public long add(long amount) {
    mValue += amount;
    return mValue;
  }

  /**
   * Increments by one.
   *
   * @return the value before the increment
   */
  public long incrementAfter() {
    return mValue++;
  }

  /**
   * Decrements by one.
   *
   * @return the value before the decrement
   */
  public long decrementAfter() {
    return mValue--;
  }

  @Override
  public int intValue() {
    // The cast keeps only the low 32 bits, so 4294967297 (2^32 + 1) gives 1.
    return (int) mValue;
  }

  @Override
  public long longValue() {
    return mValue;
  }

  @Override
  public float floatValue() {
    // Widening to float can round, because float keeps 24 significant bits: 16777217 becomes
    // 16777216.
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

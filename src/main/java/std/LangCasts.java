/*
 * Base class with a checked long-to-int cast; the protected constructor allows subclassing.
 */
package std;

/**
 * Checked numeric casts; the base of {@link Lang}.
 */
public class LangCasts {
  protected LangCasts() {
  }

  /**
   * Casts to int, throwing {@link ArithmeticException} if the value does not fit.
   */
  public static int castInt(long value) {
    // E.g. 2147483648 throws, while -2147483648 still fits.
    if (value < Integer.MIN_VALUE || value > Integer.MAX_VALUE) {
      throw new ArithmeticException("value does not fit into an int: " + value);
    }
    return (int) value;
  }
}

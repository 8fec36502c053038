/*
 * Packs two 4-bit values into one byte and splits them out again.
 */
package std;

/**
 * Packs two 4 bit values (nibbles) into a byte: the low nibble in bits 0-3, the high one in bits
 * 4-7.
 */
public final class Nibble {
  private Nibble() {
    throw new InternalError();
  }

  /**
   * @param low  value 0..15 for bits 0-3
   * @param high value 0..15 for bits 4-7
   */
  public static int createByte(int low, int high) {
    if (low < 0 || low > 15 || high < 0 || high > 15) {
      throw new IllegalArgumentException("nibble out of range: " + low + ", " + high);
    }
    // E.g. low 3 and high 10 give 0xA3 (163).
    return (high << 4) | low;
  }

  public static int low(int b) {
    return b & 0x0F;
  }

  public static int high(int b) {
    // Masking after the shift also works for a sign-extended byte: -93 (0xA3) shifts to -6, and &
    // 0x0F gives 10.
    return (b >> 4) & 0x0F;
  }
}

/*
 * Declares the operations of a value-by-value hash and the supported digest algorithms.
 * Implementations feed each update into the digest, and getHash or getHashBytes end the
 * calculation.
 */
package std;

/**
 * Calculates a hash over a sequence of values. Consecutive values are kept apart (variable length
 * values are prefixed with their length), so "ab","c" and "a","bc" hash differently.
 */
public interface HashCalculator {

  /**
   * Each constant pairs the MessageDigest name with the digest length in bytes. The hex string
   * from getHash has twice that many characters, e.g. 64 for SHA256.
   */
  enum HashAlgorithm {
    MD5("MD5", 16),
    SHA1("SHA-1", 20),
    SHA256("SHA-256", 32);

    private final String mAlgorithmName;
    private final int mSize;

    HashAlgorithm(String algorithmName, int size) {
      mAlgorithmName = algorithmName;
      mSize = size;
    }

    /**
     * @return the name as known to {@link java.security.MessageDigest}
     */
    public String getAlgorithmName() {
      return mAlgorithmName;
    }

    /**
     * @return the length of the hash in bytes
     */
    public int getSize() {
      return mSize;
    }
  }

  void update(byte[] data);

  void update(byte[] data, int offset, int length);

  void update(String value);

  void update(long value);

  void update(int value);

  void update(Enum<?> value);

  void update(Hashable value);

  /**
   * Finishes the calculation and returns the hash as lower case hex string. The calculator is reset
   * afterwards.
   */
  String getHash();

  /**
   * Finishes the calculation and returns the hash bytes. The calculator is reset afterwards.
   */
  byte[] getHashBytes();

  /**
   * Discards everything fed so far without producing a hash.
   */
  void reset();
}

/*
 * Implements HashCalculator on a java.security.MessageDigest chosen by HashAlgorithm, turning each
 * value into bytes before feeding the digest. Ints and longs pass through the shared 8-byte mTmp,
 * so one instance must not be used by several threads at once.
 */
package std;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import io.Base16;

/**
 * {@link HashCalculator} on a {@link MessageDigest}. Numbers are fed in big endian order, strings
 * as UTF-8 prefixed with their byte length, a null string as length -1.
 */
public class DefaultHashCalculator implements HashCalculator {
  private final MessageDigest mDigest;
  private final byte[] mTmp = new byte[8];

  /**
   * A missing algorithm is reported as Panic rather than as a checked exception.
   */
  public DefaultHashCalculator(HashAlgorithm algorithm) {
    try {
      mDigest = MessageDigest.getInstance(algorithm.getAlgorithmName());
    } catch (NoSuchAlgorithmException e) {
      throw new Panic(e);
    }
  }

  @Override
  public void update(byte[] data) {
    mDigest.update(data);
  }

  @Override
  public void update(byte[] data, int offset, int length) {
    mDigest.update(data, offset, length);
  }

  @Override
  public void update(String value) {
    if (value == null) {
      update(-1);
      return;
    }
    // E.g. "ab" feeds 00 00 00 02 and then its two UTF-8 bytes. An empty string feeds only 00 00
    // 00 00, which differs from the -1 fed for null.
    byte[] b = value.getBytes(StandardCharsets.UTF_8);
    update(b.length);
    mDigest.update(b);
  }

  @Override
  public void update(long value) {
    Lang.getBytesBE(value, mTmp, 0);
    mDigest.update(mTmp, 0, 8);
  }

  @Override
  public void update(int value) {
    Lang.getBytesBE(value, mTmp, 0);
    mDigest.update(mTmp, 0, 4);
  }

  @Override
  public void update(Enum<?> value) {
    // The name is qualified by the declaring enum class, so equal constant names of different
    // enums hash differently.
    update(value == null ? null : value.getDeclaringClass().getName() + "." + value.name());
  }

  @Override
  public void update(Hashable value) {
    if (value == null) {
      update(-1);
    } else {
      value.hash(this);
    }
  }

  @Override
  public String getHash() {
    return Base16.encode(getHashBytes());
  }

  @Override
  public byte[] getHashBytes() {
    // digest() also resets the MessageDigest, which is what makes the calculator start over after
    // a hash is read.
    return mDigest.digest();
  }

  @Override
  public void reset() {
    mDigest.reset();
  }
}

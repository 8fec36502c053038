/*
 * Interface for reading bytes by long index; size gives the count and write copies all bytes to a
 * DataOutput.
 */
package std;

import java.io.DataOutput;
import java.io.IOException;

/**
 * Read-only view of a sequence of bytes, addressed by a long index.
 */
public interface ByteArray {
  long size();

  byte get(long index) throws IndexOutOfBoundsException;

  /**
   * Writes all bytes to the given output.
   */
  void write(DataOutput out) throws IOException;
}

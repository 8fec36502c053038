package com.brilaro.wiz;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.LoggerFactory;

/**
 * Creates reusable array allocators.
 */
public class ArrayPoolFactory {
  private static final SimpleAllocPool NO_POOL = new SimpleAllocPool();

  private ArrayPoolFactory() {

  }

  /**
   * As the name implies, no pooling takes place.
   *
   * @return a singleton non pooled instance
   */
  public static ArrayPool noPool() {
    return NO_POOL;
  }

  /**
   * Returns a new instance of the default array pool.
   *
   * @return the new pool
   */
  public static ArrayPool createDefaultPool() {
    return new BufferedPool();
  }

  // keeps a few preallocated arrays of page size for reuse. Requests up to the page size are served
  // from the pool while it has arrays left, anything else is allocated and not pooled.
  private static final class BufferedPool implements ArrayPool {
    /**
     * Three 2 MiB pages are allocated up front, 6 MiB per pool.
     */
    private final int pageSize = 2 * 1024 * 1024;
    private final int max = 3;
    private long cAlloc;
    private long cFree;
    private long cRealAllocs;
    private long cRealAllocBytes;
    private final ArrayList<byte[]> pool;

    public BufferedPool() {
      pool = new ArrayList<>(max);
      for (int i = 0; i < max; i++) {
        pool.add(new byte[pageSize]);
      }
    }

    @Override
    synchronized public byte[] alloc(int size) {
      cAlloc++;
      // A request smaller than a page still gets a full 2 MiB array, so callers must use the
      // requested size, not buffer.length.
      if (size <= pageSize && !pool.isEmpty()) {
        return pool.remove(pool.size() - 1);
      }

      if (pool.isEmpty()) {

      }

      cRealAllocs++;
      cRealAllocBytes += size;
      return new byte[size];
    }

    @Override
    synchronized public void free(byte[] buffer) {
      cFree++;
      // Only full page-sized arrays go back into the pool, capped at max. Any other array is left
      // to the garbage collector.
      if (buffer.length == pageSize && pool.size() < max) {
        pool.add(buffer);
      }
    }

    @Override
    public String toString() {
      return "BufferedPool{" +
              "alloc calls=" + cAlloc +
              ", free calls=" + cFree +
              ", real allocations=" + cRealAllocs +
              ", real allocated bytes=" + cRealAllocBytes +
              '}';
    }
  }

  // keeps freed buffers per size for reuse. When the pooled bytes exceed the max memory size,
  // the pool is trimmed until it is below that size again.
  private static final class SelfLearningPool implements ArrayPool {
    private final HashMap<Integer, List<byte[]>> pool = new HashMap<>();
    private final int maxBytes = 10 * 1024 * 1024;
    private long cTrims;
    private long cAlloc;
    private long cFree;
    private long cRealAllocs;
    private long cRealAllocBytes;
    private int currentBytes;

    @Override
    synchronized public byte[] alloc(int size) {
      cAlloc++;

      List<byte[]> lst = pool.get(size);
      if (lst == null || lst.isEmpty()) {
        // miss
        cRealAllocs++;
        cRealAllocBytes += size;
        return new byte[size];
      } else {
        // hit, take last and remove
        byte[] buf = lst.remove(lst.size() - 1);
        currentBytes -= buf.length;
        return buf;
      }

    }

    @Override
    synchronized public void free(byte[] buffer) {
      cFree++;

      // The size is counted before the buffer is added, so the buffer just freed can itself be
      // trimmed right away.
      currentBytes += buffer.length;
      boolean needTrim = currentBytes > maxBytes;

      List<byte[]> lst = pool.get(buffer.length);
      if (lst == null) {
        lst = new ArrayList<>(5);
        pool.put(buffer.length, lst);
      }

      lst.add(buffer);

      if (needTrim) {
        trimPool();
      }
    }

    private synchronized void trimPool() {
      cTrims++;
      // just make some quite bruteforce (but well distributed) stuff here and we are done
      LoggerFactory.getLogger(getClass()).info("trim pool {} / {} bytes", currentBytes, maxBytes);

      int round = 0;
      // For the first six rounds each size list gives up one buffer per round. After that, lists
      // keep their last buffer, so the loop may never end if single buffers alone exceed maxBytes.
      while (currentBytes > maxBytes) {
        for (Map.Entry<Integer, List<byte[]>> entry : pool.entrySet()) {
          if (round > 5) {
            if (entry.getValue().size() > 1) {
              byte[] buf = entry.getValue().remove(entry.getValue().size() - 1);
              currentBytes -= buf.length;
            }
          } else {
            if (!entry.getValue().isEmpty()) {
              byte[] buf = entry.getValue().remove(entry.getValue().size() - 1);
              currentBytes -= buf.length;
            }
          }
        }
        round++;
      }
    }

    @Override
    public String toString() {
      return "SelfLearningPool{" +
              "alloc calls=" + cAlloc +
              ", free calls=" + cFree +
              ", real allocations=" + cRealAllocs +
              ", trim calls=" + cTrims +
              ", real allocated bytes=" + cRealAllocBytes +
              '}';
    }
  }

  /**
   * Every alloc is a fresh array and free does nothing, so the singleton holds no state and needs
   * no locking.
   */
  private static final class SimpleAllocPool implements ArrayPool {

    @Override
    public byte[] alloc(int size) {
      return new byte[size];
    }

    @Override
    public void free(byte[] buffer) {
      // ignore
    }
  }
}

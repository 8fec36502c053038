/*
 * Static helpers on top of java.util.Collections and arrays: list building, mapping with the
 * project's Function type, array search and concatenation, and map comparison. The private
 * constructor throws, so even reflective instantiation fails.
 */
package std;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Collection helpers complementing {@link java.util.Collections}.
 */
public final class Collections {
  private Collections() {
    throw new InternalError();
  }

  public static <T> List<T> emptyList() {
    return java.util.Collections.emptyList();
  }

  public static <T> List<T> unmodifiableList(List<? extends T> list) {
    return java.util.Collections.unmodifiableList(list);
  }

  /**
   * @return a new mutable list holding the given elements
   */
  @SafeVarargs
  public static <T> List<T> list(T... elements) {
    // Arrays.asList is fixed-size, so it is copied into an ArrayList to allow adding and removing.
    return new ArrayList<>(Arrays.asList(elements));
  }

  /**
   * @return a new list holding f applied to each element, in iteration order
   */
  public static <R, T> List<R> map(Iterable<? extends T> src, Function<R, T> f) {
    // A Collection source reports its size up front, so the result list is allocated once.
    List<R> res = src instanceof Collection ? new ArrayList<>(((Collection<?>) src).size()) : new ArrayList<>();
    for (T t : src) {
      res.add(f.apply(t));
    }
    return res;
  }

  /**
   * Adds f applied to each element of src to dst.
   *
   * @return dst
   */
  public static <R, T, C extends Collection<? super R>> C map(Iterable<? extends T> src, C dst, Function<R, T> f) {
    for (T t : src) {
      dst.add(f.apply(t));
    }
    return dst;
  }

  /**
   * @return the index of the first element equal to value, or -1
   */
  public static <T> int indexOf(T[] array, T value) {
    for (int i = 0; i < array.length; i++) {
      if (Lang.equals(array[i], value)) {
        return i;
      }
    }
    return -1;
  }

  /**
   * @return a new array holding the elements of a followed by those of b
   */
  public static <T> T[] concate(T[] a, T[] b) {
    // copyOf keeps the runtime component type of a, so b's elements must fit it or arraycopy
    // throws ArrayStoreException. E.g. lengths 2 and 3 give a length 5 array with b starting at
    // index 2.
    T[] res = Arrays.copyOf(a, a.length + b.length);
    System.arraycopy(b, 0, res, a.length, b.length);
    return res;
  }

  /**
   * Compares two maps by their keys and values; null maps are only equal to null.
   */
  public static boolean equals(Map<?, ?> a, Map<?, ?> b) {
    if (a == b) {
      return true;
    }
    if (a == null || b == null || a.size() != b.size()) {
      return false;
    }
    for (Map.Entry<?, ?> e : a.entrySet()) {
      // containsKey tells a missing key from a key mapped to null; get alone returns null for
      // both.
      if (!b.containsKey(e.getKey()) || !Lang.equals(e.getValue(), b.get(e.getKey()))) {
        return false;
      }
    }
    return true;
  }
}

/*
 * Keeps a list in comparator order so lookups use binary search; the sorted backing list is the
 * only state. Every insertion goes through add or putElement, which choose the position
 * themselves. AbstractList's set(int, T) and add(int, T) are not overridden and so throw
 * UnsupportedOperationException, which keeps positional writes from breaking the order. Elements
 * comparing equal count as the same key for indexOf, contains, remove, getElement, putElement and
 * removeElement.
 */
package std;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.RandomAccess;

import javax.annotation.Nullable;

/**
 * A list kept sorted by a comparator, so elements are found by binary search. Elements comparing
 * equal are treated as the same element.
 */
public class BinaryArrayList<T> extends AbstractList<T> implements RandomAccess {
  private final List<T> mList;
  private final Comparator<T> mCmp;

  public BinaryArrayList(int capacity, Comparator<T> cmp) {
    mList = new ArrayList<>(capacity);
    mCmp = cmp;
  }

  /**
   * Copies and sorts the given elements.
   */
  public BinaryArrayList(Collection<? extends T> src, Comparator<T> cmp) {
    mList = new ArrayList<>(src);
    mCmp = cmp;
    mList.sort(cmp);
  }

  /**
   * Takes the list as is, without copying or sorting; wrap relies on this.
   */
  private BinaryArrayList(Comparator<T> cmp, List<T> list) {
    mList = list;
    mCmp = cmp;
  }

  /**
   * Uses the given list as the backing list, without copying; it must already be sorted.
   */
  public static <T> BinaryArrayList<T> wrap(List<T> sorted, Comparator<T> cmp) {
    return new BinaryArrayList<>(cmp, sorted);
  }

  /**
   * Returns the backing list itself, so changes through it must keep comparator order or searches
   * give wrong answers.
   */
  protected List<T> getInternalList() {
    return mList;
  }

  public Comparator<T> getComparator() {
    return mCmp;
  }

  @Override
  public T get(int index) {
    return mList.get(index);
  }

  @Override
  public int size() {
    return mList.size();
  }

  /**
   * Inserts the element at its sorted position (after elements comparing equal).
   */
  @Override
  public boolean add(T t) {
    // This is an upper-bound search: lo ends after every element comparing less or equal, so
    // duplicates are allowed and a new equal element goes after them. E.g. adding 3 to [1,3,3,5]:
    // mid 2 (3 ≤ 3) sets lo to 3, then mid 3 (5 > 3) sets hi to 3, so 3 is inserted at index 3.
    int lo = 0;
    int hi = mList.size();
    while (lo < hi) {
      // The unsigned shift halves the sum correctly even if lo + hi overflows int.
      int mid = (lo + hi) >>> 1;
      if (mCmp.compare(mList.get(mid), t) <= 0) {
        lo = mid + 1;
      } else {
        hi = mid;
      }
    }
    mList.add(lo, t);
    modCount++;
    return true;
  }

  @Override
  public T remove(int index) {
    modCount++;
    return mList.remove(index);
  }

  @SuppressWarnings("unchecked")
  @Override
  public boolean remove(Object o) {
    int idx = indexOf(o);
    if (idx < 0) {
      return false;
    }
    remove(idx);
    return true;
  }

  /**
   * Binary search by the comparator.
   *
   * @return the index of an element comparing equal, or -1
   */
  @SuppressWarnings("unchecked")
  @Override
  public int indexOf(Object o) {
    // With duplicates, any one of the equal elements may be found, not necessarily the first.
    int idx = search((T) o);
    return idx >= 0 ? idx : -1;
  }

  @Override
  public boolean contains(Object o) {
    return indexOf(o) >= 0;
  }

  /**
   * Puts the element at its sorted position, replacing an element comparing equal.
   *
   * @return the replaced element or null
   */
  @Nullable
  public T putElement(T t) {
    int idx = search(t);
    if (idx >= 0) {
      // set replaces in place without changing the size, so modCount is not bumped.
      return mList.set(idx, t);
    }
    mList.add(-idx - 1, t);
    modCount++;
    return null;
  }

  /**
   * @return the element comparing equal to the key, or null
   */
  @Nullable
  public T getElement(T key) {
    int idx = search(key);
    return idx >= 0 ? get(idx) : null;
  }

  /**
   * Removes the element comparing equal to the key.
   *
   * @return the removed element or null
   */
  @Nullable
  public T removeElement(T key) {
    int idx = search(key);
    return idx >= 0 ? remove(idx) : null;
  }

  /**
   * @return the index of the key, or (-(insertion point) - 1)
   */
  private int search(T key) {
    int lo = 0;
    int hi = mList.size() - 1;
    while (lo <= hi) {
      int mid = (lo + hi) >>> 1;
      int c = mCmp.compare(mList.get(mid), key);
      if (c < 0) {
        lo = mid + 1;
      } else if (c > 0) {
        hi = mid - 1;
      } else {
        return mid;
      }
    }
    // E.g. [1,3,5] with key 4: mid 1 moves lo to 2, mid 2 moves hi to 1, giving -3; putElement
    // then inserts at -(-3) - 1 = 2.
    return -(lo + 1);
  }
}

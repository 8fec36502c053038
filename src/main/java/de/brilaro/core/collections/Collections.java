/*
 * Static helpers over Iterables and Maps: conversions to lists, sets and sorted forms, filtering
 * and searching, mapping and grouping into maps, and in-place map updates. Most conversion methods
 * return null for null input and hand back the argument itself when it already has the target
 * type, so the caller may receive the same mutable instance. Every map these helpers build is a
 * LinkedHashMap, so iteration follows input order, and it is presized when the input is a List.
 * Counting goes through incrementAndGet, which delegates to mergeAndGet, and valuesEquals uses
 * countOccurrences to compare non-set iterables as multisets.
 */
package de.brilaro.core.collections;

import de.brilaro.core.lang.Function;
import de.brilaro.core.lang.Objects;
import de.brilaro.core.lang.Pair;
import de.brilaro.core.lang.Predicate;
import de.brilaro.core.lang.Predicates;
import de.brilaro.core.lang.Supplier;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import org.jetbrains.annotations.Nullable;

import std.Functions;

public class Collections {
   public static <V> boolean valuesEquals(@Nullable Map<?, ? extends V> a, @Nullable Map<?, ? extends V> b) {
      // Null and empty maps count as the same thing: two empty-or-null maps are equal, and exactly
      // one empty side gives false. Keys are ignored entirely, so {a=1} and {b=1} compare equal.
      if (isEmptyOrNull(a) || isEmptyOrNull(b)) {
         return isEmptyOrNull(a) == isEmptyOrNull(b);
      }
      return valuesEquals(a.values(), b.values());
   }

   public static <V> boolean valuesEquals(@Nullable Iterable<? extends V> a, @Nullable Iterable<? extends V> b) {
      if (isEmptyOrNull(a) || isEmptyOrNull(b)) {
         return isEmptyOrNull(a) == isEmptyOrNull(b);
      }

      // Set equality is used only when both sides are Sets; a Set against a List falls through to
      // counting, so Set{1,2} and List[2,1] both count to {1=1,2=1} and are equal.
      if (a instanceof Set && b instanceof Set) {
         return Objects.equals(a, b);
      }

      // compare as multisets: equal elements with equal counts, independent of order
      Map<? extends V, Integer> occA = countOccurrences(a);
      Map<? extends V, Integer> occB = countOccurrences(b);

      // Map equality ignores insertion order, so [1,2,2] and [2,1,2] give {1=1,2=2} and {2=2,1=1},
      // which are equal, while [1,2] and [1,2,2] differ in the count of 2.
      return Objects.equals(occA, occB);
   }

   public static String toString(Collection<?> collection) {
      StringBuilder sb = new StringBuilder();
      // The header holds the collection's hash code and size, followed by one line per element; a
      // null element makes o.toString() throw NullPointerException.
      sb.append("entries " + collection.hashCode() + " " + collection.size());
      sb.append("\n");
      for (Object o : collection) {
         sb.append("" + o.toString());
         sb.append("\n");
      }
      return sb.toString();
   }

   /**
    * Creates an empty writable list for the given type, even though this is similar to {@link List#of} we don't know
    * the target type for inference until now.
    *
    * @param <T> the type
    * @return an empty list
    */
   public static <T> List<T> emptyList() {
      return new ArrayList<>();
   }

   public static boolean isEmptyOrNull(@Nullable Map<?, ?> map) {
      return map == null || map.isEmpty();
   }

   public static boolean isEmptyOrNull(@Nullable Iterable<?> iterable) {
      if (iterable == null) {
         return true;
      }
      // Collections answer through isEmpty; any other iterable gets a fresh iterator that is only
      // asked hasNext, so no element is consumed.
      if (iterable instanceof Collection) {
         return ((Collection<?>) iterable).isEmpty();
      }
      return !iterable.iterator().hasNext();
   }

   /**
    * @see Arrays#toList(Object[])
    */
   @Deprecated
   @SafeVarargs
   public static <T> List<T> asList(T... e) {
      return Arrays.toList(e);
   }

   public static <T> List<T> asList(Iterable<T> e) {
      if (e == null) {
         return null;
      }
      // The same List instance is returned, so later changes through the result change the
      // argument; newList is the variant that always copies.
      if (e instanceof List) {
         return (List<T>) e;
      }
      if (e instanceof Collection) {
         return new ArrayList<>((Collection<T>) e);
      }
      ArrayList<T> ts = new ArrayList<>();
      for (T e1 : e) {
         ts.add(e1);
      }
      return ts;
   }

   /**
    * Returns the collection as a list, copying it only if it is not already a list.
    *
    * @param e a collection, may be null
    * @param <T> generic
    * @return the same instance if it is a list, otherwise a new list
    */
   public static <T> List<T> asList(Collection<T> e) {
      if (e == null) {
         return null;
      }

      if (e instanceof List) {
         return (List<T>) e;
      }

      return new ArrayList<>(e);
   }

   /**
    * Unlike asList, this copies even when the argument is already a List, so the result is
    * independent of the input.
    */
   public static <T> List<T> newList(Iterable<T> e) {
      if (e == null) {
         return null;
      }
      if (e instanceof Collection) {
         return new ArrayList<>((Collection<T>) e);
      }
      ArrayList<T> ts = new ArrayList<>();
      for (T e1 : e) {
         ts.add(e1);
      }
      return ts;
   }

   public static <T extends Comparable<T>> List<T> asSortedList(Iterable<T> e) {
      if (e == null) {
         return null;
      }
      // Sorting happens on the copy from newList, so the argument keeps its order.
      List<T> ts = newList(e);
      java.util.Collections.sort(ts);
      return ts;
   }

   /**
    * @param e transform iterable into a "real" {@code java.util.set}
    * @param <T> generic instance
    * @return the same instance if it is a set, otherwise a new set
    */
   public static <T> Set<T> asSet(Iterable<T> e) {
      if (e == null) {
         return null;
      }
      // An existing Set is returned as is; anything else goes into a HashSet, which drops
      // duplicates and does not keep iteration order.
      if (e instanceof Set) {
         return (Set<T>) e;
      }
      if (e instanceof Collection) {
         return new HashSet<>((Collection<T>) e);
      }
      Set<T> ts = new HashSet<>();
      for (T e1 : e) {
         ts.add(e1);
      }
      return ts;
   }

   /**
    * @param e transform iterable into a "real" {@code java.util.SortedSet}
    * @param <T> generic instance
    * @return the same instance if it is a sorted set, otherwise a new sorted set
    */
   public static <T> SortedSet<T> asSortedSet(Iterable<T> e) {
      if (e == null) {
         return null;
      }
      // An existing SortedSet keeps its own comparator; otherwise a TreeSet with natural ordering
      // is built, which requires mutually comparable elements and collapses elements that compare
      // equal.
      if (e instanceof SortedSet) {
         return (SortedSet<T>) e;
      }
      if (e instanceof Collection) {
         return new TreeSet<>((Collection<T>) e);
      }
      SortedSet<T> ts = new TreeSet<>();
      for (T e1 : e) {
         ts.add(e1);
      }
      return ts;
   }

   @Deprecated
   @SafeVarargs
   public static <T> List<T> asUnmodifiableList(T... a) {
      if (a == null) {
         return null;
      }
      return java.util.Collections.unmodifiableList(Arrays.toList(a));
   }

   public static <T> T[] asArray(Collection<T> c, T[] a) {
      // The array must have exactly the collection's size; it is filled in iteration order and the
      // same array is returned.
      if (c.size() != a.length) {
         throw new IllegalArgumentException();
      }

      int i = 0;
      for (T o : c) {
         a[i] = o;
         i++;
      }

      return a;
   }

   public static <T> List<T> filter(final Iterable<T> list, final Predicate<T> predicate) {
      List<T> r = new ArrayList<>();
      for (T t : list) {
         if (predicate.apply(t)) {
            r.add(t);
         }
      }
      return r;
   }

   public static <T> List<T> filterNot(final Iterable<T> list, final Predicate<T> predicate) {
      return filter(list, Predicates.not(predicate));
   }

   public static <T> List<T> filterNotNull(final Iterable<T> list) {
      return filter(list, Objects::nonNull);
   }

   public static <T> T first(final Iterable<T> list) {
      Iterator<T> iterator = list.iterator();
      if (iterator.hasNext()) {
         return iterator.next();
      }
      return null;
   }

   public static <T> T first(final Iterable<T> list, final Predicate<T> predicate) {
      for (T t : list) {
         if (predicate.apply(t)) {
            return t;
         }
      }
      return null;
   }

   public static <T> T last(final Iterable<T> list, final Predicate<T> predicate) {
      // asList returns Lists unchanged and copies other iterables, so a ListIterator can start at
      // size and walk backwards to find the last match.
      List<T> l = asList(list);
      ListIterator<T> iterator = l.listIterator(l.size());
      while (iterator.hasPrevious()) {
         final T element = iterator.previous();
         if (predicate.apply(element)) {
            return element;
         }
      }
      return null;
   }

   public static <T> T last(final Iterable<T> list) {
      // Lists are read at the last index directly, other iterables are walked to the end; a null
      // result means either empty input or a null last element.
      if (list instanceof List) {
         List<T> list1 = (List<T>) list;
         return !list1.isEmpty() ? list1.get(list1.size()-1) : null;
      }
      Iterator<T> iterator = list.iterator();
      T last = null;

      while (iterator.hasNext()) {
         last = iterator.next();
      }
      return last;
   }

   public static <T> boolean any(final Iterable<T> list, final Predicate<T> predicate) {
      for (T t : list) {
         if (predicate.apply(t)) {
            return true;
         }
      }
      return false;
   }

   public static <T> boolean all(final Iterable<T> list, final Predicate<T> predicate) {
      for (T t : list) {
         if (!predicate.apply(t)) {
            return false;
         }
      }
      return true;
   }

   public static <T, R> List<R> map(final Iterable<T> list, final Function<T, R> function) {
      List<R> r = new ArrayList<>();
      for (T t : list) {
         r.add(function.apply(t));
      }
      return r;
   }

   public static <K, V, T> Map<K, V> associate(final Iterable<T> list, std.Function<Pair<K, V>, T> converter) {
      // A later pair with an equal key overwrites the value but the key keeps its first position,
      // so (a,1),(b,2),(a,3) yields {a=3,b=2}.
      Map<K, V> r = createLinkedHashMapBySizeOf(list);
      for (T t : list) {
         Pair<K, V> pair = converter.apply(t);
         r.put(pair.getFirst(), pair.getSecond());
      }
      return r;
   }

   public static <K, V> Map<K, V> associateBy(final Iterable<V> list, std.Function<K, V> keySelector) {
      // Elements with equal keys overwrite each other, so only the last element per key survives.
      Map<K, V> r = createLinkedHashMapBySizeOf(list);
      for (V t : list) {
         r.put(keySelector.apply(t), t);
      }
      return r;
   }

   public static <K, V> Map<K, V> associateWith(final Iterable<K> list, std.Function<V, K> valueSelector) {
      Map<K, V> r = createLinkedHashMapBySizeOf(list);
      for (K t : list) {
         r.put(t, valueSelector.apply(t));
      }
      return r;
   }

   public static <K> Map<K, Integer> countOccurrences(final Iterable<K> list) {
      Map<K, Integer> r = createLinkedHashMapBySizeOf(list);
      for (K t : list) {
         // Each element adds 1 to its count, so [x,y,x] yields {x=2,y=1} with keys in
         // first-appearance order.
         incrementAndGet(r, t);
      }

      return r;
   }

   public static <K, T> Map<K, List<T>> groupBy(final Iterable<T> e, std.Function<K, T> keySelector) {
      Map<K, List<T>> r = createLinkedHashMapBySizeOf(e);
      for (T t : e) {
         final K key = keySelector.apply(t);
         // A key's list is created on its first occurrence; keys keep first-appearance order and
         // each list keeps the input order of its elements.
         List<T> list = r.get(key);
         if (list == null) {
            list = new ArrayList<>();
            r.put(key, list);
         }
         list.add(t);
      }
      return r;
   }

   public static <K, T> Map<K, List<T>> groupByMultipleKeys(final Iterable<T> e,
         std.Function<Iterable<K>, T> keySelector) {
      Map<K, List<T>> r = createLinkedHashMapBySizeOf(e);
      for (T t : e) {
         // An element is added once per key returned, so a repeated key adds it twice to that list
         // and an empty key iterable leaves the element out entirely.
         final Iterable<K> keys = keySelector.apply(t);
         for (K key : keys) {
            List<T> list = r.get(key);
            if (list == null) {
               list = new ArrayList<>();
               r.put(key, list);
            }
            list.add(t);
         }
      }
      return r;
   }

   public static <R, T> List<R> flatMap(final Iterable<T> list, std.Function<Iterable<R>, T> function) {
      List<R> r = new ArrayList<>();
      for (T t : list) {
         for (R o : function.apply(t)) {
            r.add(o);
         }
      }
      return r;
   }

   public static <T> List<List<T>> chunked(final Iterable<T> list, int chunkSize) {
      List<List<T>> r = new ArrayList<>();
      List<T> tmpChunk = null;
      for (T t : list) {
         // A new chunk starts when none exists yet or the current one is full, so 5 elements with
         // size 2 give [[1,2],[3,4],[5]]; a chunkSize of zero or less never matches the size after
         // the first add, so everything lands in one chunk.
         if (tmpChunk == null || tmpChunk.size() == chunkSize) {
            tmpChunk = new ArrayList<>();
            r.add(tmpChunk);
         }
         tmpChunk.add(t);
      }
      return r;
   }

   @SafeVarargs
   public static <T> List<T> concat(final Iterable<? extends T>... lists) {
      ArrayList<T> r = new ArrayList<>();
      for (Iterable<? extends T> list : lists) {
         addAll(r, list);
      }
      return r;
   }

   @SafeVarargs
   public static <T> SortedSet<T> union(final Iterable<? extends T>... lists) {
      // TreeSet with natural ordering both sorts the result and drops elements that compare equal
      // across all inputs.
      TreeSet<T> r = new TreeSet<>();
      for (Iterable<? extends T> list : lists) {
         addAll(r, list);
      }
      return r;
   }

   public static <T> boolean addIfNotNull(Collection<T> collection, T element) {
      if (element != null) {
         return collection.add(element);
      }
      return false;
   }

   public static <T> boolean addAll(Collection<T> collection, Iterable<? extends T> list) {
      // For Collections the result comes from addAll; for other iterables it is true whenever the
      // iterable yielded at least one element.
      if (list instanceof Collection) {
         return collection.addAll((Collection<T>) list);
      }
      boolean modified = false;
      for (T e : list) {
         collection.add(e);
         modified = true;
      }
      return modified;
   }

   public static <T> boolean removeIf(Iterable<T> list, Predicate<T> predicate) {
      java.util.Objects.requireNonNull(predicate);
      boolean removed = false;
      // Removal goes through Iterator.remove, so the iterable's iterator must support removal;
      // iteration continues to remove every match.
      final Iterator<T> each = list.iterator();
      while (each.hasNext()) {
         if (predicate.apply(each.next())) {
            each.remove();
            removed = true;
         }
      }
      return removed;
   }

   public static <T> boolean removeIfFirst(Iterable<T> list, Predicate<T> predicate) {
      java.util.Objects.requireNonNull(predicate);
      final Iterator<T> each = list.iterator();
      while (each.hasNext()) {
         // Stops after the first matching element is removed, leaving later matches in place.
         if (predicate.apply(each.next())) {
            each.remove();
            return true;
         }
      }
      return false;
   }

   private static <K, V> Map<K, V> createLinkedHashMapBySizeOf(Iterable<?> list) {
      // Only Lists give a capacity hint; other iterables start with the default capacity since
      // their size is unknown without iterating.
      if (list instanceof List) {
         return new LinkedHashMap<>(((List<?>) list).size());
      }
      return new LinkedHashMap<>();
   }

   private static <K, V> Map<K, V> createLinkedHashMapBySizeOf(Map<?, ?> list) {
      return new LinkedHashMap<>(list.size());
   }

   public static <K extends Comparable, V> SortedMap<K, V> asSortedMap(Map<K, V> map) {
      if (map == null) {
         return null;
      }
      // An existing SortedMap is returned as is; otherwise a TreeMap copy orders keys by their
      // natural ordering.
      if (map instanceof SortedMap) {
         return (SortedMap<K, V>) map;
      }
      return new TreeMap<>(map);
   }

   public static <K, V, R> Map<K, R> mapValues(Map<K, V> map, std.Function<R, V> transform) {
      Map<K, R> r = createLinkedHashMapBySizeOf(map);
      for (Map.Entry<K, V> e : map.entrySet()) {
         r.put(e.getKey(), transform.apply(e.getValue()));
      }
      return r;
   }

   /**
    * The last added map has higher priority for merge behaviour.
    */
   @SafeVarargs
   public static <K, V> Map<K, V> combine(Map<? extends K, ? extends V>... maps) {
      Map<K, V> res = new LinkedHashMap<>();
      // Maps are applied in argument order, so combine({a=1},{a=2,b=3}) yields {a=2,b=3}.
      for (Map<? extends K, ? extends V> map : maps) {
         res.putAll(map);
      }
      return res;
   }

   /**
    * Combines the given maps, merging the values of equal keys with the given merge function.
    */
   @SafeVarargs
   public static <K, V> Map<K, V> mergeCombine(Functions.Function2<? extends V, ? super V, ? super V> merge,
         Map<? extends K, ? extends V>... maps) {
      Map<K, V> res = new LinkedHashMap<>();
      for (Map<? extends K, ? extends V> map : maps) {
         for (Map.Entry<? extends K, ? extends V> e : map.entrySet()) {
            // Each entry is merged into the result one by one; with a summing merge, ({a=1},{a=2})
            // yields {a=3}.
            mergeAndGet(res, e.getKey(), e.getValue(), merge);
         }
      }
      return res;
   }

   /**
    * Merges the given key/value into the given map. If a value is already present, the merge function combines the
    * old and the new value; a null result removes the key. Returns the resulting value.
    */
   public static <K, V> V mergeAndGet(Map<K, V> map, K key, V value,
         Functions.Function2<? extends V, ? super V, ? super V> merge) {
      @SuppressWarnings({"unchecked"})
      Functions.Function2<V, V, V> wrapper = (Functions.Function2<V, V, V>) merge;
      java.util.Objects.requireNonNull(wrapper);
      // A null value is rejected up front, so a null can only enter the map as a merge result,
      // which removes the key instead.
      java.util.Objects.requireNonNull(value);
      V old = map.get(key);
      // The merge runs only when a non-null old value exists; a stored null counts as absent and
      // is simply replaced by the new value.
      value = (old != null) ? wrapper.apply(old, value) : value;
      if (value == null) {
         map.remove(key);
      } else {
         map.put(key, value);
      }
      return value;
   }

   public static <K, V> V updateAndGet(Map<K, V> updates, K key, Function<? super V, ? extends V> update) {
      // The update receives null for a missing key, and its result is stored even when it is null.
      V v = update.apply(updates.get(key));
      updates.put(key, v);
      return v;
   }

   public static <K> int incrementAndGet(Map<K, Integer> map, K key, int amount) {
      // The sum never yields null, so the result unboxes to int; an absent key starts at the
      // amount, so incrementing x twice by 1 and 3 gives 1 then 4.
      return mergeAndGet(map, key, amount, (o1, o2) -> o1 + o2);
   }

   public static <K> int incrementAndGet(Map<K, Integer> map, K key) {
      return incrementAndGet(map, key, 1);
   }

   public static <V> V getOrDefault(Map<?, V> map, Object key, V defaultValue) {
      V value = map.get(key);
      // containsKey separates a stored null from a missing key, so {k=null} returns null rather
      // than the default.
      return (value != null || map.containsKey(key))
            ? value
            : defaultValue;

   }

   public static <K, V> V getOrPut(Map<K, V> map, K key, Supplier<? extends V> computeFunction) {
      java.util.Objects.requireNonNull(computeFunction);
      V existing = map.get(key);
      // A stored null is treated as absent, so the supplier runs and its value is stored; if it
      // returns null, the next call runs it again.
      if (existing == null) {
         V value = computeFunction.get();
         map.put(key, value);
         return value;
      }
      return existing;
   }
}

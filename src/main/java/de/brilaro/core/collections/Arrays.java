package de.brilaro.core.collections;

import de.brilaro.core.lang.Objects;
import de.brilaro.core.lang.Predicate;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.TreeSet;

public class Arrays {
   private static final String HEXES = "0123456789ABCDEF";

   /**
    * Joins the characters with sep between neighbours but not after the last; an empty array gives
    * an empty string.
    */
   public static String implode(char[] c, String sep) {
      StringBuilder builder = new StringBuilder(c.length + c.length * sep.length());
      for (int i = 0; i < c.length; i++) {
         builder.append(c[i]);
         if (i < c.length - 1) {
            builder.append(sep);
         }
      }
      return builder.toString();
   }

   /**
    * Same as the char variant but appends each int in decimal, so {1, 23} with "," gives "1,23".
    */
   public static String implode(int[] c, String sep) {
      StringBuilder builder = new StringBuilder(c.length + c.length * sep.length());
      for (int i = 0; i < c.length; i++) {
         builder.append(c[i]);
         if (i < c.length - 1) {
            builder.append(sep);
         }
      }
      return builder.toString();
   }

   /**
    * Requires equal lengths so every slot of dst is overwritten and none is left stale.
    */
   public static void copyAll(float[] src, float[] dst) {
      if (src.length != dst.length) {
         throw new IllegalArgumentException("src and dst lengths must be equal");
      }
      System.arraycopy(src, 0, dst, 0, src.length);
   }

   /**
    * Pads with zeros when newLength exceeds the original and truncates when it is shorter.
    */
   public static byte[] copyOf(byte[] original, int newLength) {
      if (newLength < 0) {
         throw new NegativeArraySizeException();
      }
      return copyOfRange(original, 0, newLength);
   }

   /**
    * The result always has end - start bytes; only the part that overlaps original is copied, the
    * rest stays zero.
    */
   public static byte[] copyOfRange(byte[] original, int start, int end) {
      if (start > end) {
         throw new IllegalArgumentException();
      }
      int origLength = original.length;
      // Only start is bounds checked, so end may run past the original length and produce zero
      // padding.
      if (start < 0 || start > origLength) {
         throw new ArrayIndexOutOfBoundsException();
      }

      int resultLength = end - start;
      // With 10 bytes, start 8 and end 12, resultLength is 4 but only 2 bytes are copied.
      int copyLength = Math.min(resultLength, origLength - start);
      byte[] result = new byte[resultLength];
      System.arraycopy(original, start, result, 0, copyLength);
      return result;
   }

   public static boolean contains(int[] value, int search) {
      for (int i = 0, length = value.length; i < value.length; i++) {
         if (value[i] == search) {
            return true;
         }
      }
      return false;
   }

   /**
    * Matches by identity or equals, so a null search finds a null element.
    */
   public static boolean contains(Object[] value, Object search) {
      for (int i = 0, length = value.length; i < length; i++) {
         if (value[i] == search || (value[i] != null && value[i].equals(search))) {
            return true;
         }
      }
      return false;
   }

   /**
    * Null elements are skipped; a null search never matches because equalsIgnoreCase returns false
    * for null.
    */
   public static boolean containsIgnoreCase(String[] value, String search) {
      for (String o : value) {
         if (o != null && o.equalsIgnoreCase(search)) {
            return true;
         }
      }
      return false;
   }


   /**
    * A null array yields null rather than an empty list; the list is a mutable copy, not a view of
    * e.
    */
   @SafeVarargs
   public static <E> List<E> toList(E... e) {
      if (e == null) {
         return null;
      }
      ArrayList<E> es = new ArrayList<>(e.length);
      for (E e1 : e) {
         es.add(e1);
      }
      return es;
   }

   /**
    * merged into Array.toList see toList
    */
   @Deprecated
   @SafeVarargs
   public static <E> List<E> asList(E... a) {
      return toList(a);
   }

   /**
    * Returns an unmodifiable List of fixed size containing the elements in this array. The list is serializable and
    * implements {@link java.util.RandomAccess}.
    *
    * @param a the array backing the list.
    * @param <T> the generic type
    * @return a List view of the given array.
    * @see java.util.List
    */
   @SafeVarargs
   public static <T> List<T> asUnmodifiableList(T... a) {
      if (a == null) {
         return null;
      }
      return java.util.Collections.unmodifiableList(java.util.Arrays.asList(a));
   }

   /**
    * Each position swaps with a random index over the whole array, not a shrinking range, so the
    * permutations are not equally likely.
    */
   public static void shuffle(Object[] array) {
      Random random = new Random();
      for (int i = 0; i < array.length; i++) {
         int j = random.nextInt(array.length);
         Object tmp = array[i];
         array[i] = array[j];
         array[j] = tmp;
      }
   }

   /**
    * Encodes the bytes into a hexadecimal notation.
    *
    * @param bytes the bytes to encode, may be null
    * @return the upper case hex string or null if bytes is null
    */
   public static String getHex(byte[] bytes) {
      if (bytes == null) {
         return null;
      }
      StringBuilder sb = new StringBuilder(2 * bytes.length);
      for (final byte b : bytes) {
         // Masks before shifting so the sign bit of a negative byte cannot leak in; the byte -1
         // becomes "FF".
         sb.append(HEXES.charAt((b & 0xF0) >> 4)).append(HEXES.charAt((b & 0x0F)));
      }
      return sb.toString();
   }

   /**
    * Compares bytes as unsigned values 0..255, so 0x80 sorts above 0x7F.
    */
   public static int compareTo(byte[] bytes1, byte[] bytes2) {
      final int length1 = bytes1.length, length2 = bytes2.length;
      int value1, value2;
      // missing bytes of the shorter array are treated as 0
      for (int i = 0, n = Math.max(length1, length2); i < n; i++) {
         value1 = 0;
         if (i < length1) {
            value1 = 0xff & bytes1[i];
         }
         value2 = 0;
         if (i < length2) {
            value2 = 0xff & bytes2[i];
         }
         if (value1 > value2) {
            return +1;
         } else if (value2 > value1) {
            return -1;
         }
      }
      return 0; // everything equal
   }

   /**
    * Concat two sets of data together and return a sorted array which is a concatenation of all unique objects, using
    * the provided comparator to identify duplicates
    */
   public static <T> T[] joinSets(Comparator<T> comparator, T[] a, T... b) {
      // With nothing to add, a is returned as is, unsorted and with its duplicates.
      if (b == null || b.length == 0) {
         return a;
      }
      // The comparator alone decides duplicates; among equal elements the first one added, from a,
      // is kept.
      TreeSet<T> set = new TreeSet<>(comparator);
      set.addAll(toList(a));
      set.addAll(toList(b));
      // The component type of a sets the result type, so every element of b must fit into an array
      // of that type.
      return set.toArray((T[]) Array.newInstance(a.getClass().getComponentType(), set.size()));
   }

   public static <T extends Comparable> T[] joinSets(T[] a, T... b) {
      return joinSets((o1, o2) -> o1.compareTo(o2), a, b);
   }

   /**
    * Copy on write helper which creates a copy of the old array, applies a mutator to modify it and creates the new
    * array.
    *
    * @param array input array which holds at least the type
    * @param mutator callback for modification
    * @param <T> generic
    * @return a new array instance output
    */
   public static <T> T[] cow(T[] array, ArrayListMutator<T> mutator) {
      // The copy keeps the input array unchanged; array must not be null because its class fixes
      // the result type.
      ArrayList<T> temp = new ArrayList<>(toList(array));
      mutator.mutate(temp);
      return temp.toArray((T[]) Array.newInstance(array.getClass().getComponentType(), temp.size()));
   }

   /**
    * The result takes the runtime type of first, so elements of second must be assignable to it.
    */
   public static <T> T[] concat(T[] first, T... second) {
      T[] result = java.util.Arrays.copyOf(first, first.length + second.length);
      System.arraycopy(second, 0, result, first.length, second.length);
      return result;
   }

   public static Integer[] toWrapperArray(int[] value) {
      if (value == null) {
         return null;
      }
      Integer[] arr = new Integer[value.length];
      for (int i = 0; i < value.length; i++) {
         arr[i] = value[i];
      }
      return arr;
   }

   /**
    * Returns true if one of the other values is equal to the base, otherwise returns false. Is a rather convenience
    * method for better code readability.
    *
    * @param base must not null
    * @param others may be null
    * @param <V> generic
    * @return information output
    */
   public static <V> boolean anyEquals(V base, Object... others) {
      // A null others array causes a NullPointerException, while null elements inside it are
      // compared normally.
      for (Object other : others) {
         if (Objects.equals(base, other)) {
            return true;
         }
      }
      return false;
   }

   /**
    * Like coalesce, however, needs to calculate the effective first non-null element already and does not supply it by
    * a closure.
    *
    * @param values the first non null value or null when everything is null
    * @param <V> generic
    * @return data output
    */
   public static <V> V firstNonNull(V... values) {
      // Returns null for an empty array as well as for all-null values.
      for (V value : values) {
         if (value != null) {
            return value;
         }
      }
      return null;
   }

   public static <T> boolean any(final T[] list, final Predicate<T> predicate) {
      for (T t : list) {
         if (predicate.apply(t)) {
            return true;
         }
      }
      return false;
   }

   public static <T> boolean all(final T[] list, final Predicate<T> predicate) {
      for (T t : list) {
         if (!predicate.apply(t)) {
            return false;
         }
      }
      return true;
   }

   public interface ArrayListMutator<T> {
      void mutate(ArrayList<T> temp);
   }
}

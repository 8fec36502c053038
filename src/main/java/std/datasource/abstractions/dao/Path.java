package std.datasource.abstractions.dao;

import de.brilaro.core.json.JSONArray;
import de.brilaro.core.json.JSONException;
import de.brilaro.core.json.JSONObject;

import java.io.File;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Iterator;

import org.slf4j.LoggerFactory;

import std.FeaturesLang;
import std.HashCalculator;
import std.Hashable;
import std.Optional;
import std.Strings;
import std.datasource.implementations.VFSUnix;

/**
 * A path defines an abstract and invariant location expression, relative to a data source or
 * from a perspective.
 */
public final class Path implements Iterable<Path>, Comparable<Path>, Serializable, Hashable {
   /**
    * Shared empty array backing ROOT and every null-element Path; it is never written to.
    */
   private final static String[] EMPTY = new String[0];
   private final static Path ROOT = new Path(EMPTY);

   private final String[] mElements;

   /**
    * Internal constructor
    *
    * @param elements the array of individual path elements (including name).
    */
   Path(String[] elements) {
      // Null becomes the root. Unlike Id, a Path segment must also be non-empty, but that is
      // checked only in debug builds.
      if (elements == null) {
         elements = EMPTY;
      }

      // Stored without copying; the package-private constructor and getElementsInternal share the
      // array with Id.
      mElements = elements;

      if (FeaturesLang.Debug.isActive()) {
         for (String el : elements) {
            if (el == null || el.length() == 0) {
               throw new IllegalArgumentException("the elements are invalid " + Arrays.toString(elements));
            }
            if (el.indexOf('/') != -1) {
               throw new IllegalArgumentException("segments may not contain / " + el);
            }
         }
      }
   }

   /**
    * Exposes the live array for the Id conversion; callers must not modify it.
    */
   String[] getElementsInternal() {
      return mElements;
   }

   public static Path getRoot() {
      return ROOT;
   }

   public Id toId(String vfs) {
      return new Id(vfs, mElements, "");
   }

   /**
    * Creates a new Path with the given segments
    *
    * @param elements the segments, which are defensively copied
    * @return a new Path
    * @throws IllegalArgumentException if any element is null, empty or contains a '/', when debugging is active
    */
   public static Path create(String... elements) {
      // Defensive copy so the caller's varargs array cannot alter the Path later.
      String[] x = new String[elements.length];
      System.arraycopy(elements, 0, x, 0, elements.length);
      return new Path(x);
   }

   public static Path fromFile(File file) {
      return VFSUnix.createFromFile(file);
   }


   /**
    * Merges the given paths into a new one. The individual paths are copied piece by piece in order.
    *
    * @param ids the ids to merge (appended at each individual)
    * @return the merged path
    */
   public static Path merge(Path... ids) {
      // The first pass sizes the array exactly and the second copies segments in argument order;
      // no arguments yields an empty Path.
      int count = 0;
      for (Path id : ids) {
         count += id.mElements.length;
      }
      String[] merged = new String[count];
      int idx = 0;
      for (Path lid : ids) {
         for (String el : lid.mElements) {
            merged[idx] = el;
            idx++;
         }
      }

      return new Path(merged);
   }

   /**
    * Quick factory method to create a new Path by attaching the new element(s) at the given parent.
    *
    * @param parent   the origin parent
    * @param elements the elements to add
    * @return the new id
    */
   public static Path createChild(Path parent, String... elements) {
      String[] newElements = new String[parent.mElements.length + elements.length];

      System.arraycopy(parent.mElements, 0, newElements, 0, parent.mElements.length);
      System.arraycopy(elements, 0, newElements, parent.mElements.length, elements.length);
      return new Path(newElements);
   }

   public static Optional<Path> parse(JSONObject object) {
      try {
         // Only "p" is read, so the JSON form of an Id also parses, losing its data source id and
         // fragment.
         JSONArray pathArr = object.getJSONArray("p");

         String[] path = new String[pathArr.length()];
         for (int i = 0; i < path.length; i++) {
            path[i] = pathArr.getString(i);
         }

         return Optional.some(new Path(path));
      } catch (JSONException e) {
         if (FeaturesLang.Debug.isActive()) {
            LoggerFactory.getLogger(Id.class).warn("cannot parse as a json Id: {} reason: {}", object, e);
         }
         return Optional.none();
      }
   }

   /**
    * Tries to parse the given character sequence. Currently these sequences are supported, in this
    * strict order:
    * <ol>
    * <li>json representation Json</li>
    * <li>string representation starting with <code>vfs://</code>, whose first segment is dropped</li>
    * <li>any other <code>/</code> separated string</li>
    * </ol>
    *
    * @param json the sequence to parse, may be null
    * @return the parsed path or none
    */
   public static Optional<Path> parse(CharSequence json) {
      if (json == null) {
         return Optional.none();
      }

      String jsonStr = json.toString();
      if (jsonStr.startsWith("{")) {
         try {
            return parse(new JSONObject(jsonStr));
         } catch (JSONException e) {
            if (FeaturesLang.Debug.isActive()) {
               LoggerFactory.getLogger(Path.class).warn("cannot parse as a json Id: {} reason: {}", json, e);
            }
            return Optional.none();
         }
      } else if (jsonStr.startsWith("vfs://")) {
         jsonStr = jsonStr.substring("vfs://".length());

         String[] els = Strings.split(jsonStr, '/');
         if (els.length == 0) {
            // nothing follows the scheme, not even a data source id
            return Optional.none();
         }

         String vfsId = els[0];
         String[] path = new String[els.length - 1];
         for (int i = 0; i < path.length; i++) {
            path[i] = els[i + 1];
         }

         return Optional.some(new Path(path));
      } else {
         // Any other string, including a relative "a/b", is split; a leading '/' only parses if
         // Strings.split does not produce an empty entry, which the debug check would reject.
         String[] els = Strings.split(jsonStr, '/');
         if (els.length == 0) {
            return Optional.none();
         }
         return Optional.some(new Path(els));
      }
   }

   /**
    * Same as merge, with this path as the first one.
    *
    * @param others the paths to append
    * @return the merged path
    */
   public Path concate(Path... others) {
      // Equivalent to merge(this, others...), with one intermediate Path.
      return merge(this, merge(others));
   }

   /**
    * Strips all common elements from this id, with respect to the given other id
    *
    * @param other the path whose common prefix is stripped
    * @return the relative path
    */
   public Path relativeTo(Path other) {
      // Measures the common leading run. For example, a/b/c relative to a/x gives b/c; with no
      // shared prefix, this instance is returned unchanged.
      int l = Math.min(mElements.length, other.mElements.length);
      int startIdx = 0;
      for (int i = 0; i < l; i++) {
         if (mElements[i].equals(other.mElements[i])) {
            startIdx++;
         } else {
            break;
         }
      }

      if (startIdx == 0) {
         return this;
      }

      String[] newPath = new String[mElements.length - startIdx];
      for (int i = startIdx; i < mElements.length; i++) {
         newPath[i - startIdx] = mElements[i];
      }

      return new Path(newPath);
   }


   /**
    * Enumerates all elements, starting with the most shortest prefix element to the full path.
    *
    * @return an enumeration from root to leaf
    */
   @Override
   public Iterator<Path> iterator() {
      return new Iterator<Path>() {

         int idx = 0;

         @Override
         public boolean hasNext() {
            return idx < mElements.length;
         }

         @Override
         public Path next() {
            // The final step reuses this instance; earlier steps allocate prefix copies, so a path
            // of n segments yields n Paths.
            if (idx == mElements.length - 1) {
               idx++;
               // on the last one, we can safely use this
               return Path.this;
            }
            String[] x = new String[idx + 1];
            System.arraycopy(mElements, 0, x, 0, idx + 1);
            idx++;
            return new Path(x);
         }
      };
   }


   /**
    * Joins the individual elements with the given separator character. The root is represented by an
    * empty value. Therefore join("/") will return at least on "/" for a path with the same length
    * as the root path.
    *
    * @return the joined path
    */
   public String join(String sep) {
      StringBuilder sb = new StringBuilder();

      for (String e : mElements) {
         sb.append(sep);
         sb.append(e);
      }

      // The root joins to the bare separator, so toString() of the root is "/".
      if (mElements.length == 0) {
         sb.append(sep);
      } else if (sep.length() == 1 && sb.charAt(sb.length() - 1) == sep.charAt(0)) {
         sb.setLength(sb.length() - 1);
      }


      return sb.toString();
   }

   /**
    * Returns true if this path starts with that one. This is a more or less fast cut by checking the
    * count of elements at first and iterating over all elements and comparing them. False is the
    * counter return value otherwise.
    *
    * @param that the other path to compare
    * @return true if this path starts with that one
    */
   public boolean startsWith(Path that) {
      // Bails out early when that is longer; an empty that is a prefix of every path.
      if (that.mElements.length > this.mElements.length) {
         return false;
      }

      for (int i = 0; i < that.mElements.length; i++) {
         if (!that.mElements[i].equals(this.mElements[i])) {
            return false;
         }
      }

      return true;
   }

   /**
    * Returns the path which would be the parent in a structural sense. This is again an invariant
    * and not mutable path.
    *
    * @return the optional parent.
    */
   public Optional<Path> getParent() {
      if (mElements.length == 0) {
         return Optional.none();
      }
      String[] x = new String[mElements.length - 1];
      System.arraycopy(mElements, 0, x, 0, mElements.length - 1);
      return Optional.<Path>some(new Path(x));
   }


   public String getName() {
      if (mElements.length == 0) {
         return "";
      }
      return mElements[mElements.length - 1];
   }

   public int getSegmentCount() {
      return mElements.length;
   }

   public String getSegment(int i) throws IndexOutOfBoundsException {
      return mElements[i];
   }

   public Path setName(String name) {
      // Copies before replacing so this Path stays unchanged. On the root, x.length - 1 is -1 and
      // this throws ArrayIndexOutOfBoundsException.
      String[] x = new String[mElements.length];
      System.arraycopy(mElements, 0, x, 0, mElements.length);
      x[x.length - 1] = name;
      return new Path(x);
   }

   /**
    * Returns the json object, ready to be converted into a string or transferred to a client in
    * an opaque way or as a data blob in the database.
    */
   public String toJson() {
      JSONObject json = new JSONObject();
      toJson(json);
      return json.toString();
   }

   public void toJson(JSONObject json) {
      json.put("p", new JSONArray(mElements));
   }

   /**
    * Returns the real path string, which is same as {@link #join(String)} with "/" as the separator
    *
    * @return the joined path
    */
   @Override
   public String toString() {
      return join("/");
   }

   @Override
   public int compareTo(Path o) {
      // A shorter path sorts before a longer one with the same leading segments; for example a
      // sorts before a/b.
      int ijminus = mElements.length - o.mElements.length;
      int minLen = Math.min(mElements.length, o.mElements.length);
      for (int i = 0; i < minLen; i++) {
         int d = mElements[i].compareTo(o.mElements[i]);
         if (d != 0) {
            return d;
         }
      }

      return ijminus;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      Path path = (Path) o;

      return Arrays.equals(mElements, path.mElements);
   }

   @Override
   public int hashCode() {
      return Arrays.hashCode(mElements);
   }

   @Override
   public void hash(HashCalculator h) {
      // Only segments are fed in, with no count or marker, so the result depends on how
      // HashCalculator separates consecutive updates.
      for (String s : mElements) {
         h.update(s);
      }
   }
}

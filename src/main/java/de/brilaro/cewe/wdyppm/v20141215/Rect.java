/*
 * Keeps a rectangle as four float edges, which the reflective XML serializer writes as attributes
 * of a rect element, and converts it to and from RectF. Width and height are computed from the
 * edges on every call, so the setters never have to keep them in step. Equality, hashCode and the
 * HashCalculator hash all read the same four edges.
 */
package de.brilaro.cewe.wdyppm.v20141215;

import com.brilaro.wdg.RectF;

import de.brilaro.core.lang.HashCalculator;
import de.brilaro.core.lang.Hashable;
import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

/**
 * Axis-aligned rect stored as edges, not origin plus size. Width and height are derived and may be
 * negative if the edges are not sorted.
 */
@Root(name = "rect")
public class Rect implements Hashable {
   @Attribute
   private float left;
   @Attribute
   private float top;
   @Attribute
   private float right;
   @Attribute
   private float bottom;


   /**
    * Leaves all four edges at 0, an empty rect at the origin.
    */
   public Rect() {

   }

   public Rect(Rect other) {
      // Copies under the other rect's monitor, so a writer that synchronizes on the same rect
      // cannot leave this copy with a mix of old and new edges. Setters here do not lock, so this
      // only helps callers that lock themselves.
      synchronized (other) {
         this.left = other.getLeft();
         this.right = other.getRight();
         this.top = other.getTop();
         this.bottom = other.getBottom();
      }
   }

   /**
    * Takes the edges in left, top, right, bottom order, the same order RectF and hash use; nothing
    * checks that left <= right.
    */
   public Rect(float left, float top, float right, float bottom) {
      this.left = left;
      this.top = top;
      this.right = right;
      this.bottom = bottom;
   }

   /**
    * Package-level shortcut for the copy constructor; the copy shares no state with origin,
    * because the edges are primitives.
    */
   static Rect createCopy(Rect origin) {
      return new Rect(origin);
   }


   public float getLeft() {
      return left;
   }

   public void setLeft(float left) {
      this.left = left;
   }

   public float getTop() {
      return top;
   }

   public void setTop(float top) {
      this.top = top;
   }

   public float getRight() {
      return right;
   }

   public void setRight(float right) {
      this.right = right;
   }

   public float getBottom() {
      return bottom;
   }

   public void setBottom(float bottom) {
      this.bottom = bottom;
   }

   /**
    * Example: left 10 and right 4 give width -6, because nothing reorders the edges.
    */
   public float getWidth() {
      return right - left;
   }

   public float getHeight() {
      return bottom - top;
   }

   /**
    * Returns a new RectF on each call, so changing it leaves this rect untouched.
    */
   public RectF asRectF() {
      return new RectF(left, top, right, bottom);
   }

   /**
    * Copies the RectF's edges as they are, without reordering; a null argument throws
    * NullPointerException.
    */
   public void set(RectF other) {
      left = other.left;
      top = other.top;
      right = other.right;
      bottom = other.bottom;
   }


   @Override
   public void hash(HashCalculator update) {
      // The edge order left, top, right, bottom is part of the hash, so two rects with the same
      // edges swapped hash differently.
      update.update(left);
      update.update(top);
      update.update(right);
      update.update(bottom);
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      // Because the classes must match exactly, an instance of a subclass never equals a plain
      // Rect.
      if (o == null || getClass() != o.getClass()) return false;

      Rect otherRect = (Rect) o;

      // Float.compare treats NaN as equal to NaN and 0.0 as different from -0.0, so equality stays
      // consistent with hashCode.
      if (Float.compare(otherRect.left, left) != 0) return false;
      if (Float.compare(otherRect.top, top) != 0) return false;
      if (Float.compare(otherRect.right, right) != 0) return false;
      return Float.compare(otherRect.bottom, bottom) == 0;

   }

   @Override
   public int hashCode() {
      // The +0.0f test hashes 0.0 and -0.0 alike, but equals still tells them apart, which keeps
      // the contract because equal rects always get equal hashes.
      int result = (left != +0.0f ? Float.floatToIntBits(left) : 0);
      result = 31 * result + (top != +0.0f ? Float.floatToIntBits(top) : 0);
      result = 31 * result + (right != +0.0f ? Float.floatToIntBits(right) : 0);
      result = 31 * result + (bottom != +0.0f ? Float.floatToIntBits(bottom) : 0);
      return result;
   }
}

/*
 * Lays out a horizontal list in which every item occupies a slot of the same width, mChildWidth,
 * so positions come from arithmetic on pos * (mChildWidth + mPaddingInner) instead of a per-item
 * width cache. setChildSize has to supply the slot size before layout, and fillList divides by
 * mChildWidth + mPaddingInner, so that sum must not be zero. layoutNormal removes children whose
 * slots lie outside mLeft..mRight and fills the gaps on each side, or fills from scratch when none
 * are attached. Each child is measured and positioned by childAddMeasureLayout, centred
 * horizontally within its slot, and lazy loading is ignored.
 */
package de.brilaro.android.core.ui.mvw.modlay;

import android.view.Gravity;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;

import de.brilaro.android.core.ui.mvw.views.ModularViewGroup;
import de.brilaro.core.lang.NotYetImplementedException;
import de.brilaro.core.lang.RefBoolean;

import std.Optional;

/**
 * A modular layout which arranges children of a fixed size in a horizontal list
 */
public class MLListHorzFixedSize extends MLList
{
   private static final boolean DEBUG = false;

   /**
    * The slot width in pixels is both the bound for measuring children and the step between items;
    * below 1, children are measured without a width limit.
    */
   private int                           mChildWidth;
   /**
    * Only reported as the cached height; children are measured against mHeight.
    */
   private int                           mChildHeight;
   private RefBoolean                      mPointerBoolean1 = new RefBoolean();


   public MLListHorzFixedSize(ModularViewGroup mvg)
   {
      super(mvg);
   }

   /**
    * Resets the child size in pixels.
    *
    * @param childWidth The width of the child
    * @param childHeight The height of the child
    */
   public void setChildSize(int childWidth, int childHeight)
   {
      mChildWidth = childWidth;
      mChildHeight = childHeight;
   }

   @Override
   protected int[] getSupportedGravityModes()
   {
      return new int[] {
         Gravity.FILL,
         Gravity.FILL_VERTICAL,
         Gravity.CENTER,
          Gravity.CENTER_VERTICAL,
          Gravity.TOP,
          Gravity.BOTTOM
      };
   }

   @Override
   public void childMeasure(View v, MLListLayoutParams lp)
   {
      int widthSpec;
      int heightSpec;
      // MATCH_PARENT or a horizontal fill gets exactly the slot width; otherwise the width is at
      // most the slot width, and unlimited while no width is set.
      if (lp.width == ViewGroup.LayoutParams.MATCH_PARENT || (mGravity == Gravity.FILL) || (mGravity == Gravity.FILL_HORIZONTAL)) {
         if (mChildWidth < 1) {
            widthSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
         } else {
            widthSpec = MeasureSpec.makeMeasureSpec(mChildWidth, MeasureSpec.EXACTLY);
         }
      } else {
         if (mChildWidth < 1) {
            widthSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
         } else {
            widthSpec = MeasureSpec.makeMeasureSpec(mChildWidth, MeasureSpec.AT_MOST);
         }
      }

      // Height follows the same rule against mHeight; cacheSizes sets mHeight to -1 before
      // remeasuring, which makes those measures unlimited in height.
      if (lp.height == ViewGroup.LayoutParams.MATCH_PARENT || (mGravity == Gravity.FILL) || (mGravity == Gravity.FILL_VERTICAL)) {
         if (mHeight < 1) {
            heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
         } else {
            heightSpec = MeasureSpec.makeMeasureSpec(mHeight, MeasureSpec.EXACTLY);
         }
      } else {
         if (mHeight < 1) {
            heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
         } else {
            heightSpec = MeasureSpec.makeMeasureSpec(mHeight, MeasureSpec.AT_MOST);
         }
      }

      v.measure(widthSpec, heightSpec);
   }

   @Override
   public void setLoadingChildrenLazy(boolean lazy)
   {
      // well, we do not support lazy loading => just ignore :-)
   }

   private void childAddMeasureLayout(View child,
                                      int pos,
                                      int posX,
                                      boolean rightToLeft,
                                      boolean reusedView,
                                      boolean checkHachFinishedMeasuring)
   {
      final boolean measure = checkHachFinishedMeasuring || child.isLayoutRequested();

      MLListLayoutParams lp = getLayoutParams(child);
      setPos(child, pos);

      if (reusedView && lp.viewAdded)
      {
         // we have to attach the child to the layout
         mMVG.attachViewToParent(child, rightToLeft ? -1 : 0, lp);
         child.invalidate();
      } else {
         mMVG.addViewInLayout(child, rightToLeft ? -1 : 0, lp, true);
         lp.viewAdded = true;
      }

      if (measure)
      {
         child.forceLayout();
         childMeasure(child, lp);
      }
      else
      {
         mMVG.cleanupLayoutState(child);
      }
      // The vertical gravity offset is computed within mHeight, and the top padding is added
      // afterwards.
      int l = 0;
      int h = child.getMeasuredHeight();
      switch (mGravity & Gravity.VERTICAL_GRAVITY_MASK) {
      case Gravity.CENTER_VERTICAL:
         l = this.mHeight / 2 - child.getMeasuredHeight() / 2;
         break;
      case Gravity.BOTTOM:
         l = this.mHeight - child.getMeasuredHeight();
         break;
      case Gravity.TOP:
         break;
      case Gravity.NO_GRAVITY:
         break;
      }
      l += this.mPaddingTop;

      // center the measured view within the fixed child width
      final int visualWidth = child.getMeasuredWidth();
      // For example, with a slot 100 wide, a child 60 wide and no padding or margin, a
      // left-to-right child spans posX + 20 to posX + 80; right to left, posX is the slot's right
      // edge and the child spans posX - 80 to posX - 20.
      if (rightToLeft)
      {

         child.layout(posX + (this.mPaddingLeft + ((visualWidth/2)-(mChildWidth/2)))- visualWidth - lp.rightMargin, l, posX + (this.mPaddingLeft + ((visualWidth/2)-(mChildWidth/2)))- lp.rightMargin, l + h);
      } else {
            child.layout(posX + (this.mPaddingLeft - ((visualWidth/2)-(mChildWidth/2))) + lp.leftMargin, l, posX + ((this.mPaddingLeft -  ((visualWidth/2)-(mChildWidth/2)))) + visualWidth + lp.leftMargin, l + h);

      }

      mMVG.restoreState(child);
      if (mOnAddViewListener != null)
         mOnAddViewListener.onAddView(child);

      if (mLayoutListener != null) {
         if (pos == 0) {
            mLayoutListener.onAddingFirstChild();
         } else if (pos == (mMVG.getItemCount()-1)) {
            mLayoutListener.onAddingLastChild();
         }
      }
   }

   @Override
   protected void cacheSizes(int width, int height)
   {
      // When a layout is pending, children that requested layout are remeasured without a height
      // limit. The total width is then derived from the count: 5 items with slot 100 and padding
      // 10 give 550 - 10 = 540, and 0 items give -mPaddingInner.
      if (mMVG.isLayoutRequested())
      {
         final int childCount = mVG.getChildCount();
         mHeight = -1;
         for (int index = 0; index < childCount; index++)
         {
            View child = mVG.getChildAt(index);
            if (child.isLayoutRequested())
            {
               childMeasure(child, getLayoutParams(child));
            }
         }
      }

      final int size = mMVG.getItemCount();
      mCachedWidth = (mChildWidth + mPaddingInner) * size - mPaddingInner; // remove
                                                                           // innerPadding
                                                                           // of last
                                                                           // element
      mCachedHeight = mChildHeight;
   }

   @Override
   protected void layoutNormal(boolean firstfill)
   {
      final int count = mVG.getChildCount();
      if (count == 0)
      {
         fillList(mLeft, mRight, false);
      }
      else
      {
         // With children attached, a pending layout triggers a full relayout instead of trimming
         // and filling.
         if (mMVG.isLayoutRequested())
         {
            relayout();
            return;
         }
         removeNonVisibleViews();

         if (mVG.getChildCount() == 0)
         {
            fillList(mLeft, mRight, false);
         }
         else
         {

            // get first and last view and position
            final View fv = mMVG.getFirstChild();
            final View lv = mMVG.getLastChild();
            // fvLeft is the right edge of the slot before the first child, and lvRight is the left
            // edge of the slot after the last child; with slot 100 and padding 10, first position
            // 3 gives 320 and last position 5 gives 660.
            int fvLeft = (mChildWidth + mPaddingInner) * getPos(fv) - mPaddingInner;
            int lvRight = (mChildWidth + mPaddingInner) * getPos(lv) + mChildWidth + mPaddingInner;

            fillListLeft(mLeft, fvLeft, getPos(fv) - 1);
            fillListRight(lvRight, mRight, getPos(lv) + 1);

         }
      }
   }

   private void removeNonVisibleViews()
   {
      // remove non visible views
      View v = mMVG.getFirstChild();
      // Visibility is judged from slot positions rather than view bounds: a slot is dropped when
      // its right edge lies before mLeft or its left edge lies beyond mRight.
      while ((v != null) && ((getPos(v)) * (mChildWidth + mPaddingInner) + mChildWidth) < mLeft)
      {
         mMVG.removeChild(v);
         v = mMVG.getFirstChild();
      }

      v = mMVG.getLastChild();
      while ((v != null) && ((getPos(v)) * (mChildWidth + mPaddingInner)) > mRight)
      {
         mMVG.removeChild(v);
         v = mMVG.getLastChild();
      }
   }

   private void fillList(int fromLeft, int toRight, boolean forceLayout)
   {
      final int count = mMVG.getItemCount();

      // search for the pos to start with
      int pos = ((fromLeft + mPaddingLeft + mPaddingInner) / (mChildWidth + mPaddingInner)) - 1;
      if (pos < 0)
      {
         pos = 0;
      }
      int posX = (mChildWidth + mPaddingInner) * pos;
      // When the start lies past the last item, nothing is placed and onLayoutFilled does not
      // fire.
      if (pos >= count)
      {
         return;
      }

      // iterate until Right has reached
      while (pos < count)
      {
         // recycling views
         View child = mMVG.obtainView(pos, mPointerBoolean1, forceLayout, false);
         childAddMeasureLayout(child, pos, posX, false, mPointerBoolean1.get(), true);
         posX += mChildWidth + mPaddingInner;

         if (posX > toRight)
         {
            break;
         }
         pos++;
      }
      if (mLayoutListener != null)
         mLayoutListener.onLayoutFilled();
   }

   private void fillListRight(int posLeft, int toRight, int pos)
   {
      // Places consecutive slots from posLeft until it passes toRight or runs out of items.
      int posX = posLeft;
      final int count = mMVG.getItemCount();

      // filling the views to the right
      while (pos < count && posX <= toRight)
      {
         // recycling views
         View child = mMVG.obtainView(pos, mPointerBoolean1, false, false);
         childAddMeasureLayout(child, pos, posX, false, mPointerBoolean1.get(), true);
         posX += mChildWidth + mPaddingInner;
         pos++;
      }
   }

   private void fillListLeft(int fromLeft, int posRight, int pos)
   {
      // posX is the right edge of the slot to fill, moving left one slot per item until it reaches
      // fromLeft or position 0.
      int posX = posRight;
      

      // filling the views to the left
      while (pos >= 0 && posX > fromLeft)
      {
         final boolean reuseView = false;

         // recycling views
         View child = mMVG.obtainView(pos, mPointerBoolean1, reuseView, false);
         childAddMeasureLayout(child, pos, posX, true, mPointerBoolean1.get(), true);
         posX -= mChildWidth + mPaddingInner;
         pos--;
      }
   }

   public int getChildWidth() {
      return mChildWidth;
   }

   @Override
   public Optional<Integer> getSpecificItemLeft(int pos)
   {
     throw new NotYetImplementedException();
   }

   @Override
   public Optional<Integer> getSpecificItemTop(int pos)
   {
      throw new NotYetImplementedException();
   }

   @Override
   protected String getName()
   {
      return "Modular Layout List Horizontal Fixed Size";
   }
}

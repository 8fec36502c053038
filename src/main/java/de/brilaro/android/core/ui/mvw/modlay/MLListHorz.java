/*
 * Lays out a horizontally scrolling list by caching each item's width in mWidths and then adding,
 * measuring and positioning only the children that overlap the visible range from mLeft to mRight.
 * cacheSizes either builds the width cache from obtainViewSize or refreshes the entries of
 * attached children that requested layout. layoutNormal then drops children that are fully
 * off-screen and fills the gaps to their left and right, or fills from scratch when no child
 * remains. Each placed child goes through childAddMeasureLayout, and updateWidth writes its
 * measured width back into the cache, keeping mCachedWidth as the running total. layoutNormal does
 * nothing until cacheSizes has produced mWidths.
 */
package de.brilaro.android.core.ui.mvw.modlay;

import android.view.Gravity;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;

import de.brilaro.android.core.ui.model.IDataLazy;
import de.brilaro.android.core.ui.mvw.views.ModularViewGroup;
import de.brilaro.core.lang.NotYetImplementedException;
import de.brilaro.core.lang.RefBoolean;
import de.brilaro.core.lang.RefInt;

import std.Optional;

/**
 * A modular layout which arranges its children in a horizontal list
 */
public class MLListHorz extends MLList
{

   private static final boolean DEBUG = false;
   /**
    * Last width and height passed to cacheSizes; childMeasure bounds child heights by the height,
    * and a change in height discards the width cache.
    */
   private int                  mParentWidth;
   private int                  mParentHeight;
   /**
    * Width in pixels per adapter position, indexed by item position; null until cacheSizes builds
    * it, and null again after an invalidation.
    */
   private int[]                mWidths;
   private OnChildSizeChangedListener   mOnChildSizeChangedListener;
   /**
    * Reused out-parameters: obtainViewSize writes width into mPointerInt1 and height into
    * mPointerInt2, and obtainView reports through mPointerBoolean1 whether it returned a reused
    * view.
    */
   private RefInt                          mPointerInt1 = new RefInt();
   private RefInt                          mPointerInt2 = new RefInt();
   private RefBoolean                      mPointerBoolean1 = new RefBoolean();

   /**
    * Set by clear() or by cacheSizes on a height or item-count change and consumed by the next
    * cacheSizes; while it is set, getSpecificItemLeft answers none.
    */
   private boolean                         mClearWidths = false;
   /**
    * When true, children are cast to IDataLazy and a new width is only accepted once
    * hasFinishedLoading returns true.
    */
   private boolean mLoadingChildrenLazy = false;
   
   /**
    * True while fillListLeft places children and false while fillListRight does; only width
    * changes made while it is true reach onChildSizeChangedLeft.
    */
   private boolean mIsMovingLeft = false;

   public interface OnChildSizeChangedListener {
      /**
       * The left child changed in size, while it was scrolling left, so we have to do a correction to be able to navigate properly
       * afterwards
       *
       * @param oldWidth The old width
       * @param newWidth The new width
       */
      public abstract void onChildSizeChangedLeft(int oldWidth, int newWidth);

   }

   public MLListHorz(ModularViewGroup mvg)
   {
      super(mvg);

   }

   /**
    *
    * @param pos
    *           is the position of the element to be added
    */
   private void childAddMeasureLayout(View child,
                                      int pos,
                                      int posX,
                                      boolean rightToLeft,
                                      boolean reusedView,
                                      boolean checkHachFinishedMeasuring)
   {
      // Every caller in this class passes true here, so each placed child is remeasured.
      final boolean measure = checkHachFinishedMeasuring || child.isLayoutRequested();

      MLListLayoutParams lp = getLayoutParams(child);
      setPos(child, pos);

      // A reused view whose params show it was already added once is reattached instead of added
      // again; otherwise it is added and flagged so its next reuse takes the attach path.
      if (reusedView && lp.viewAdded)
      {
         // we have to attach the child to the layout
         mMVG.attachViewToParent(child, rightToLeft ? -1 : 0, lp);
         child.invalidate();
      }
      else
      {
         mMVG.addViewInLayout(child, rightToLeft ? -1 : 0, lp, true);
         lp.viewAdded = true;
      }

      // forceLayout makes measure run even when the spec has not changed; when no measure is
      // needed, cleanupLayoutState clears the child's pending layout state instead.
      if (measure)
      {
         child.forceLayout();
         childMeasure(child, lp);
      }
      else
      {
         mMVG.cleanupLayoutState(child);
      }
      int l = 0;
      int w = child.getMeasuredWidth();
      int h;
      // Fill gravities stretch the child to mHeight from the top, while other gravities keep the
      // measured height and offset it vertically; for example, with mHeight 100 and a child 40
      // high, CENTER_VERTICAL gives a top of 50 - 20 = 30 and BOTTOM gives 60.
      if ((mGravity == Gravity.FILL) || (mGravity == Gravity.FILL_VERTICAL)) {
         h = this.mHeight;
      } else {
         h = child.getMeasuredHeight();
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
      }

      // When placing right to left, posX is the right edge: with posX 500, width 120 and
      // rightMargin 4, the child spans 376 to 496; otherwise posX is the left edge and the child
      // starts after leftMargin.
      if (rightToLeft)
      {
         child.layout(posX - w - lp.rightMargin, l, posX - lp.rightMargin, l + h);
      }
      else
      {
         child.layout(posX + lp.leftMargin, l, posX + w + lp.leftMargin, l + h);

      }

      mMVG.restoreState(child);

      if (mOnAddViewListener != null) {
         mOnAddViewListener.onAddView(child);
      }

      // The first and last callbacks fire each time item 0 or the final item is placed, so they
      // can fire again on later fills.
      if (mLayoutListener != null)
      {
         if (pos == 0)
         {
            mLayoutListener.onAddingFirstChild();
         }
         else if (pos == mMVG.getItemCount() - 1)
         {
            mLayoutListener.onAddingLastChild();
         }
      }
   }

   /**
    * Called with the parent size before layout. The item's own height is passed as both old and
    * new height to onChildSizeChanged, because only the width is tracked per item.
    */
   @Override
   protected void cacheSizes(int width, int height)
   {
      final int size = mMVG.getItemCount();
      // A new height or a different item count makes the cached widths stale; for example, 10
      // cached widths while the adapter now has 12 forces a rebuild.
      if ((mParentHeight != height) || ((mWidths != null) && (size != mWidths.length)))
      {
         mClearWidths = true;
      }
      mParentWidth = width;
      mParentHeight = height;
      if (mClearWidths)
      {
         mWidths = null;
         mClearWidths = false;
      }
      else
      {
         // Without an invalidation, only attached children that requested layout are remeasured,
         // and lazy children are skipped until they finish loading; each change goes through
         // onChildSizeChanged so that mCachedWidth stays the sum of the widths.
         if (mMVG.isLayoutRequested())
         {
            final int childCount = mVG.getChildCount();
            for (int index = 0; index < childCount; index++)
            {
               View child = mVG.getChildAt(index);
               if (child.isLayoutRequested())
               {
                  boolean loadingDone =  !mLoadingChildrenLazy || ((IDataLazy)child).hasFinishedLoading();
                  if (loadingDone)
                  {
                     childMeasure(child, getLayoutParams(child));
                     int pos = getPos(child);
                     if (mWidths[pos] != child.getMeasuredWidth())
                     {
                        int oldWidth = mWidths[pos];
                        int newWidth = child.getMeasuredWidth();
                        mWidths[pos] = newWidth;
                        onChildSizeChanged(oldWidth, child.getMeasuredHeight(), newWidth, child.getMeasuredHeight());

                        if (mOnChildSizeChangedListener != null) {
                           if (mIsMovingLeft) {
                              mOnChildSizeChangedListener.onChildSizeChangedLeft(oldWidth, newWidth);
                           }
                        }

                     }
                  }
               }
            }
         }
      }


      // An existing cache is kept; with no items, mWidths stays null, so layoutNormal places
      // nothing.
      if (mWidths != null)
      {
         return;
      }
      if (size < 1)
      {
         return;
      }
      // cache the size
      mWidths = new int[size];
      mCachedWidth = 0;
      mCachedHeight = 0;
      for (int index = 0; index < size; index++)
      {
         // not reusing views, and not measure and layouting them now, done in layout
         mMVG.obtainViewSize(index, mPointerInt1, mPointerInt2);
         mWidths[index] = mPointerInt1.get();
         mCachedWidth += mPointerInt1.get();
         mCachedHeight = Math.max(mCachedHeight, mPointerInt2.get());
      }
      mCachedWidth += mPaddingInner * (size - 1);
   }

   @Override
   public void clear()
   {
      super.clear();
      // Forces the width cache to be rebuilt at the next cacheSizes.
      mClearWidths = true;
   }

   @Override
   protected void layoutNormal(boolean firstfill)
   {
      // Nothing can be positioned before cacheSizes has produced widths.
      if (mWidths == null)
      {
         return;
      }
      final int count = mVG.getChildCount();
      if (count == 0)
      {
         fillList(mLeft, mRight, false);
         return;
      }
      else
      {
         // On the first fill, a pending layout of the group relayouts existing children before any
         // are trimmed.
         if (firstfill)
         {
            if (mMVG.isLayoutRequested())
            {
               mMVG.relayoutChildren();
            }
         }
         // After trimming, new children are placed leftwards starting one inner padding before the
         // first child, at position fvPos - 1, and rightwards starting one padding after the last
         // child, at position lvPos + 1.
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
            final int fvPos = getPos(fv);
            final int lvPos = getPos(lv);
            final int fvLeft = fv.getLeft() - mPaddingInner;
            final int lvRight = lv.getRight() + mPaddingInner;

            fillListLeft(mLeft, fvLeft, fvPos - 1);
            fillListRight(lvRight, mRight, lvPos + 1);

         }
      }
   }

   @Override
   protected boolean doRelayout(int left, int top, int right, int bottom, float oldAlphaScale)
   {
      // Layout is only redone when the bottom edge differs from the previous layout.
      return (mBottomLast != bottom);
   }

   @Override
   public Optional<Integer> getSpecificItemLeft(int pos)
   {
      // The left edge is left padding plus every earlier width and inner padding; for example,
      // widths 100 and 80 with padding 10 and left padding 5 give 5 + 110 + 90 = 205 for position
      // 2.
      int left = mPaddingLeft;
      if (!mClearWidths)
      {
         if ((mWidths != null) && (pos < mWidths.length))
         {
            pos = Math.min(pos, mWidths.length);
            for (int k = 0; k < pos; k++)
            {
               left += mWidths[k] + mPaddingInner;
            }
            return Optional.some(left);
         }
      }
      return Optional.none();
   }

   @Override
   public Optional<Integer> getSpecificItemTop(int pos)
   {
      throw new NotYetImplementedException();
   }

   /**
    * Get the width of the child view in pixel
    *
    * @param pos is the position of the child in this viewgroup
    * @return None, if the size was not loaded yet; else the width of the child
    */
   public Optional<Integer> getSpecificItemWidth(int pos)
   {
      // Returns none when the cache is absent or pos is past its end.
      if ((mWidths != null) && (pos < mWidths.length))
      {
         return Optional.some(mWidths[pos]);
      }
      return Optional.none();
   }

   @Override
   protected void onChildSizeChanged(int oldWidth,
                                     int oldHeight,
                                     int newWidth,
                                     int newHeight)
   {
      // The delta keeps the total current: a total of 320 with one item changing from 80 to 100
      // becomes 340; the cached height only grows.
      mCachedWidth = mCachedWidth - oldWidth + newWidth;
      mCachedHeight = Math.max(mCachedHeight, newHeight);
   }

   private void removeNonVisibleViews()
   {
      // remove non visible views
      View v = mMVG.getFirstChild();
      // Removes children from each end only while they lie entirely outside mLeft..mRight,
      // stopping at the first visible child on each side, so children in between are not checked.
      while ((v != null) && (v.getRight() < mLeft))
      {
         mMVG.removeChild(v);
         v = mMVG.getFirstChild();
      }

      v = mMVG.getLastChild();
      while ((v != null) && (v.getLeft() > mRight))
      {
         mMVG.removeChild(v);
         v = mMVG.getLastChild();
      }
   }

   /**
    * Scans for the first item whose right edge plus padding passes fromLeft; with left padding 0,
    * widths 100 and 100, padding 10 and fromLeft 150, position 0 ends at 110 and position 1 at
    * 220, so filling starts at position 1 with posX 110.
    */
   private void fillList(int fromLeft, int toRight, boolean forceLayout)
   {
      final int count = mMVG.getItemCount();

      // search for the pos to start with
      int left = mPaddingLeft;
      int pos = 0;
      while (pos < count)
      {
         left += mWidths[pos] + mPaddingInner;
         if (left > fromLeft)
         {
            break;
         }
         pos++;
      }
      // When fromLeft lies beyond all content, nothing is placed and onLayoutFilled does not fire.
      if (pos >= count)
      {
         return;
      }
      left -= mWidths[pos] + mPaddingInner;
      int posX = left;

      // iterate until mRight has reached
      while (pos < count)
      {
         // recycling views
         View child = mMVG.obtainView(pos, mPointerBoolean1, forceLayout, false);
         childAddMeasureLayout(child, pos, posX, false, mPointerBoolean1.get(), true);

         // update width
         updateWidth(child, pos, child.getMeasuredWidth());

         // Advances by the cached width, which updateWidth has just set to the measured width
         // unless a lazy child is still loading.
         posX += mWidths[pos] + mPaddingInner;

         if (posX > toRight)
         {
            break;
         }
         pos++;
      }
      if (mLayoutListener != null) {
         mLayoutListener.onLayoutFilled();
      }
   }

   /**
    * Places items rightwards from posLeft, keeping mIsMovingLeft false, until it passes toRight or
    * runs out of items.
    */
   private void fillListRight(int posLeft, int toRight, int pos)
   {
      int posX = posLeft;
      final int count = mMVG.getItemCount();

      // filling the views to the right
      while (pos < count && posX <= toRight)
      {
         mIsMovingLeft = false;
         View child = mMVG.obtainView(pos, mPointerBoolean1, false, false);
         childAddMeasureLayout(child, pos, posX, false, mPointerBoolean1.get(), true);

         // update width
         updateWidth(child, pos, child.getMeasuredWidth());

         posX += mWidths[pos] + mPaddingInner;
         pos++;
      }
      // draw in a offset to check, if we have filled the screen
      if (posX - mPaddingInner < getMeasuredWidth() - getPaddingLeft() - getPaddingRight() && pos == count)
      {
         // not filled --> remeasure
         mSizedChanged = true;
         relayout();
      }

   }

   /**
    * posX is the right edge of the next item to place, moving leftwards until it reaches fromLeft
    * or position 0.
    */
   private void fillListLeft(int fromLeft, int posRight, int pos)
   {
      int posX = posRight;

      // filling the views to the left
      while (pos >= 0 && posX > fromLeft)
      {
         mIsMovingLeft = true;
         final boolean reuseView = false;
         // recycling views
         View child = mMVG.obtainView(pos, mPointerBoolean1, reuseView, false);
         childAddMeasureLayout(child, pos, posX, true, mPointerBoolean1.get(), true);

         // update width
         if (updateWidth(child, pos,  child.getMeasuredWidth())) {
            // breaking the loop early, since the child changed size, and we have to relayout everything
            relayout();
            break;
         }

         posX -= mWidths[pos] + mPaddingInner;
         pos--;
      }
   }

   /**
    * Updates the width of the View
    * @return if the width has changed;
    */
   private boolean updateWidth(View child, int pos, int newWidth)
   {
      // A lazy child that has not finished loading keeps its cached width; the method returns true
      // only when an accepted width differs from the cached one.
      boolean isLazyBlock = (mLoadingChildrenLazy && !((IDataLazy)child).hasFinishedLoading());
      if (!isLazyBlock) {
         int oldWidth = mWidths[pos];
         if (oldWidth != newWidth) {
            mWidths[pos] = newWidth;
            onChildSizeChanged(oldWidth, child.getMeasuredHeight(), newWidth, child.getMeasuredHeight());

           if (mOnChildSizeChangedListener != null) {
              if (mIsMovingLeft) {
                 mOnChildSizeChangedListener.onChildSizeChangedLeft(oldWidth, newWidth);
              }
           }

            return true;
         }
      }
      return false;
   }


   @Override
   public void setLoadingChildrenLazy(boolean lazy)
   {
      mLoadingChildrenLazy = lazy;
   }



   public void setOnChildSizeChangedListener(OnChildSizeChangedListener listener) {
      this.mOnChildSizeChangedListener = listener;
   }

   @Override
   protected String getName()
   {
      return "Modular Layout List Horizontal";
   }

   // the default width measure spec is 0 (unspecified)
   protected int getWidthMeasureSpec(MLListLayoutParams params, int availableWidth) {
      return 0;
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
      // MATCH_PARENT children get exactly the parent height; others get at most the parent height,
      // or no limit while no height has been cached yet (below 1).
      int measuredHeight = mParentHeight;

      int widthSpec = getWidthMeasureSpec(lp, mParentWidth);
      int heightSpec;
      if (lp.height == ViewGroup.LayoutParams.MATCH_PARENT) {
         heightSpec = MeasureSpec.makeMeasureSpec(mParentHeight, MeasureSpec.EXACTLY);
      } else {
         if (measuredHeight < 1) {
            heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
         } else {
            heightSpec = MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.AT_MOST);
         }
      }
      v.measure(widthSpec, heightSpec);

   }

   @Override
   protected boolean isGravitySupportedWithMeasureModes(int gravity, int wmode, int hmode) {
      if ((hmode != MeasureSpec.UNSPECIFIED) || (gravity != Gravity.FILL && mGravity != Gravity.FILL_VERTICAL)) {
         return true;
      }
      return false;
   }


   @Override
   public MLListLayoutParams createLayoutParams()
   {
      // With a fill gravity, children default to MATCH_PARENT height, so childMeasure gives them
      // exactly the parent height.
      if ((mGravity == Gravity.FILL) || (mGravity == Gravity.FILL_VERTICAL))
      {
         return new MLListLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
      }
      return new MLListLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
   }
}

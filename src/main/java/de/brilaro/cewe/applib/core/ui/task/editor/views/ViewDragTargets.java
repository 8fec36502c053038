/*
 * Shows a full-view overlay of square drop targets, one per DropSection, and reports which one a
 * drag is released on. setSections builds a Partition per Section. onLayout centres the targets in
 * one row, or in two rows when one row would be wider than the view, and onDraw paints the
 * selected section's target in the pressed state. initDnD registers the view as an import-only
 * drop target, whose inner listener shows the overlay on drag enter, tracks the hovered target on
 * drag over, and on drop calls IDragTargets and then the import handler. A drop that misses every
 * target is stored, so a later tap on a target can complete it through onTouchEvent.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dnd.DataFlavor;
import de.brilaro.android.core.ui.dnd.DnDContext;
import de.brilaro.android.core.ui.dnd.DnDEvent;
import de.brilaro.android.core.ui.dnd.DnDViewWrapper;
import de.brilaro.android.core.ui.dnd.DragSource;
import de.brilaro.android.core.ui.dnd.DragSourceAdapter;
import de.brilaro.android.core.ui.dnd.DropTarget;
import de.brilaro.android.core.ui.dnd.DropTargetListener;
import de.brilaro.android.core.ui.dnd.ExportHandler;
import de.brilaro.android.core.ui.dnd.ImportHandler;
import de.brilaro.android.core.ui.dnd.Transferable;
import de.brilaro.cewe.applib.core.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ViewDragTargets extends View {
   private static final int TARGET_SIZE_DIP = 128;
   /**
    * State sets handed to each target drawable: the pressed set marks the selected section, the
    * enabled set every other one.
    */
   private final int[] STATE_PRESSED = { android.R.attr.state_pressed };
   private final int[] STATE_NORMAL = { android.R.attr.state_enabled };
   /**
    * Side length in pixels of each square target; mTargetMargin is the horizontal gap between
    * targets in a row and mLineMargin the vertical gap between rows.
    */
   private final int mTargetSize = UIProperties.dipToPix(TARGET_SIZE_DIP);
   private int mTargetMargin = UIProperties.dipToPix(1);
   private int mLineMargin = UIProperties.GetPadding();

   /**
    * Targets in display order, rebuilt by setSections and read by onLayout, onDraw and
    * hit-testing.
    */
   private List<Partition> mPartitions;

   /**
    * Section under the last pointer position, or null when the pointer is over no target; it
    * drives the pressed drawing and decides whether a drop imports.
    */
   private DropSection mSelectedSection;

   private IDragTargets mDragListener;

   private ListenerViewDragTargets mListener;

   /**
    * Source, target and transferable of a drop that landed outside every target, kept so
    * onTouchEvent can replay the import on a later tap.
    */
   private DragSource mLastDragSource;
   private DropTarget mLastDropTarget;
   private Transferable mLastTransferable;

   /**
    * Filled from the import handler in initDnD; a drag is accepted only if its transferable
    * supports one of these.
    */
   private List<DataFlavor> mAcceptedDataFlavors = new ArrayList<DataFlavor>();

   /*
    * Types of possible target actions
    */
   public enum DropSection {
      BACKGROUND_FOR_ALL,
      BACKGROUND_FOR_ONE,
      APPLY_TO_LEFT_PAGE,
      APPLY_TO_RIGHT_PAGE,
      APPLY_TO_CURRENT_PAGE,
      APPLY_TO_ALL_PAGES,
      APPLY_TO_OUTER_PAGES,
      APPLY_TO_INNER_PAGES
   }

   public ViewDragTargets(Context context, List<Section> sections) {
      super(context);
      setSections(sections);
   }

   /**
    * Replaces all targets. A Section with a null pos gets one from its index: the first is LEFT,
    * or SINGLE when it is alone, the last is RIGHT and the rest are CENTER, so three unset
    * sections become LEFT, CENTER, RIGHT. onLayout later reassigns positions row by row.
    */
   public void setSections(List<Section> sections) {
      mPartitions = new ArrayList<ViewDragTargets.Partition>(sections.size());

      for (int i = 0; i < sections.size(); i++) {
         BGPosition pos = sections.get(i).pos;

         if (pos == null) {
            if (i == 0) {
               if (sections.size() > 1) {
                  pos = BGPosition.LEFT;
               } else {
                  pos = BGPosition.SINGLE;
               }
            } else
               if (i == sections.size() - 1) {
               pos = BGPosition.RIGHT;
            } else {
               pos = BGPosition.CENTER;
            }
         }

         mPartitions.add(new Partition(sections.get(i).section, new DrawableDropTargetBG(getContext(), pos,
               sections.get(i).drawable)));
      }
      // Partition rects are only filled in onLayout, so a layout pass and a redraw are requested
      // before the new targets can be drawn or hit-tested.
      requestLayout();
      invalidate();
   }

   public void setSections(Section... section) {
      setSections(Arrays.asList(section));
   }

   public ViewDragTargets(Context context, Section... section) {
      this(context, Arrays.asList(section));
   }

   @Override
   protected void onDraw(Canvas canvas) {
      super.onDraw(canvas);

      // Paints a fixed colour over the whole canvas first, so the targets are drawn on top of it.
      canvas.drawColor(0x88000000);

      for (int i = 0; i < mPartitions.size(); i++) {
         Partition part = mPartitions.get(i);
         // Selection is compared by DropSection, so two partitions with the same section would
         // both draw as pressed.
         boolean selected = part.getSection() == mSelectedSection;

         Drawable dw = part.getDrawable();
         dw.setState(selected ? STATE_PRESSED : STATE_NORMAL);
         // Bounds come from the Rect that onLayout fills; before the first layout that Rect is
         // empty.
         dw.setBounds(part.getRect());

         dw.draw(canvas);
      }
   }

   @Override
   protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
      super.onLayout(changed, left, top, right, bottom);

      // One row is used unless all targets side by side, with their gaps, are wider than the view;
      // then two rows are used and the first row gets the rounded-up half. With 5 targets,
      // partSize = ceil(5 / 2) = 3, so row one holds 3 and row two holds min(3, 5 - 3) = 2.
      int anzRows = 1;

      int op = mPartitions.size();

      if (mTargetSize * op + mTargetMargin * (op - 1) > getMeasuredWidth())
         anzRows = 2;

      if (anzRows <= 0)
         return;

      /*
       * anz part in one row
       */
      int partSize = (int) Math.ceil((op * 1.0) / ((anzRows)));
      int partSizeH = mTargetSize;
      int mb = mLineMargin;

      int y = (getMeasuredHeight() / 2);
      int x = getMeasuredWidth() / 2;
      // Moves y up by half the height of the whole block of rows to centre it vertically; for 2
      // rows of size S and gap M that block is 2(S + M) - M.
      y = y - ((partSizeH + mb) * (anzRows) - mb) / 2;

      int c = 0;

      for (int l = 0; l < anzRows; l++) {
         /*
          * size the row
          */
         int h = Math.min(partSize, op - c);

         // Starts the row so that its h targets and h - 1 gaps are centred horizontally on x.
         int xc = x - ((mTargetSize + mTargetMargin) * h - mTargetMargin) / 2;

         for (int i = 0; i < h; i++, c++, xc += mTargetSize + mTargetMargin) {

            Partition part = mPartitions.get(c);

            Rect r = part.getRect();
            r.set(xc, y, xc + mTargetSize, y + mTargetSize);

            // Positions are recomputed from the index within the row, overriding any pos given in
            // a Section: the first is LEFT, or SINGLE in a one-target row, the last is RIGHT and
            // the others are CENTER.
            BGPosition pos = i == 0 ? h > 1 ? BGPosition.LEFT : BGPosition.SINGLE
                  : i < h - 1 ? BGPosition.CENTER : BGPosition.RIGHT;

            part.getDrawable().setPosition(pos);
         }

         y += mLineMargin + mTargetSize;
      }
   }

   /**
    * Must be called before the view can receive drags. It wraps the view in a DnDViewWrapper that
    * only imports through importHandler and replaces the accepted flavor list with that handler's
    * supported flavors, so a repeated call discards the earlier set. dragListener is told of each
    * drop on a target.
    */
   public void initDnD(DnDContext dndContext, final ImportHandler importHandler,
                       IDragTargets dragListener) {
      this.mDragListener = dragListener;
      DnDViewWrapper dndWrapper = new DnDViewWrapper(this, dndContext, false, 0) {

         @Override
         public ImportHandler getImportHandler() {
            return importHandler;
         }

         @Override
         public boolean canExport() {
            return false;
         }

         @Override
         public boolean canImport() {
            return true;
         }

         @Override
         public ExportHandler getExportHandler() {
            return null;
         }
      };
      this.mAcceptedDataFlavors.clear();
      for (DataFlavor dataFlavor : importHandler.getSupportedDataFlavors()) {
         this.mAcceptedDataFlavors.add(dataFlavor);
      }
      dndWrapper.setDropTargetListener(new DnDListener());
      dndWrapper.setDragSourceListener(new DragSourceAdapter());

   }

   private class DnDListener implements DropTargetListener {
      /**
       * Time of the last dragEnter in milliseconds, compared in dragExit against the 2000 ms
       * threshold.
       */
      long dragStartTime = 0;
      final int TIME_AFTER_WHICH_VIEW_BECOMES_INVISIBLE = 2000;

      @Override
      public boolean accepts(DnDEvent event) {
         // A null transferable or an empty flavor list means rejection; one matching flavor is
         // enough to accept.
         if (event.getTransferable() != null) {
            for (DataFlavor d : mAcceptedDataFlavors) {
               if (event.getTransferable().isDataFlavorSupported(d)) {
                  return true;
               }
            }
         }
         return false;
      }

      @Override
      public void dropActionChanged(DnDEvent event) {
      }

      @Override
      public void dragEnter(DnDEvent event) {
         // Each entry resets the start time and makes the overlay visible again.
         dragStartTime = System.currentTimeMillis();
         setVisibility(VISIBLE);
         if (mListener != null) {
            mListener.onShow(event);
         }
      }

      @Override
      public void dragExit(DnDEvent event) {
         long elapsedTime = System.currentTimeMillis() - dragStartTime;

         // The overlay is hidden 500 ms later only if a target is selected or the drag lasted at
         // least 2000 ms; a shorter drag that exits with nothing selected leaves it visible.
         if ((mSelectedSection != null) || (elapsedTime >= TIME_AFTER_WHICH_VIEW_BECOMES_INVISIBLE)) {

            postDelayed(new Runnable() {
               @Override
               public void run() {
                  setVisibility(INVISIBLE);
                  if (mListener != null) {
                     mListener.onHide();
                  }
               }
            }, 500);
         }
      }

      @Override
      public void dragOver(DnDEvent event) {
         float x = event.getMotionEvent().getX();
         // Only y is shifted by this view's top offset before hit-testing; x is used as delivered.
         float y = event.getMotionEvent().getY() - ViewDragTargets.this.getTop();

         setSelectedSection((int) x, (int) y);
      }

      @Override
      public boolean drop(DnDEvent event) {
         // With a selected target the drag listener is told first, then the target's import
         // handler runs the import and its result is returned.
         if (mSelectedSection != null) {
            if (mDragListener != null)
               mDragListener.droppedInSection(mSelectedSection);
            return event.getTarget().getImportHandler()
                  .importData(event.getSource(), event.getTarget(), event.getTransferable());
         } else {
            mLastDragSource = event.getSource();
            mLastDropTarget = event.getTarget();
            mLastTransferable = event.getTransferable();
            return false;
         }
      }
   }

   @Override
   public boolean onTouchEvent(MotionEvent event) {
      // Any touch hides the overlay. The tap only imports if a target is hit and a drop was
      // previously stored outside the targets; the first touch uses up the stored drop.
      setSelectedSection((int) event.getX(), (int) event.getY());
      setVisibility(INVISIBLE);
      if (mListener != null) {
         mListener.onHide();
      }

      DropTarget lastDropTarget = mLastDropTarget;
      mLastDropTarget = null;
      if ((mSelectedSection != null) && (lastDropTarget != null)) {
         if (mDragListener != null)
            mDragListener.droppedInSection(mSelectedSection);
         return lastDropTarget.getImportHandler()
               .importData(mLastDragSource, lastDropTarget, mLastTransferable);
      } else {
         return false;
      }
   }

   /**
    * Hit-tests the point against every partition rect. The selection moves to the section under
    * the point, or to null when no rect contains it. A redraw is requested only when the selection
    * changed, and before the first layout every rect is empty, so nothing is hit.
    */
   private void setSelectedSection(int x, int y) {
      boolean updateSelection = false;

      DropSection over = null;

      for (int i = 0; i < mPartitions.size(); i++) {
         Partition part = mPartitions.get(i);

         if (part.getRect().contains(x, y)) {
            if (part.getSection() != mSelectedSection) {
               updateSelection = true;
               mSelectedSection = part.getSection();
            }

            over = part.getSection();
         }
      }

      if (updateSelection || (over == null && mSelectedSection != null)) {
         if (over == null)
            mSelectedSection = null;
         invalidate();
      }
   }

   /**
    * Returns if action was performed
    */
   public boolean onBackButtonPress() {
      // Only a visible overlay consumes the press: it clears the selection, hides the overlay,
      // notifies the listener and returns true; otherwise it returns false.
      if (getVisibility() == VISIBLE) {
         mSelectedSection = null;
         invalidate();
         setVisibility(INVISIBLE);
         if (mListener != null) {
            mListener.onHide();
         }

         return true;
      }

      return false;
   }

   /**
    * Ties a section to its drawable and to the Rect that onLayout mutates in place and that onDraw
    * and hit-testing read.
    */
   private static class Partition {
      private final Rect mRect;
      private final DrawableDropTargetBG mDrawable;
      private final DropSection mSection;

      public Partition(DropSection section, DrawableDropTargetBG dw) {
         mSection = section;
         mDrawable = dw;
         mRect = new Rect();
      }

      public DropSection getSection() {
         return mSection;
      }

      public DrawableDropTargetBG getDrawable() {
         return mDrawable;
      }

      public Rect getRect() {
         return mRect;
      }
   }

   /**
    * Draws a background shape chosen by position with the section's content drawable on top,
    * forwarding bounds, state, alpha and color filter to both.
    */
   private static class DrawableDropTargetBG extends Drawable {
      private final Paint mPaintEnabled = new Paint();
      private Drawable mBgEnabled;
      private final Drawable mContent;
      private BGPosition mPosition;
      private Context mContext;

      public DrawableDropTargetBG(Context context, BGPosition pos, Drawable content) {
         mPaintEnabled.setColor(0xff00ff00);

         mContent = content;
         mContext = context;
         setPosition(pos);
      }

      public void setPosition(BGPosition pos) {
         // The background is reloaded only when the position changes; a freshly loaded shape gets
         // its bounds and state from the next onDraw, which sets both on every frame.
         if (((mPosition != null) && (mPosition == pos))) {
            return;
         }

         switch (pos) {
            case LEFT:
               mBgEnabled = mContext.getResources().getDrawable(R.drawable.shape_drag_targets_left);
               break;
            case CENTER:
               mBgEnabled = mContext.getResources().getDrawable(R.drawable.shape_drag_targets_center);
               break;
            case RIGHT:
               mBgEnabled = mContext.getResources().getDrawable(R.drawable.shape_drag_targets_right);
               break;
            case SINGLE:
               mBgEnabled = mContext.getResources().getDrawable(R.drawable.shape_drag_targets_single);
               break;
         }

         mPosition = pos;
      }

      @Override
      public void draw(Canvas canvas) {
         mBgEnabled.draw(canvas);
         mContent.draw(canvas);
      }

      @Override
      public void setAlpha(int alpha) {
         mBgEnabled.setAlpha(alpha);
         mContent.setAlpha(alpha);
      }

      @Override
      public void setColorFilter(ColorFilter cf) {
         mBgEnabled.setColorFilter(cf);
         mContent.setColorFilter(cf);
      }

      @Override
      public int getOpacity() {
         return 0;
      }

      @Override
      public void setBounds(Rect bounds) {
         super.setBounds(bounds);
         mBgEnabled.setBounds(bounds);
         mContent.setBounds(bounds);
      }

      @Override
      public void setBounds(int left, int top, int right, int bottom) {
         super.setBounds(left, top, right, bottom);
         mBgEnabled.setBounds(left, top, right, bottom);
         mContent.setBounds(left, top, right, bottom);
      }

      @Override
      public boolean setState(int[] stateSet) {
         mContent.setState(stateSet);
         // Only the background's change flag is returned; the content's result is not used.
         return mBgEnabled.setState(stateSet);
      }
   }

   /**
    * Input for setSections; pos stays null unless it is given, which lets setSections derive it
    * from the index.
    */
   public static class Section {
      DropSection section;
      Drawable drawable;
      BGPosition pos = null;

      public Section(DropSection section, Drawable drawable) {
         super();
         this.drawable = drawable;
         this.section = section;
      }

      public Section(DropSection section, Drawable drawable, BGPosition pos) {
         this(section, drawable);
         this.pos = pos;
      }
   }

   public enum BGPosition {
      LEFT, CENTER, RIGHT, SINGLE;
   }

   /**
    * Called with the section a drag was dropped or tapped on, before the import runs.
    */
   public interface IDragTargets {
      public void droppedInSection(DropSection section);
   }

   public void setListener(ListenerViewDragTargets listener) {
      this.mListener = listener;
   }

   /**
    * onShow is called on drag enter; onHide is called after the overlay is hidden by drag exit, a
    * touch or the back press.
    */
   public interface ListenerViewDragTargets {
      void onShow(DnDEvent dndEvent);

      void onHide();
   }
}

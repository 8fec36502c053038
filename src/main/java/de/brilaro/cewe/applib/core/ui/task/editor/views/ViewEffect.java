/*
 * Shows an effect preview: an image cropped to fill a fixed size, with the effect name in a label
 * across the bottom third. Children are drawn through a rounded-edge cutout, and a contour
 * drawable is painted over them. setEffect fills the image and the label, and setWidth resizes the
 * view and both children together. For drag and drop the view reports its stored size and declares
 * itself not draggable.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dnd.DnDAbleView;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.utils.UtilDrawable;

/**
 * Eine View um ein Effekt/Filter darstellen zu können
 */
public class ViewEffect extends RelativeLayout implements DnDAbleView {
   /**
    * mHeight is fixed at construction, while mWidth can change through setWidth; both are used as
    * the DnD size and in onMeasure.
    */
   private final int mHeight;
   private int mWidth;

   AppCompatImageView imageView;
   AppCompatTextView textView;

   Drawable mCutout;// für UtilDrawable.drawMultWithMask
   Drawable mContour;

   public ViewEffect(Context context, int width, int height) {
      super(context);
      this.mWidth = width;
      this.mHeight = height;
      imageView = new AppCompatImageView(context);
      addView(imageView, new RelativeLayout.LayoutParams(width, height));
      imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
      setLayoutParams(new ViewGroup.LayoutParams(width, height));
      imageView.setAdjustViewBounds(false);
      setWillNotDraw(false);
      setLayerType(View.LAYER_TYPE_HARDWARE, null);
      textView = new AppCompatTextView(context);
      textView.setGravity(Gravity.CENTER_HORIZONTAL);
      int padding = UIProperties.dipToPix(4);
      textView.setPadding(padding, padding, padding, padding);
      textView.setBackgroundColor(context.getResources().getColor(R.color.black_50percent_opaque));
      textView.setTextColor(Color.WHITE);

      // The label is one third of the view's height and pinned to the bottom, so a height of 120
      // px gives a 40 px label.
      RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, (int) (height / 3f));
      lp.addRule(ALIGN_PARENT_BOTTOM);
      addView(textView, lp);

      mCutout = getContext().getResources().getDrawable(R.drawable.view_background_cutout_round_edges);
      mContour = getContext().getResources().getDrawable(R.drawable.view_background_contour_round_edges);
   }

   @Override
   protected void dispatchDraw(Canvas canvas) {
      // Both bounds are reset from the measured size on every draw, so they follow a width changed
      // by setWidth.
      mCutout.setBounds(0, 0, getMeasuredWidth(), getMeasuredHeight());
      mContour.setBounds(0, 0, getMeasuredWidth(), getMeasuredHeight());
      // Children are drawn inside the callback given to UtilDrawable.drawMultWithMask along with
      // mCutout; the contour is drawn afterwards, outside that call, so it lands on top of the
      // result.
      UtilDrawable.drawMultWithMask(getWidth(), getHeight(), mCutout, canvas, () -> {
         super.dispatchDraw(canvas);
      });
      mContour.draw(canvas);

   }

   /**
    * @see de.brilaro.android.core.ui.dnd.DnDAbleView#drawDnD(Canvas)
    */
   @Override
   public void drawDnD(Canvas canvas) {
      // The drag image is the background, if any, followed by the full normal drawing.
      if (getBackground() != null) {
         getBackground().draw(canvas);
      }
      draw(canvas);
   }


   @Override
   protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      // Ignores the specs from the parent and passes the stored mWidth and mHeight in their place.
      super.onMeasure(mWidth, mHeight);
   }

   @Override
   public int getDnDWidth() {
      return mWidth;
   }

   @Override
   public int getDnDHeight() {
      return mHeight;
   }

   @Override
   public boolean isDragable() {
      return false;
   }

   public void setEffect(String name, Bitmap imageBitmap) {
      imageView.setImageBitmap(imageBitmap);
      textView.setText(name);
   }

   @Override
   public void setDraggingVisible(boolean visible) {
   }


   /**
    * Sets the width of the view.
    */
   public void setWidth(int width) {
      // Updates the stored width, this view's layout params and both children's, then requests a
      // layout; the height stays unchanged.
      this.mWidth = width;
      getLayoutParams().width = width;
      imageView.getLayoutParams().width = width;
      textView.getLayoutParams().width = width;
      requestLayout();
   }
}

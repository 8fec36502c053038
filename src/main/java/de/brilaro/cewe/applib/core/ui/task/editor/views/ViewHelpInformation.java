/*
 * Lays out a help overlay of an arrow image and a fitting text block at fixed offsets from the
 * top-left corner, using its own measure and layout passes. The arrow is measured at an exact size
 * and placed at 2 × 96 dip across and 96 dip down. The text goes one margin below the arrow and is
 * shifted left if it would pass the right edge. show and hide switch visibility with a fade
 * animation.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.views;

import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.views.FittingTextView;
import de.brilaro.cewe.applib.core.R;

public class ViewHelpInformation extends ViewGroup {

   private FittingTextView mTvHelp;
   private ImageView mIvArrow;

   public ViewHelpInformation(Context context) {
      super(context);

      int p = UIProperties.GetPadding();
      setPadding(p, p, p, p);

      int width;
      DisplayMetrics metrics = context.getResources().getDisplayMetrics();
      // The text's maximum width is a third of the screen width in landscape and the full width in
      // portrait: 1920 × 1080 gives 640, 1080 × 1920 gives 1080.
      if (metrics.widthPixels >= metrics.heightPixels) {
         width = metrics.widthPixels / 3;
      } else {
         width = metrics.widthPixels;
      }

      // Smaller text on a phone-sized screen, larger otherwise.
      int textSize = UIProperties.IsScreenSmarphone() ? 17 : 20;

      mIvArrow = new ImageView(context);
      mIvArrow.setId(333);
      mIvArrow.setImageResource(R.drawable.uis_editor_arrow_informations);
      mIvArrow.setScaleType(ImageView.ScaleType.FIT_XY);
      mIvArrow.setRotation(-30);
      addView(mIvArrow);

      mTvHelp = new FittingTextView(context);
      mTvHelp.setText(R.string.pb_help_informations);
      mTvHelp.setTextSize(textSize);
      mTvHelp.setGravity(Gravity.CENTER_VERTICAL);
      mTvHelp.setTextColor(Color.BLACK);
      mTvHelp.setShadowLayer(1, 2, 2, Color.WHITE);

      // The footnote and small text dimensions are converted from pixels to dip before being
      // handed to FittingTextView.
      mTvHelp.setFontSize(
            UIProperties.pixToDip(context.getResources().getDimension(R.dimen.text_size_footnote)),
            UIProperties.pixToDip(context.getResources().getDimension(R.dimen.text_size_small)),
            UIProperties.pixToDip(context.getResources().getDimension(R.dimen.text_size_small)));
      mTvHelp.setMaxWidth(width);
      mTvHelp.setEllipsize(null);
      addView(mTvHelp);
   }

   @Override
   protected void onLayout(boolean changed, int l, int t, int r, int b) {
      //IV
      int margin = UIProperties.GetMargin();
      // w is 96 dip, so at density 2 it is 192 px and the arrow's top-left is at (384, 192).
      int w = UIProperties.dipToPix(96);
      int y = w;
      int x = 2 * w;

      mIvArrow.layout(x, y, x + mIvArrow.getMeasuredWidth(), y + mIvArrow.getMeasuredHeight());
      //TV

      y = y + (mIvArrow.getMeasuredHeight() + margin);
      // The text shares the arrow's x unless its right edge would pass the view width minus the
      // margin; then x moves left. With a width of 1000, a margin of 16, a text width of 700 and x
      // = 384, the right edge is 1084 > 984, so x becomes 284.
      int xrigth = x + mTvHelp.getMeasuredWidth();
      if (xrigth > (getMeasuredWidth() - margin)) {
         x = getMeasuredWidth() - margin - mTvHelp.getMeasuredWidth();
      }
      mTvHelp.layout(x, y, xrigth, y + mTvHelp.getMeasuredHeight());
   }

   @Override
   protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      // The group sizes itself from the parent's specs; only the two children are measured below.
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);

      //IV
      int width;
      int height;
      int mode = MeasureSpec.EXACTLY;

      // The arrow is measured at exactly 25 × 80 dip, regardless of the parent's specs.
      width = UIProperties.dipToPix(25);
      height = UIProperties.dipToPix(80);

      int childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(width, mode);
      int childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(height, mode);
      mIvArrow.measure(childWidthMeasureSpec, childHeightMeasureSpec);

      //TV
      int margin = UIProperties.GetMargin();
      int availableWidth = MeasureSpec.getSize(widthMeasureSpec);
      int availableHeight = MeasureSpec.getSize(heightMeasureSpec);

      int w = UIProperties.dipToPix(96);
      // Repeats onLayout's text origin, so the text is offered at most the width to the right of x
      // and the height below y.
      int y = margin + w + mIvArrow.getMeasuredHeight();
      int x = 2 * w;

      mode = MeasureSpec.AT_MOST;
      width = availableWidth - x;
      height = availableHeight - y;
      childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(width, mode);
      childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(height, mode);
      mTvHelp.measure(childWidthMeasureSpec, childHeightMeasureSpec);
   }

   public void hide() {
      // Acts only when visible: the view is set to GONE first, then the fade-out runs on it.
      if ((getVisibility() == View.VISIBLE) && (getVisibility() != View.GONE)) {
         setVisibility(GONE);
         Animation fadeOut = new AlphaAnimation(1, 0);
         fadeOut.setDuration(UIProperties.GetAnimationDuration());
         fadeOut.setInterpolator(UIProperties.GetAnimationInterpolator());
         startAnimation(fadeOut);
      }
   }

   public void show() {
      // Returns early when already visible, so a repeated call does not restart the fade-in.
      if (getVisibility() == View.VISIBLE)
         return;

      setVisibility(View.VISIBLE);
      Animation fadeIn = new AlphaAnimation(0, 1);
      fadeIn.setDuration(UIProperties.GetAnimationDuration());
      fadeIn.setInterpolator(UIProperties.GetAnimationInterpolator());
      startAnimation(fadeIn);
   }
}

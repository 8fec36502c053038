/*
 * A menu row with an optional left icon, text that fills the remaining width, and an optional
 * right icon, each icon centred in a cell 46 dip wide and 48 dip high. A pressed row is filled
 * with a translucent black; on release, that fill fades out through an AlphaAnimation, which draw
 * advances frame by frame. Icons can be tinted from a colour resource, and the choice of that
 * resource decides how the disabled state is shown. The nested MenuItemIconText holds the data for
 * one row and binds it into a new or a reused view.
 */
package de.brilaro.android.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.Gravity;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.model.IOnClickRunnable;
import de.brilaro.android.core.ui.model.IViewWithIcon;
import de.brilaro.android.core.ui.model.IViewWithText;
import de.brilaro.android.core.ui.model.IViewable;

public class ViewMenuItemIconText extends LinearLayout implements IViewWithText, IViewWithIcon {
    /**
     * Height in dip for the row's minimum height and for centring the icons vertically.
     */
    private final int ITEM_HEIGHT_DIP = 48;
    private ImageView mLeftIcon;
    private TextView mText;
    private ImageView mRightIcon;
    /**
     * Icon tint resource; -1 means no tint has been set, and that value also steers setEnabled.
     */
    private int mIconColorRes;
    private int mIconSize;

    private final int COLOR_SELECTION_A = 50;
    private final int COLOR_SELECTION_R = 0;
    private final int COLOR_SELECTION_G = 0;
    private final int COLOR_SELECTION_B = 0;
    /**
     * Black at alpha 50 out of 255, the fill used while the row is pressed.
     */
    private final int COLOR_SELECTION_ARGB = Color.argb(COLOR_SELECTION_A, COLOR_SELECTION_R, COLOR_SELECTION_G, COLOR_SELECTION_B);
    private AlphaAnimation mAnimSelection;
    private Transformation mTransformation;


    @SuppressWarnings("deprecation")
    public ViewMenuItemIconText(Context context) {
        super(context);
        // Any value of 0 or below counts as no tint, both in setEnabled and in setIconColorRes.
        mIconColorRes = -1;
        mIconSize = UIProperties.dipToPix(18);

        setOrientation(HORIZONTAL);
        setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);


        // LinearLayout skips drawing by default; the selection fill in draw needs drawing turned
        // on.
        setWillNotDraw(false);
        setMinimumHeight(UIProperties.dipToPix(ITEM_HEIGHT_DIP));

        mLeftIcon = new AppCompatImageView(context);

        mLeftIcon.setAdjustViewBounds(false);
        addView(mLeftIcon, getIconLayoutParams(mIconSize));

        mText = new TextView(context);
        mText.setTextColor(Color.WHITE);
        mText.setTextSize(17);
        // Weight 1 lets the text take all the width the two icons leave over.
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        layoutParams.weight = 1;
        addView(mText, layoutParams);

        mRightIcon = new AppCompatImageView(context);

        mRightIcon.setAdjustViewBounds(false);
        addView(mRightIcon, getIconLayoutParams(mIconSize));

        // Runs from 50 to 0 so that, read as an int, the transformation alpha can go straight into
        // the fill colour's alpha byte.
        mAnimSelection = new AlphaAnimation(COLOR_SELECTION_A, 0);
        mAnimSelection.setDuration(300);
        mAnimSelection.setInterpolator(new DecelerateInterpolator());
        mTransformation = new Transformation();
    }

    private LayoutParams getIconLayoutParams(int iconSize) {
        // Centres the icon in its cell through its margins. Example: with an 18 px icon, a 48 px
        // height and a 46 px width, ah = (48 - 18) / 2 = 15 and aw = (46 - 18) / 2 = 14.
        LayoutParams lp = new LayoutParams(iconSize, iconSize);
        int h = UIProperties.dipToPix(ITEM_HEIGHT_DIP);
        int w = UIProperties.dipToPix(46);
        int ah = (h - iconSize) / 2;
        int aw = (w - iconSize) / 2;
        lp.setMargins(aw, ah, aw, ah);
        return lp;
    }

    @Override
    public void setPressed(boolean pressed) {
        // Returns early when the state is unchanged, so repeated calls don't restart the fade.
        if (isPressed() == pressed) {
            return;
        }
        if (!pressed) {
            // The fade starts only on release; while the row is pressed, draw uses the solid fill.
            mAnimSelection.start();
        }
        invalidate();
        super.setPressed(pressed);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // With no tint, or a tint that is not stateful, the icons can't show a disabled state, so
        // the whole row fades to 30% alpha; with a stateful tint, the icons take the disabled
        // state and only the text fades.
        if (mIconColorRes <= 0 || !ContextCompat.getColorStateList(getContext(), mIconColorRes).isStateful()) {
            setAlpha(enabled ? 1f : 0.3f);
        } else {
            mLeftIcon.setEnabled(enabled);
            mRightIcon.setEnabled(enabled);
            mText.setAlpha(enabled ? 1f : 0.3f);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // The fill is drawn before super.draw, so the children are painted on top of it.
        if (isPressed()) {
            canvas.drawColor(COLOR_SELECTION_ARGB);
        } else if (!mAnimSelection.hasEnded()) {
            mAnimSelection.getTransformation(AnimationUtils.currentAnimationTimeMillis(), mTransformation);
            int alpha = (int) mTransformation.getAlpha();
            canvas.drawColor(Color.argb(alpha, COLOR_SELECTION_R, COLOR_SELECTION_G, COLOR_SELECTION_B));
            // Asks for another frame, so the fade keeps going until the animation has ended.
            invalidate();
        }
        super.draw(canvas);
    }

    public void setLeftIcon(int resid) {
        if (resid < 0) {
            // INVISIBLE keeps the left cell's space, so the text stays at the same offset in every
            // row.
            mLeftIcon.setVisibility(INVISIBLE);
        } else {
            mLeftIcon.setVisibility(VISIBLE);
            mLeftIcon.setImageResource(resid);
        }
    }

    public void setRightIcon(int resid) {
        if (resid < 0) {
            // GONE drops the right cell, so the text can take its width.
            mRightIcon.setVisibility(GONE);
        } else {
            mRightIcon.setVisibility(VISIBLE);
            mRightIcon.setImageResource(resid);
        }
    }

    public void setText(int resid) {
        if (resid < 0) {
            // A negative id hides the text, and an id of 0 or above is set as a string resource.
            mText.setVisibility(GONE);
        } else {
            mText.setVisibility(VISIBLE);
            mText.setText(resid);
        }
    }

    public void setText(String text) {
        if (text == null) {
            mText.setVisibility(GONE);
        } else {
            mText.setVisibility(VISIBLE);
            mText.setText(text);
        }
    }

    @Override
    public void setTextColor(int color) {
        mText.setTextColor(color);
    }

    @Override
    public void setIconColorRes(@ColorRes int resid) {
        // Ignores ids of 0 or below, and an id that is already set.
        if (resid != mIconColorRes && resid > 0) {
            mIconColorRes = resid;
            ImageViewCompat.setImageTintList(mLeftIcon, getResources().getColorStateList(resid));
            ImageViewCompat.setImageTintList(mRightIcon, getResources().getColorStateList(resid));
        }
    }

    @Override
    public void setIconSize(int pixel) {
        if (pixel != mIconSize) {
            mIconSize = pixel;
            // New layout params are needed because the centring margins depend on the icon size.
            mLeftIcon.setLayoutParams(getIconLayoutParams(pixel));
            mRightIcon.setLayoutParams(getIconLayoutParams(pixel));
        }
    }

    public void setLeftIconScaling(ImageView.ScaleType scaleType) {
        mLeftIcon.setScaleType(scaleType);
    }

    public void setRightIconScaling(ImageView.ScaleType scaleType) {
        mRightIcon.setScaleType(scaleType);
    }

    /**
     * Data for one menu row. An id of -1 means the icon or text is absent, and a non-null string
     * takes precedence over resid_text.
     */
    public static class MenuItemIconText implements IViewable<ViewMenuItemIconText>, IOnClickRunnable {
        public int resid_left_icon = -1;
        public int resid_right_icon = -1;
        public int resid_text = -1;
        public boolean enabled = true;
        private String mText;
        private Runnable mRunOnClick;

        public MenuItemIconText() {
        }

        public MenuItemIconText(int resid_left_icon, int resid_text) {
            this.resid_left_icon = resid_left_icon;
            this.resid_text = resid_text;
        }

        public MenuItemIconText(int resid_left_icon, int resid_text, Runnable runOnClick) {
            this.resid_left_icon = resid_left_icon;
            this.resid_text = resid_text;
            mRunOnClick = runOnClick;
        }

        public MenuItemIconText(int resid_left_icon, String text) {
            this.resid_left_icon = resid_left_icon;
            mText = text;
        }

        public MenuItemIconText(int resid_left_icon, String text, Runnable runOnClick) {
            this.resid_left_icon = resid_left_icon;
            mText = text;
            mRunOnClick = runOnClick;
        }

        public MenuItemIconText(int resid_left_icon, int resid_right_icon, String text, Runnable runOnClick) {
            this.resid_left_icon = resid_left_icon;
            this.resid_right_icon = resid_right_icon;
            mText = text;
            mRunOnClick = runOnClick;
        }

        public MenuItemIconText(int resid_left_icon, int resid_right_icon, int resid_text, Runnable runOnClick) {
            this.resid_left_icon = resid_left_icon;
            this.resid_right_icon = resid_right_icon;
            this.resid_text = resid_text;
            mRunOnClick = runOnClick;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        @Override
        public ViewMenuItemIconText getView(Context context, ViewMenuItemIconText cache) {
            if (cache == null) {
                cache = new ViewMenuItemIconText(context);
            }
            // Enabled is applied first, because it reads the view's current tint resource.
            cache.setEnabled(enabled);

            cache.setLeftIconScaling(ImageView.ScaleType.CENTER_INSIDE);
            cache.setLeftIcon(resid_left_icon);

            cache.setRightIconScaling(ImageView.ScaleType.CENTER_INSIDE);
            cache.setRightIcon(resid_right_icon);

            if (mText != null) {
                cache.setText(mText);
            } else {
                cache.setText(resid_text);
            }
            return cache;
        }

        @Override
        public void runOnClick() {
            // Does nothing when the row was made without a click action.
            if (mRunOnClick != null) {
                mRunOnClick.run();
            }
        }
    }
}

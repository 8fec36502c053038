/*
 * Base view group for a bottom bar made of a text strip and a floating action menu, plus a
 * translucent overlay shown while the menu is open. The constructor adds all three children and
 * gives them elevations so the menu (4dp) draws above the overlay (3dp), which draws above the
 * text (2dp). Subclasses measure and place the text and menu through onFabActionBarMeasure and
 * onFabActionBarLayout, while this class sizes the overlay. show and hide slide the text and show
 * or hide the menu together, and openMenu and closeMenu toggle the overlay and swap the menu icon.
 * Color resource ids given to setColorActionButton(int, int) are kept and reused by
 * setActionButtonEnabled and addFabToFabMenu.
 */
package de.brilaro.android.views;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Spanned;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.ViewCompat;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.lifecycle.UIController;
import de.brilaro.android.views.filepicker.IconFactory;

public abstract class AbsViewFabActionBar extends ViewGroup {
    protected TextView mViewBottomText;
    protected FloatingActionMenu mFloatingActionMenu;
    protected UIController mController;

    /**
     * Color resource ids, not color values; -1 means not set.
     */
    private int mColorEnabled = -1;
    private int mColorDisabled = -1;
    /**
     * Drawable resource shown while the menu is open; -1 leaves the icon unchanged on open.
     */
    private int mOpenMenuResource = -1;

    /**
     * Icon that closeMenu puts back. While it is null, closeMenu leaves the icon as it is.
     */
    private Drawable mClosedMenuDrawable;

    /**
     * Full-size overlay that dims the content and catches taps while the menu is open.
     */
    private View mViewFadeBackground;

    /**
     * Only stored here, for subclasses to read.
     */
    protected int mNrOfTextLines;

    public AbsViewFabActionBar(UIController controller) {
        // Defaults to one line of text.
        this(controller, 1);
    }

    /**
     * <p>
     * Creates a new AbsViewFabActionBar
     * </p>
     *
     * @param controller
     */
    public AbsViewFabActionBar(UIController controller, int nrOfTextLines) {
        super(controller.getContext());
        this.mController = controller;
        this.mNrOfTextLines = nrOfTextLines;
        // A press anywhere on the visible overlay while the menu is open closes the menu and
        // consumes the event, so it does not reach the views below. Every other event is
        // dispatched normally.
        mViewFadeBackground = new View(mController.getContext()) {
            @Override
            public boolean dispatchTouchEvent(MotionEvent ev) {
                if (getVisibility() == View.VISIBLE && ev.getAction() == MotionEvent.ACTION_DOWN && mFloatingActionMenu.isOpened()) {
                    closeMenu(true);
                    return true;
                }
                return super.dispatchTouchEvent(ev);
            }
        };
        mViewFadeBackground.setVisibility(GONE);
        // White with alpha 0x55, about one third opaque.
        mViewFadeBackground.setBackgroundColor(0x55FFFFFF);

        mViewBottomText = new TextView(mController.getContext());
        // Placeholder until setText replaces it; the strip starts hidden anyway.
        mViewBottomText.setText("test");
        // Dark grey with alpha 0xEA, about 92 percent opaque.
        mViewBottomText.setBackgroundColor(0xEA1F1F1F);
        mViewBottomText.setTextColor(Color.WHITE);
        mViewBottomText.setTextSize(22);
        mViewBottomText.setGravity(Gravity.CENTER_VERTICAL);
        mViewBottomText.setPadding(UIProperties.dipToPix(10), 0, UIProperties.dipToPix(10), 0);
        ViewCompat.setElevation(mViewBottomText, UIProperties.dipToPix(2));
        mViewBottomText.setVisibility(View.GONE);
        // Added as text, then overlay, then menu. Together with the elevations set below, this
        // stacks the menu on top.
        addView(mViewBottomText);
        addView(mViewFadeBackground);
        // Inflated without a parent, so the XML root's layout params are not applied and
        // subclasses size the menu themselves.
        mFloatingActionMenu = (FloatingActionMenu) LayoutInflater.from(mController.getContext()).inflate(R.layout.fab_menu, null, false);
        addView(mFloatingActionMenu);
        // Starts hidden without animation, like the text strip, so isShown is false until show
        // runs.
        mFloatingActionMenu.hideMenu(false);
        // The library's own icon animation is off because openMenu and closeMenu swap the icon
        // themselves.
        mFloatingActionMenu.setIconAnimated(false);
        ViewCompat.setElevation(mFloatingActionMenu, UIProperties.dipToPix(4));
        ViewCompat.setElevation(mViewFadeBackground, UIProperties.dipToPix(3));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The overlay spans from 0,0 to r,b regardless of what the subclass lays out.
        mViewFadeBackground.layout(0, 0, r, b);
        onFabActionBarLayout(changed, l, t, r, b);
    }

    public abstract int getBottomBarHeight();

    protected abstract void onFabActionBarLayout(boolean changed, int l, int t, int r, int b);

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The overlay is measured to the controller's width and height rather than to this view's
        // specs.
        mViewFadeBackground.measure(MeasureSpec.makeMeasureSpec(mController.getWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(mController.getHeight(), MeasureSpec.EXACTLY));
        onFabActionBarMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    protected abstract void onFabActionBarMeasure(int widthMeasureSpec, int heightMeasureSpec);

    public void show() {
        // Guard so a repeated call does not replay the slide.
        if (mViewBottomText.getVisibility() == VISIBLE) {
            return;
        }
        // Slides up from one bar height below its place; e.g. a measured height of 120 px starts
        // 120 px lower. Before the first measure the height is 0, so there is no visible movement.
        TranslateAnimation animate = new TranslateAnimation(0, 0, mViewBottomText.getMeasuredHeight(), 0);
        UIProperties.SetDefaultSettingsAnimation(animate);
        mViewBottomText.startAnimation(animate);
        mViewBottomText.setVisibility(VISIBLE);
        mFloatingActionMenu.showMenu(true);
    }

    public void setOnClickListenerForText(View.OnClickListener listener) {
        mViewBottomText.setOnClickListener(listener);
    }

    public void hide() {
        if (mViewBottomText.getVisibility() == View.GONE) {
            return;
        }
        // Mirror of show: slides down by the bar height and hides the menu with animation.
        TranslateAnimation animationHide = new TranslateAnimation(0, 0, 0, mViewBottomText.getMeasuredHeight());
        UIProperties.SetDefaultSettingsAnimation(animationHide);
        mViewBottomText.startAnimation(animationHide);
        mViewBottomText.setVisibility(GONE);
        mFloatingActionMenu.hideMenu(true);
    }

    @Override
    public boolean isShown() {
        // Only the two children are checked, not the ancestors that View.isShown would check.
        return mViewBottomText.getVisibility() == VISIBLE && mFloatingActionMenu.getVisibility() == VISIBLE;
    }

    /**
     * <p>
     * Methode to enabled the ActionButton of the ActionBar
     * </p>
     *
     * @param enabled
     */
    public void setActionButtonEnabled(boolean enabled) {
        // Disabling also stops openMenu and the click wrapper from setOnClickActionButton. Colors
        // change only after the two-argument setColorActionButton has stored both ids; disabling
        // then paints the disabled color as the normal color.
        mFloatingActionMenu.setEnabled(enabled);
        if (!enabled && mColorDisabled != -1) {
            setColorActionButton(mColorDisabled);
        } else if (enabled && mColorEnabled != -1) {
            setColorActionButton(mColorEnabled);
        }
    }

    public void setText(String text) {
        mViewBottomText.setText(text);
    }

    public void setText(Spanned text) {
        mViewBottomText.setText(text);
    }

    public void setTextSize(int unit, float size) {
        mViewBottomText.setTextSize(unit, size);
    }

    /**
     * <p>
     * Sets the background of the Bottom Bar
     * </p>
     *
     * @param color
     */
    public void setColorBarBackground(@ColorRes int color) {
        mViewBottomText.setBackgroundColor(ContextCompat.getColor(mController.getContext(), color));
    }

    public void setBarBackground(Drawable drawable) {
        mViewBottomText.setBackgroundDrawable(drawable);
    }

    public void setBarPadding(int left, int top, int right, int bottom) {
        mViewBottomText.setPadding(left, top, right, bottom);
    }

    /**
     * <p>
     * Change the Color of the font of the Bottom Bar
     * </p>
     *
     * @param color
     */
    public void setTextColor(@ColorInt int color) {
        mViewBottomText.setTextColor(color);
    }

    /**
     * <p>
     * Sets the Color of the FloatingActionButton
     * </p>
     *
     * @param color A ColorRes for the FAB
     */
    public void setColorActionButton(@ColorRes int color) {
        // Takes a resource id, and setActionButtonEnabled calls it with the stored ids. This does
        // not change the stored ids.
        mFloatingActionMenu.setMenuButtonColorNormal(ContextCompat.getColor(mController.getContext(), color));
    }

    /**
     * The enabled color becomes the normal state, and the disabled color is reused for pressed and
     * ripple.
     */
    public void setColorActionButton(@ColorRes int colorEnabled, @ColorRes int colorDisabled) {
        mColorEnabled = colorEnabled;
        mColorDisabled = colorDisabled;
        mFloatingActionMenu.setMenuButtonColorNormal(ContextCompat.getColor(mController.getContext(), colorEnabled));
        mFloatingActionMenu.setMenuButtonColorPressed(ContextCompat.getColor(mController.getContext(), colorDisabled));
        mFloatingActionMenu.setMenuButtonColorRipple(ContextCompat.getColor(mController.getContext(), colorDisabled));
    }

    public void addFabToFabMenu(FloatingActionButton fabButton) {
        // Uses the stored ids, which start at -1, so setColorActionButton(int, int) needs to have
        // run before this.
        fabButton.setColorNormal(ContextCompat.getColor(mController.getContext(), mColorEnabled));
        fabButton.setColorPressed(ContextCompat.getColor(mController.getContext(), mColorDisabled));
        fabButton.setColorRipple(ContextCompat.getColor(mController.getContext(), mColorDisabled));
        fabButton.setButtonSize(FloatingActionButton.SIZE_MINI);
        mFloatingActionMenu.addMenuButton(fabButton);
        // With this set, a tap outside the menu closes it.
        mFloatingActionMenu.setClosedOnTouchOutside(true);
    }


    /**
     * <p>
     * Sets the icon which is displayed in the FloatingActionButton
     * </p>
     *
     * @param res The Drawable of the Icon
     */
    public void setIconActionButton(@DrawableRes int res) {
        // Kept so closeMenu can restore it after the open icon was shown.
        mClosedMenuDrawable = ContextCompat.getDrawable(mController.getContext(), res);
        mFloatingActionMenu.getMenuIconView().setImageDrawable(mClosedMenuDrawable);
    }

    public void setIconActionButtonWithTint(@DrawableRes int resId, @ColorRes int color) {
        // Draws the icon white at 100dp into a bitmap, then wraps it so the color state list can
        // tint it.
        Bitmap bitmap = IconFactory.createIconSimple(getContext(), UIProperties.dipToPix(100), Color.WHITE, resId);
        mClosedMenuDrawable = DrawableCompat.wrap(new BitmapDrawable(bitmap));
        DrawableCompat.setTintList(mClosedMenuDrawable, AppCompatResources.getColorStateList(mController.getContext(), color));
        mFloatingActionMenu.getMenuIconView().setImageDrawable(mClosedMenuDrawable);

    }


    public void setPaddingActionButton(int left, int top, int right, int bottom) {
        mFloatingActionMenu.getMenuIconView().setPadding(left, top, right, bottom);
    }

    public void setMenuButtonLabelText(String text) {
        mFloatingActionMenu.setMenuButtonLabelText(text);
    }

    public void setIconForOpenMenu(int resource) {
        // Takes effect on the next openMenu.
        mOpenMenuResource = resource;
    }

    public void openMenu(boolean animate) {
        // A disabled menu does not open, and the overlay stays hidden.
        if (!mFloatingActionMenu.isEnabled()) {
            return;
        }
        mFloatingActionMenu.open(animate);
        mViewFadeBackground.setVisibility(VISIBLE);
        if (mOpenMenuResource != -1) {
            mFloatingActionMenu.getMenuIconView().setImageDrawable(ContextCompat.getDrawable(mController.getContext(), mOpenMenuResource));
        }
    }

    public void closeMenu(boolean animate) {
        // Runs even when disabled, so the overlay is always cleared.
        mFloatingActionMenu.close(animate);
        mViewFadeBackground.setVisibility(GONE);
        if (mClosedMenuDrawable != null) {
            mFloatingActionMenu.getMenuIconView().setImageDrawable(mClosedMenuDrawable);
        }
    }

    public boolean isMenuOpen() {
        return mFloatingActionMenu.isOpened();
    }

    /**
     * <p>
     * Sets the OnClickListeners for the FloatingButton < br>
     * If you don't want that the FloatingActionButton can be used call {@link #setActionButtonEnabled(boolean)} before
     * </p>
     *
     * @param listener The {@link View.OnClickListener}
     */
    public void setOnClickActionButton(final View.OnClickListener listener) {
        // The wrapper checks the enabled state at click time, so a later setActionButtonEnabled
        // still applies. A null listener makes clicks do nothing.
        mFloatingActionMenu.setOnMenuButtonClickListener(view -> {
            if (mFloatingActionMenu.isEnabled() && listener != null) {
                listener.onClick(view);
            }
        });
    }

    public FloatingActionButton createDefaultFab() {
        // Inflated without a parent, so it is not in the menu until it is added.
        return (FloatingActionButton) LayoutInflater.from(mController.getContext()).inflate(R.layout.fab_button_with_label, null, false);
    }

}

/*
 * Base for a bar that slides in and out and holds a price text, a next button in text and icon
 * forms, and an info icon that switches between an outline and an active picture. The constructors
 * inflate the subclass's layout as the single child mContent, start it hidden and look up the
 * child views by id, so that layout must contain those ids. Click listeners and enabled state go
 * to both next-button forms, while setIconActionButton decides which one is visible. The info
 * state lives in mToggledOn, and the icon drawable follows it through main.runLater.
 */
package de.brilaro.cewe.applib.core.ui.views.raisedbuttonbottombar;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.transition.Slide;
import androidx.transition.TransitionManager;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.R;

public abstract class AbsViewRaisedButtonBar extends FrameLayout {
    private TextView mNextButton;
    private AppCompatImageView mNextButtonWithIcon;
    private AppCompatTextView mPriceView;
    private AppCompatImageView mInfoIcon;
    /**
     * Drawables shown for the info icon when it is off and when it is on.
     */
    private final int icon_off = R.drawable.ico_info_small_outline;
    private final int icon_on = R.drawable.ico_info_active;
    protected View mContent;

    /**
     * Info toggle state. It starts false and changes at once, before the matching drawable is
     * applied.
     */
    private boolean mToggledOn;

    public AbsViewRaisedButtonBar(@NonNull Context context) {
        super(context);
        init();
    }

    public AbsViewRaisedButtonBar(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AbsViewRaisedButtonBar(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // getLayoutRes is called here during the base constructor, so a subclass must not rely on
        // its own fields in it. attachToRoot is false, and the view is added explicitly on the
        // next line.
        View view = inflater.inflate(getLayoutRes(), this, false);
        addView(view);
        mContent = view;
        // Starts hidden; show() reveals it.
        mContent.setVisibility(GONE);
        mPriceView = (AppCompatTextView) view.findViewById(R.id.price);
        mNextButton = (TextView) view.findViewById(R.id.next_button);
        mNextButtonWithIcon = (AppCompatImageView) view.findViewById(R.id.next_button_icon);
        mInfoIcon = (AppCompatImageView) view.findViewById(R.id.bottom_bar_info_icon);
        mToggledOn = false;
    }

    public void setPriceText(CharSequence cs) {
        mPriceView.setText(cs);
    }

    public void setNextButtonText(CharSequence cs) {
        mNextButton.setText(cs);
    }

    /**
     * Both forms get the listener, so it keeps working whichever one setIconActionButton has made
     * visible.
     */
    public void setNextButtonClickListener(View.OnClickListener listener) {
        mNextButton.setOnClickListener(listener);
        mNextButtonWithIcon.setOnClickListener(listener);
    }

    public void setNextButtonTextColor(@ColorInt int color) {
        mNextButton.setTextColor(color);
    }

    public void setInfoClickListener(View.OnClickListener listener) {
        // The listener runs before the toggle, so it sees the old state. Starting from off,
        // isToggledOn is still false inside the listener and true afterwards.
        mInfoIcon.setOnClickListener(v -> {
            listener.onClick(v);
            toggleInfo();
        });
    }

    public void setInfoIcon(Drawable icon) {
        mInfoIcon.setImageDrawable(icon);
    }

    public boolean isToggledOn() {
        return mToggledOn;
    }

    public void toggleInfo() {
        toggleInfo(!mToggledOn);
    }

    public synchronized void toggleInfo(boolean on) {
        if (on) {
            toggleInfoOn();
        } else {
            toggleInfoOff();
        }
    }

    private void toggleInfoOn() {
        // The flag changes at once, while the drawable is set in the runnable handed to
        // main.runLater.
        mToggledOn = true;
        main.runLater(() -> setInfoIcon(mContent.getContext().getDrawable(icon_on)));
    }

    private void toggleInfoOff() {
        mToggledOn = false;
        main.runLater(() -> setInfoIcon(mContent.getContext().getDrawable(icon_off)));
    }


    public void showInfoIcon(boolean show) {
        if (show) {
            showInfoIcon();
        } else {
            hideInfoIcon();
        }
    }

    public void showInfoIcon() {
        main.runLater(() -> {
            mInfoIcon.setVisibility(VISIBLE);
            // Re-applies the drawable for the current state so that the shown icon matches
            // mToggledOn.
            toggleInfo(mToggledOn);
        });
    }

    public void hideInfoIcon() {
        main.runNow(() -> mInfoIcon.setVisibility(GONE));
    }

    public void tintInfoIcon(int color) {
        mInfoIcon.getDrawable().setTint(color);
    }

    public void setPriceViewClickListener(View.OnClickListener listener) {
        mPriceView.setOnClickListener(listener);
    }

    public int getBottomBarHeight() {
        // A fixed 50dp converted to pixels, not the measured height of the bar.
        return UIProperties.dipToPix(50.0f);
    }

    public void setColorBarBackground(@ColorRes int color) {
        // Takes a color resource id, unlike setNextButtonTextColor, which takes a color value.
        mContent.setBackgroundColor(getContext().getResources().getColor(color));
    }

    public void show() {
        // The Slide transition animates the visibility change made on the next line within this
        // view.
        TransitionManager.beginDelayedTransition(this, new Slide());
        mContent.setVisibility(VISIBLE);
    }

    public void hide() {
        TransitionManager.beginDelayedTransition(this, new Slide());
        mContent.setVisibility(GONE);
    }

    public void setIconActionButtonWithTint(@DrawableRes int iconRes, @ColorRes int colorRes) {
        Drawable iconNextButtonDrawable = ContextCompat.getDrawable(getContext(), iconRes);
        Drawable iconNextButtonDrawableWrapped = DrawableCompat.wrap(iconNextButtonDrawable);
        // The wrapped drawable takes a color state list resolved from the resource, so the tint
        // can follow the button's state, such as enabled.
        DrawableCompat.setTintList(iconNextButtonDrawableWrapped, AppCompatResources.getColorStateList(getContext(), colorRes));
        setIconActionButton(iconNextButtonDrawableWrapped);
    }

    public void setIconActionButton(@DrawableRes int iconRes) {
        Drawable iconNextButtonDrawable = ContextCompat.getDrawable(getContext(), iconRes);
        Drawable iconNextButtonDrawableWrapped = DrawableCompat.wrap(iconNextButtonDrawable);
        setIconActionButton(iconNextButtonDrawableWrapped);
    }

    public void setIconActionButton(Drawable iconNextButtonDrawableWrapped) {
        mNextButtonWithIcon.setImageDrawable(iconNextButtonDrawableWrapped);
        // Switches to the icon form; nothing in this class switches back to the text button.
        mNextButton.setVisibility(GONE);
        mNextButtonWithIcon.setVisibility(VISIBLE);
    }

    public void setActionButtonEnabled(boolean enable) {
        mNextButton.setEnabled(enable);
        mNextButtonWithIcon.setEnabled(enable);
    }

    public void setBarBackground(Drawable wrap) {
        mContent.setBackground(wrap);
    }

    public void setPriceViewTextColor(@ColorRes int color) {
        mPriceView.setTextColor(getContext().getResources().getColor(color));
    }

    public AppCompatTextView getPriceView() {
        return mPriceView;
    }

    @LayoutRes
    protected abstract int getLayoutRes();
}

/*
 * A bottom bar holding one wide raised button that slides in and out. The view takes the full size
 * its parent offers but lays out only the bar, at its bottom edge, at the fixed height from
 * getBottomBarHeight. The bar starts GONE; show and hide toggle its visibility with a translate
 * animation the length of the bar's measured height, and isShown reports that visibility. The
 * remaining setters forward the click listener, text and colours to the button or the bar.
 */
package de.brilaro.cewe.applib.core.ui.views;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.core.view.ViewCompat;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;

@SuppressLint("ViewConstructor")
public class ViewSingleBigButtonBottomBar extends ViewGroup {
    private UIController mController;
    private LinearLayout mBottomBarLayout;
    private Button mBigButton;
    TranslateAnimation mAnim;

    public ViewSingleBigButtonBottomBar(UIController controller) {
        // Default button width is the controller width divided by 1.8; e.g. 1080 px gives 600 px.
        this(controller, (int) (controller.getWidth() / 1.8f));
    }

    public ViewSingleBigButtonBottomBar(UIController controller, int buttonWidth) {
        super(controller.getContext());
        float fontSize = UIProperties.pt(10, 10, 9, 8);
        int padding_vert = UIProperties.dipToPix(15);
        int padding_horiz = UIProperties.dipToPix(25);

        mController = controller;

        mBottomBarLayout = new LinearLayout(getContext());
        mBottomBarLayout.setBackgroundColor(getContext().getResources().getColor(R.color.single_big_button_bottom_bar_background));
        mBottomBarLayout.setGravity(Gravity.CENTER);
        // Hidden until show is called.
        mBottomBarLayout.setVisibility(View.GONE);
        addView(mBottomBarLayout);

        // Inflated without a parent; its layout params are supplied when it is added below.
        mBigButton = (Button) LayoutInflater.from(getContext()).inflate(R.layout.raised_button, null);
        mBigButton.setTextColor(Color.WHITE);
        mBigButton.setAllCaps(false);
        mBigButton.setTextSize(TypedValue.COMPLEX_UNIT_PT, fontSize);
        mBigButton.setPadding(padding_horiz, padding_vert, padding_horiz, padding_vert);
        // Unqualified LayoutParams here is ViewGroup.LayoutParams, since this class extends
        // ViewGroup, so it carries width and height only.
        mBottomBarLayout.addView(mBigButton, new LayoutParams(buttonWidth, LayoutParams.WRAP_CONTENT));

        ViewCompat.setElevation(mBottomBarLayout, UIProperties.dipToPix(3));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The bar is measured to exactly the full width and the bar height, and this view takes
        // both spec sizes whatever their mode.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        int w = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int h = MeasureSpec.makeMeasureSpec(ViewSingleBigButtonBottomBar.getBottomBarHeight(), MeasureSpec.EXACTLY);
        mBottomBarLayout.measure(w, h);

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The incoming top is ignored; the bar sits flush with the bottom, e.g. a 1920 px view and
        // a 288 px bar give a top of 1632.
        top = getMeasuredHeight() - mBottomBarLayout.getMeasuredHeight();
        mBottomBarLayout.layout(0, top, 0 + mBottomBarLayout.getMeasuredWidth(), top + mBottomBarLayout.getMeasuredHeight());
    }

    public static int getBottomBarHeight() {
        return UIProperties.dipToPix(96, 72);
    }

    public void show() {
        // An already visible bar is not animated a second time.
        if (mBottomBarLayout.getVisibility() == View.VISIBLE) {
            return;
        }


        // Starts shifted down by the bar's height and moves to 0, sliding in from below; it is
        // kept in mAnim so hide can cancel it.
        mAnim = new TranslateAnimation(0, 0, mBottomBarLayout.getMeasuredHeight(), 0);
        UIProperties.SetDefaultSettingsAnimation(mAnim);
        mBottomBarLayout.startAnimation(mAnim);

        mBottomBarLayout.setVisibility(VISIBLE);
    }

    public void hide() {
        if (mBottomBarLayout.getVisibility() == View.GONE) {
            return;
        }

        // Cancels a slide-in that may still be running before the slide-out starts.
        if (mAnim != null) {
            mAnim.cancel();
        }

        TranslateAnimation anim = new TranslateAnimation(0, 0, 0, mBottomBarLayout.getMeasuredHeight());
        UIProperties.SetDefaultSettingsAnimation(anim);
        mBottomBarLayout.startAnimation(anim);

        mBottomBarLayout.setVisibility(GONE);
    }

    @Override
    public boolean isShown() {
        // Reports only the bar's visibility, not whether this view or its ancestors are shown.
        return (mBottomBarLayout.getVisibility() == View.VISIBLE);
    }

    public void setOnClickActionButton(OnClickListener onClickListener) {
        mBigButton.setOnClickListener(onClickListener);
    }

    public void setBarBackgroundColor(int color) {
        mBottomBarLayout.setBackgroundColor(color);
    }

    public void setText(String text) {
        mBigButton.setText(text);
    }

    public void setTextColor(int color) {
        mBigButton.setTextColor(color);
    }
}

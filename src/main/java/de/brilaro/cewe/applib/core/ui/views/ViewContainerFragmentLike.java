/*
 * Hosts swapped views in panes with animation, similar to fragments. In landscape on a tablet it
 * builds a left and a right pane, split by weight with a 1dp divider; otherwise it builds a single
 * left pane. addMainView replaces the left pane content at once. addSubView fades out the pane's
 * first child and slides the new view in, using the right pane when it exists and the left one
 * otherwise. mLastView, mAnimationDisappear and mHasDisappearAnimationEnded carry the running fade
 * across calls, so an interrupted fade can be finished.
 */
package de.brilaro.cewe.applib.core.ui.views;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.AbsUIS;
import de.brilaro.cewe.applib.core.utils.UtilOrientation;

/**
 * Diese Klasse stellt analog den Fragmenten einen Container bereit, um Views mit Animation
 * ersetzen.
 */
public class ViewContainerFragmentLike extends LinearLayout {

    private RelativeLayout mLeftContainer;
    private RelativeLayout mRightContainer;

    /**
     * Fade of the view being replaced; it is created anew on each addSubView.
     */
    private Animation mAnimationDisappear;
    private View mLastView;
    /**
     * Starts true so the first addSubView has no earlier view to remove; it becomes false when a
     * fade starts and true again when the fade ends.
     */
    private boolean mHasDisappearAnimationEnded = true;
    private UIController mController;

    /**
     * @param controller used to determine whether to create a tablet mode or phone mode.
     */
    public ViewContainerFragmentLike(Context context, UIController controller) {
        super(context);

        mController = controller;
        setOrientation(LinearLayout.HORIZONTAL);

        // The pane layout is chosen once here; this class does not consult isTabletView again.
        if (isTabletView()) {
            createTabletContainerView();
        } else {
            createPhoneContainerView();
        }
    }

    /**
     * is used to change views according to the device specific
     */
    public boolean isTabletView() {
        // Two panes are used only when the screen is tablet-sized and the controller reports
        // landscape.
        return UIProperties.IsScreenTablet() && UtilOrientation.isDeviceInLandscapeMode(mController);
    }

    /**
     * Allows to add a mainView to the assistant controller
     */
    public void addMainView(View view) {
        if (mLeftContainer != null) {
            mLeftContainer.removeAllViews();
            mLeftContainer.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        }

    }

    /**
     * Allows to add a subView to the assistant controller
     *
     * @param direction : indicates the direction of the view
     */
    public void addSubView(View view, UIStates.UIDirection direction) {

        // The right pane exists only in tablet mode, so direction matters only in the single-pane
        // case.
        if (mRightContainer != null) {
            animateDisappear(mRightContainer);
            addToRightContainer(view);
        } else if (mLeftContainer != null) {
            animateDisappear(mLeftContainer);
            addToLeftContainer(view, direction);
        }
    }

    /**
     * This method allows to fade-out the old views
     *
     * @param container from which the views are
     */
    private void animateDisappear(RelativeLayout container) {

        // If the previous fade has not ended, its view is removed now, before mLastView moves to
        // the next outgoing view.
        if (mAnimationDisappear != null && !mHasDisappearAnimationEnded) {
            removeViewFromContainer(container, mLastView);
        }

        // Only the first child is treated as the outgoing view; the new view is added after it.
        if (container.getChildCount() > 0) {
            mLastView = container.getChildAt(0);
        } else {
            mLastView = null;
        }


        mAnimationDisappear = createAnimDisappear();

        mAnimationDisappear.setAnimationListener(new Animation.AnimationListener() {

            public void onAnimationStart(Animation animation) {
                mHasDisappearAnimationEnded = false;
            }

            public void onAnimationRepeat(Animation animation) {
            }

            // Reads mLastView when the fade ends and removes whichever view the field holds at
            // that moment.
            public void onAnimationEnd(Animation animation) {
                removeViewFromContainer(container, mLastView);
                mHasDisappearAnimationEnded = true;
            }
        });
        // An empty pane starts no fade, so the listener never runs for this call.
        if (mLastView != null) {
            mLastView.startAnimation(mAnimationDisappear);
        }
    }

    private void removeViewFromContainer(ViewGroup container, View view) {
        if (view == null) {
            return;
        }
        container.removeView(view);
    }

    private void addToLeftContainer(View view, UIStates.UIDirection direction) {
        mLeftContainer.addView(view, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // Forward slides in with the normal appear animation and any other direction with the
        // reverse one; both are sized by the controller width.
        view.startAnimation(
                direction == UIStates.UIDirection.Forward ?
                        AbsUIS.createAnimAppear(mController.getWidth())
                        : AbsUIS.createAnimAppearReverse(mController.getWidth()));
    }

    /**
     * Fades from fully opaque to transparent over 500 ms, slowing toward the end.
     */
    private Animation createAnimDisappear() {

        Animation alphaAnimation = new AlphaAnimation(1f, 0f);
        alphaAnimation.setDuration(500);
        alphaAnimation.setInterpolator(new DecelerateInterpolator());
        return alphaAnimation;
    }


    private void addToRightContainer(View view) {
        mRightContainer.addView(view, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // The right pane always uses the forward appear animation.
        view.startAnimation(AbsUIS.createAnimAppear(mController.getWidth()));
    }

    /**
     * The Smartphone has just one container to add views
     */
    private void createPhoneContainerView() {
        mLeftContainer = new RelativeLayout(getContext());
        addView(mLeftContainer);
    }

    /**
     * The tablet has 2 different containers with a separator in between
     */
    private void createTabletContainerView() {

        mLeftContainer = new RelativeLayout(getContext());
        mRightContainer = new RelativeLayout(getContext());

        android.widget.LinearLayout.LayoutParams layoutParams = new android.widget.LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.MATCH_PARENT, android.widget.LinearLayout.LayoutParams.MATCH_PARENT);
        // The left pane gets weight 0.62 and the right pane 0.38, with a fixed 1dp divider between
        // them.
        layoutParams.weight = .62f;
        addView(mLeftContainer, layoutParams);

        View separator = new View(getContext());
        separator.setBackgroundColor(getContext().getResources().getColor(R.color.pricelist_divider_color));
        addView(separator, new android.widget.LinearLayout.LayoutParams(UIProperties.dipToPix(1), android.widget.LinearLayout.LayoutParams.MATCH_PARENT));

        layoutParams = new android.widget.LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.MATCH_PARENT, android.widget.LinearLayout.LayoutParams.MATCH_PARENT);
        layoutParams.weight = .38f;
        addView(mRightContainer, layoutParams);
    }
}

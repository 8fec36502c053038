package de.brilaro.cewe.applib.print.ui.task.c_editprints.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.view.GestureDetectorCompat;
import androidx.dynamicanimation.animation.FlingAnimation;
import androidx.dynamicanimation.animation.FloatPropertyCompat;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.ui.task.startscreen.views.ViewPager2;

/**
 * Turns drag distance into whole-page offsets; one listener instance keeps its own running sums
 * per view it is attached to.
 */
public class UtilPageNavigation {

    /**
     * Listens for horizontal swipes on the given view. This is used to scroll through the pages.
     *
     * @param context
     */
    @SuppressLint("ClickableViewAccessibility")
    public static void setHorizontalSwipeListener(Context context, View viewToListenTo, OnSwipeListener onSwipeListener) {
        final GestureDetectorCompat gestureDetector = new GestureDetectorCompat(context, new GestureDetector.SimpleOnGestureListener() {
            /**
             * How many dips until page is switched. (note: This is not absolute, you can switch multiple pages)
             */
            static final float SWIPE_DIP_PER_PAGE = 20f;
            /**
             * How many pixel until page is switched. (note: This is not absolute, you can switch multiple pages)
             */
            private float SWIPE_PIX_PER_PAGE = UIProperties.dipToPix(SWIPE_DIP_PER_PAGE);
            /**
             * Distance to last
             */
            private float mDxSum = 0f;
            /**
             * Distance to last
             */
            private float mDySum = 0f;
            /**
             * Used for inertial scrolling
             */
            private FlingAnimation mFlingAnimation;

            // Fires only when horizontal travel dominates and at least one page width of pixels
            // has built up; the remainder is kept so partial drags carry over. Example: with 20
            // dip at 60 px, a sum of 130 yields offset 2 and keeps 10.
            private boolean handleSwipe() {
                if (Math.abs(mDxSum) > Math.abs(mDySum)) {
                    if (Math.abs(mDxSum) >= SWIPE_PIX_PER_PAGE && onSwipeListener != null) {
                        float x = mDxSum;
                        // Java's float remainder keeps the sign, so -130 leaves -10 and reversing
                        // direction must first cancel that rest.
                        mDxSum = mDxSum % SWIPE_PIX_PER_PAGE;
                        mDySum = 0;
                        // The cast truncates toward zero, so the offset is the number of whole
                        // page widths in either direction.
                        onSwipeListener.onSwipe((int) (x / SWIPE_PIX_PER_PAGE));
                        return true;
                    }
                }
                return false;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // distanceX is last minus current position, so dragging left gives a positive sum
                // and a positive offset.
                mDxSum += distanceX;
                mDySum += distanceY;
                return handleSwipe();
            }

            @Override
            public boolean onDown(MotionEvent e) {
                // A new touch stops any running fling so it cannot keep switching pages under the
                // finger.
                if (mFlingAnimation != null) {
                    mFlingAnimation.cancel();
                }
                // Returning true on down is required, or the detector receives no scroll or fling
                // events for this gesture.
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                float dx = e2.getX() - e1.getX();
                float dy = e2.getY() - e1.getY();
                // Sums are reset so the fling starts from zero and is not added to what the scroll
                // already counted.
                mDxSum = 0;
                mDySum = 0;

                if (Math.abs(dx) > Math.abs(dy)) {
                    // The animated property is a plain counter; each frame feeds only its delta
                    // into the same sum the scroll uses.
                    mFlingAnimation = new FlingAnimation(null, new FloatPropertyCompat<View>("handleSwipe") {
                        float mValue = 0f;

                        @Override
                        public float getValue(View object) {
                            return mValue;
                        }

                        @Override
                        public void setValue(View object, float value) {
                            float delta = value - mValue;
                            mDxSum += delta;
                            mValue = value;
                            handleSwipe();
                        }
                    });
                    // Negated to match the sign of onScroll distances, so a fling continues in the
                    // same page direction as the drag.
                    mFlingAnimation.setStartVelocity(-velocityX);
                    mFlingAnimation.setFriction(1.1f);
                    mFlingAnimation.start();
                }
                return true;
            }
        });
        // The detector's result is returned as consumed, so the view's own click handling only
        // runs when the detector declines the event.
        viewToListenTo.setOnTouchListener((v, event) -> gestureDetector.onTouchEvent(event));
    }


    /**
     * Adds a new listener that gets called when the selected page changes.
     *
     * @param viewPager            the view pager to listen to
     * @param onPageSelectedListener the listener to register to the viewpager
     */
    public static ViewPager2.OnPageChangeListener addPageSelectedListener(ViewPager2 viewPager, OnPageSelectedListener onPageSelectedListener) {
        // The returned listener is the handle a caller needs to remove it from the pager later.
        ViewPager2.OnPageChangeListener pageChangeListener = new ViewPager2.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
                //noop
            }

            @Override
            public void onPageSelected(int i) {
                onPageSelectedListener.onPageSelected(i);
            }

            @Override
            public void onPageScrollStateChanged(int i) {
                //noop
            }
        };
        viewPager.addOnPageChangeListener(pageChangeListener);
        return pageChangeListener;
    }

    /**
     * Listener for horizontal swipe
     */
    public static interface OnSwipeListener {
        /**
         * Called when page was swiped. Page index may differ by more than one if swipe was very hard.
         *
         * @param pageIndexOffset is the index offset to inc/dec the current page index
         */
        void onSwipe(int pageIndexOffset);
    }

    /**
     * Listener for the ViewPager
     */
    public static interface OnPageSelectedListener {
        /**
         * @param i the selected page
         */
        void onPageSelected(int i);
    }


}

package de.brilaro.cewe.applib.core.ui.task.startscreen.views.pagerhor;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.ui.task.startscreen.views.ViewPager2;
import de.brilaro.core.log.Log;

public class ViewPagerHor extends ViewPager2 {

    private boolean mDisallowIntercept;
    private PointComparisonMode mPointComparisonMode = PointComparisonMode.NONE;
    private int mPointComparisonDistance = UIProperties.dipToPix(16);
    private boolean mSwipeEnabled = true;

    public ViewPagerHor(Context context) {
        super(context);
    }

    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        mDisallowIntercept = disallowIntercept;
        super.requestDisallowInterceptTouchEvent(disallowIntercept);
    }

    /**
     * Enables point comparison in both directions, or disables it. With point comparison, moving
     * away from the down point takes the touch away from the child that was hit.
     *
     * @param enabled
     */
    public void enablePointComparison(boolean enabled) {
        mPointComparisonMode = enabled ? PointComparisonMode.BOTH : PointComparisonMode.NONE;

    }

    /**
     * Will set the used comparison mode for possible point moves. Note that if on 'Horizontal'
     * moving away from the down point vertically will also cancel the touch for the child.
     *
     * @param mode Comparison to be made
     */
    public void enableSpecificPointComparisonMode(PointComparisonMode mode) {
        mPointComparisonMode = mode;
    }

    public void setPointComparisonDistance(int distance) {
        mPointComparisonDistance = distance;
    }

    /**
     * Disable to avoid swipe. Touch events are then dispatched by the default view group
     * handling.
     *
     * @param enabled
     */
    public void enableSwipe(boolean enabled) {
        mSwipeEnabled = enabled;

    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Intercept if is enabled
        return !mDisallowIntercept && mSwipeEnabled && mChildDispatchTouchEvent != null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mSwipeEnabled) {
            return false;
        }
        return super.onTouchEvent(event);
    }


    protected View getHitChild(float x, float y) {
        Rect hitRect = new Rect();
        int numChildren = getChildCount();
        for (int i = 0; i < numChildren; ++i) {
            View child = getChildAt(i);
            if (child.getVisibility() == View.VISIBLE) {
                child.getHitRect(hitRect);
                // Child hit rects are in content coordinates, so the pager scroll is added to the
                // touch point.
                if (hitRect.contains((int) x + getScrollX(), (int) y + getScrollY())) {
                    // A nested view pager is only reported as hit child while it has more than
                    // one page and is on its first page
                    if (child instanceof ViewPager2) {
                        ViewPager2 pager = (ViewPager2) child;
                        // Pagers that could scroll themselves are skipped, leaving the outer pager
                        // to handle the touch. The adapter must be non null.
                        if (pager.getAdapter().getCount() <= 1 || pager.getCurrentItem() >= 1) {
                            continue;
                        }
                    }

                    return child;
                }
            }
        }
        return null;
    }

    // Touch events are split manually between the hit child and this pager. The point comparison
    // mode decides when the child loses the touch or gets its touch cancelled.
    protected View mChildDispatchTouchEvent;
    protected View mChildDispatchCancel;
    private PointF mTouchDownPoint;

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (!mSwipeEnabled) {
            return super.dispatchTouchEvent(event);
        }

        boolean userCancelledTouch = false;
        try {
            int action = event.getAction();
            if (action == MotionEvent.ACTION_DOWN) {
                // Remember the child under the finger and the down point
                mChildDispatchTouchEvent = getHitChild(event.getX(), event.getY());
                mTouchDownPoint = new PointF(event.getX(), event.getY());
            } else {
                if (mPointComparisonMode != PointComparisonMode.NONE && mTouchDownPoint != null) {

                    // Check TouchEvent compared to startTouchEvent
                    double distance = 0;
                    double point2 = 0;

                    switch (mPointComparisonMode) {
                        case HORIZONTAL:
                            distance = Math.abs(mTouchDownPoint.x - event.getX());
                            point2 = Math.abs(mTouchDownPoint.y - event.getY());
                            break;
                        case VERTICAL:
                            distance = Math.abs(mTouchDownPoint.y - event.getY());
                            point2 = Math.abs(mTouchDownPoint.x - event.getX());
                            break;
                        case BOTH:
                            distance = Math.sqrt(Math.pow(mTouchDownPoint.x - event.getX(), 2) + Math.pow(mTouchDownPoint.y - event.getY(), 2));
                            break;
                    }

                    // We cancel the touch of the child if we passed distance in opposite
                    // comparison mode
                    if (point2 > mPointComparisonDistance) {
                        // Only the first crossing sets the cancel target; it stays until up or
                        // cancel.
                        if (mChildDispatchCancel == null) {
                            mChildDispatchCancel = mChildDispatchTouchEvent;
                        }

                    }

                    // Check if we passed the distance and take the touch away from the current targeted child
                    if (distance > mPointComparisonDistance) {

                        if (mChildDispatchTouchEvent != null) {
                            // Continue with a new DOWN event from this point on
                            event = MotionEvent.obtainNoHistory(event);
                            event.setAction(MotionEvent.ACTION_DOWN);
                        }
                        mChildDispatchTouchEvent = null;
                    }
                }

                // Both up and cancel end the gesture; the finally block then resets the intercept
                // flag and the down point.
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    userCancelledTouch = true;
                    if (mChildDispatchCancel != null) {
                        // Send a final cancel, in child coordinates, to the child whose touch was cancelled
                        MotionEvent cancel = MotionEvent.obtainNoHistory(event);
                        cancel.setAction(MotionEvent.ACTION_CANCEL);
                        cancel.offsetLocation(getScrollX() - mChildDispatchCancel.getLeft(), getScrollY() - mChildDispatchCancel.getTop());
                        mChildDispatchCancel.dispatchTouchEvent(cancel);
                        cancel.recycle();
                        mChildDispatchCancel = null;
                    }
                }
            }

            // If we are going to cancel the user touch event to a child, do that first, as we must
            // make sure the cancel event reaches the child
            if (mChildDispatchCancel != null) {
                // Offsetting by scroll minus child position maps pager coordinates into the
                // child's own coordinates. The copy is not recycled.
                MotionEvent copy = MotionEvent.obtain(event);
                copy.setAction(MotionEvent.ACTION_CANCEL);
                float adjustX = getScrollX() - mChildDispatchCancel.getLeft();
                float adjustY = getScrollY() - mChildDispatchCancel.getTop();
                copy.offsetLocation(adjustX, adjustY);
                mChildDispatchCancel.dispatchTouchEvent(copy);
                copy.offsetLocation(-adjustX, -adjustY);
            }

            // If there is a touch event called down we will propagate this to it directly
            boolean isTouchEventConsumed = false;
            // A child already marked for cancel gets no second copy of the same event.
            if (mChildDispatchTouchEvent != null && mChildDispatchTouchEvent != mChildDispatchCancel) {
                float adjustX = getScrollX() - mChildDispatchTouchEvent.getLeft();
                float adjustY = getScrollY() - mChildDispatchTouchEvent.getTop();
                // The original event is offset for the child and then restored, because
                // onTouchEvent below must see pager coordinates.
                event.offsetLocation(adjustX, adjustY);
                isTouchEventConsumed = mChildDispatchTouchEvent.dispatchTouchEvent(event);
                event.offsetLocation(-adjustX, -adjustY);
            }

            // Ok, also passed the event to current target, do now onTouchEvent. This can let
            // ViewPagerHor propagate to parent or itself do a swipe
            if (isTouchEventConsumed) {
                return true;
            }
            try {
                return onTouchEvent(event);
            } catch (Throwable e) {
                // Exceptions from the pager's own touch handling are logged and the event is not consumed
                Log.e(this.getClass(), "Android Bug: " + e.getMessage());
            }
        } finally {
            // Cleared in finally so that an exception thrown mid gesture still resets the state.
            if (userCancelledTouch) {
                mDisallowIntercept = false;
                mTouchDownPoint = null;
            }
        }
        return false;
    }

    public enum PointComparisonMode {
        HORIZONTAL, VERTICAL, BOTH, NONE
    }
}

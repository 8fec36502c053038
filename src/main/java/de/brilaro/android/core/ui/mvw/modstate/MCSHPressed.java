package de.brilaro.android.core.ui.mvw.modstate;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import de.brilaro.android.core.ui.mvw.views.ExtendedOnGestureListener;
import de.brilaro.android.core.ui.mvw.views.ModularViewGroup;

import std.Panic;

public class MCSHPressed extends MCSHBasic implements ExtendedOnGestureListener {

    /**
     * The ViewPressed, or null if no view is currently pressed.
     *
     * @see #mPressedItemId
     */
    private View mViewPressed = null;


    /**
     * The View pressed latest, or null.
     *
     * @see #mPressedLastItemId
     */
    private View mViewPressedLast = null;


    /**
     * The Id of the View pressed
     */
    private Integer mPressedItemId = null;


    /**
     * The Id of the View pressed latest
     */
    private Integer mPressedLastItemId = null;
    private float mTouchDownX;
    private float mTouchDownY;

    public MCSHPressed(ModularViewGroup mv) {
        super(mv);
        if (mv.getViewGroup() == null)
            throw new Panic("no viewgroup present in " + mv);
        // The platform's scaled touch slop, in pixels, is the movement distance beyond which a
        // press turns into a scroll.
        mTouchScrollSlop = ViewConfiguration.get(mv.getViewGroup().getContext())
                .getScaledTouchSlop();

    }

    private int mTouchScrollSlop;

    /**
     * A View pressed during a swipe may not stay pressed if a scroller needs to handle the gesture.
     * The press is cancelled if the touch has moved more than the scaled touch slop.
     */

    @Override
    public boolean onTouchEvent(MotionEvent evt) {
        boolean vor = false;
        int action = evt.getAction();

        // press and store it
        if (action == MotionEvent.ACTION_DOWN) {
            // Records the pressed child before the down coordinates, and the slop check below
            // measures against these coordinates.
            vor |= pressChildAt((int) evt.getX(), (int) evt.getY());
            mTouchDownX = evt.getX();
            mTouchDownY = evt.getY();
        }

        // its up if past our slop:
        if ((action == MotionEvent.ACTION_UP) ||
                (action == MotionEvent.ACTION_CANCEL) ||
                isOutsideScrollSlop(evt)) {
            if (null != mViewPressed) {
                mViewPressed.setPressed(false);
                // mViewPressedLast and its id survive the release, so the click, double and long
                // press handlers can still query them after ACTION_UP.
                mViewPressed = null;
                mPressedItemId = null;
                vor = true;
            }
        }

        return vor;
    }

    private boolean isOutsideScrollSlop(MotionEvent evt) {
        if (evt.getAction() != MotionEvent.ACTION_MOVE) return false;
        float x = evt.getX();
        float y = evt.getY();
        float xDelta = x - mTouchDownX;
        float yDelta = y - mTouchDownY;
        double h2 = Math.sqrt(xDelta * xDelta + yDelta * yDelta);
        return h2 > mTouchScrollSlop;
    }


    /**
     * Finds the first Child hit and preserves the pressed state in this state handler.
     *
     * @param x X pos inside the viewgroup
     * @param y Y pos inside the viewgroup
     * @return true if pressable view was found
     */
    private boolean pressChildAt(int x, int y) {

        // reset old pressed
        if (null != mViewPressed) mViewPressed.setPressed(false);
        mViewPressed = null;


        // now see if one child was hit
        mViewPressedLast = mViewPressed = getFirstChildHit(x, y);

        // if any child was hit, update states
        if (null != mViewPressed) {
            mViewPressed.setPressed(true);
            mPressedItemId = mPressedLastItemId = mViewPressed.getId();
            return true;
        }
        return false;
    }

    /**
     * Returns the View pressed, or null.
     *
     * @return
     */
    public View getPressedView() {
        if (mViewPressed == null) return null;

        // its not intended to be pressed anymore
        if (mViewPressed.getId() != mPressedItemId) {
            mViewPressed = null;
            return null;
        }

        return mViewPressed;
    }

    @Override
    public View getLastPressedView() {
        if (mViewPressedLast == null) return null;

        // its not intended to be pressed anymore
        if (mViewPressedLast.getId() != mPressedLastItemId) {
            mViewPressedLast = null;
            return null;
        }

        return mViewPressedLast;
    }

    public Integer getPressedItemPosition() {
        if (mPressedItemId == null)
            return null;
        return mMVG.getViewPositionByItemId(mPressedItemId);
    }

    @Override
    public void restoreState(View v) {


        // Rebinding keeps the pressed look on whichever view now shows the pressed item id, and
        // moves mViewPressed to it.
        if (mPressedItemId == null || v.getId() != mPressedItemId) {
            // not the pressed item, or, none view is considered pressed
            v.setPressed(false);
            if (v == mViewPressed)
                mViewPressed = null;
        } else {
            // it was pressed.
            v.setPressed(true);
            mViewPressed = v;
        }

    }

    /* ======================================================================
     * Default Method Set
     * ======================================================================
     */

    @Override
    public void clearAllStates() {
        /*
		 * caution; MCSH clear only all states kept inside this stateholder. The pressed state of the views is left untouched.
		 */
        mViewPressed = null;
        mViewPressedLast = null;
        mPressedItemId = null;
        mPressedLastItemId = null;
    }


    /* ======================================================================
     * ExtendedOnGestureListener
     * ======================================================================
     */

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onSingleTapUpOnView(MotionEvent e, View v) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                            float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                           float velocityY) {
        return false;
    }



    /* ======================================================================
     * ModularChildrenStateHandler Methods
     * ======================================================================
     */

    @Override
    public boolean canTellLastPressedView() {
        /*
		 * this mcsh can tell the last pressed and pressed view, but does not handle the actions over it.
		 * Other stateholders query it for the pressed or last pressed view.
		 */
        return true;
    }

    @Override
    public void destroy() {
    }

    @Override
    public boolean isAllowedToClearAllStates() {
        return true;
    }

}

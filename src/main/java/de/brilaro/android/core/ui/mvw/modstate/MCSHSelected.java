package de.brilaro.android.core.ui.mvw.modstate;

import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import de.brilaro.android.core.ui.mvw.views.ExtendedOnGestureListener;
import de.brilaro.android.core.ui.mvw.views.ModularViewGroup;

/**
 * Keeps a single selected child: tapping a child selects it and deselects the one selected before.
 */
public class MCSHSelected extends MCSHBasic implements ExtendedOnGestureListener {
    public interface MCSHSelectedListener {
        void onSelected(View v, int position);
    }

    private final MCSHPressed mPressedHandler;
    private final List<MCSHSelectedListener> mListener = new ArrayList<>();
    private Integer mSelectedItemId;

    public MCSHSelected(ModularViewGroup v, MCSHPressed pressedHandler) {
        super(v);
        mPressedHandler = pressedHandler;
    }

    @Override
    public boolean onTouchEvent(MotionEvent evt) {
        return false;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return onSingleTapUpOnView(e, mPressedHandler.getLastPressedView());
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public boolean onSingleTapUpOnView(MotionEvent e, View v) {
        if (v == null || !v.isEnabled()) {
            return false;
        }
        select(v.getId());
        Integer pos = mMVG.getViewPositionByItemId(v.getId());
        for (MCSHSelectedListener l : new ArrayList<>(mListener)) {
            l.onSelected(v, pos == null ? -1 : pos);
        }
        return true;
    }

    private void select(int itemId) {
        if (mSelectedItemId != null && mSelectedItemId != itemId) {
            View old = mMVG.getViewByItemId(mSelectedItemId);
            if (old != null) {
                old.setSelected(false);
            }
        }
        mSelectedItemId = itemId;
        View v = mMVG.getViewByItemId(itemId);
        if (v != null) {
            v.setSelected(true);
        }
    }

    /**
     * Selects the item at the adapter position.
     */
    public void selectByItemPosition(int position) {
        Integer itemId = mMVG.getViewIdByItemPosition(position);
        if (itemId != null) {
            select(itemId);
        }
    }

    public void deselect() {
        if (mSelectedItemId != null) {
            View old = mMVG.getViewByItemId(mSelectedItemId);
            if (old != null) {
                old.setSelected(false);
            }
        }
        mSelectedItemId = null;
    }

    /**
     * @return the adapter position of the selected item or -1
     */
    public int getSelectedItemPosition() {
        if (mSelectedItemId == null) {
            return -1;
        }
        Integer pos = mMVG.getViewPositionByItemId(mSelectedItemId);
        return pos == null ? -1 : pos;
    }

    public View getSelectedView() {
        return mSelectedItemId == null ? null : mMVG.getViewByItemId(mSelectedItemId);
    }

    public void registerListner(MCSHSelectedListener listener) {
        mListener.add(listener);
    }

    public void unregisterListener(MCSHSelectedListener listener) {
        mListener.remove(listener);
    }

    @Override
    public void restoreState(View v) {
        v.setSelected(mSelectedItemId != null && mSelectedItemId == v.getId());
    }

    @Override
    public boolean isAllowedToClearAllStates() {
        return false;
    }

    @Override
    public void clearAllStates() {
        deselect();
    }

    @Override
    public void destroy() {
        mListener.clear();
    }

    @Override
    public View getLastPressedView() {
        return null;
    }

    @Override
    public boolean canTellLastPressedView() {
        return false;
    }
}

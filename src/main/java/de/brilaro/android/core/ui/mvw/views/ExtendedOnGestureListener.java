package de.brilaro.android.core.ui.mvw.views;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * A gesture listener of a modular view that also learns which child was tapped.
 */
public interface ExtendedOnGestureListener extends GestureDetector.OnGestureListener {
    boolean onSingleTapUpOnView(MotionEvent e, View v);

    /**
     * @return the child view pressed last, if this listener tracks it
     */
    View getLastPressedView();

    boolean canTellLastPressedView();
}

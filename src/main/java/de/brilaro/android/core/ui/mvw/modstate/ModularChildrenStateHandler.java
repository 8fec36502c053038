package de.brilaro.android.core.ui.mvw.modstate;

import android.view.MotionEvent;
import android.view.View;

/**
 * Keeps a state of the children of a modular view (pressed, selected, ...) across recycling of their views.
 */
public interface ModularChildrenStateHandler {
    /**
     * @return true if the event was consumed
     */
    boolean onTouchEvent(MotionEvent event);

    /**
     * Applies the kept state to a (re)bound child view.
     */
    void restoreState(View v);

    boolean isAllowedToClearAllStates();

    void clearAllStates();

    void destroy();
}

package de.brilaro.android.core.ui.physics;

import android.view.MotionEvent;
import android.view.View;

/**
 * Turns the touches of a view into scrolling driven by a {@link Dynamics}.
 */
public interface ITouchDetector {
    void snapBack();

    void snapTo(int position);

    void setScrollAlways(boolean always);

    boolean isTouch();

    void setScrollingIsAllowed(boolean isAllowed);

    void stop();

    /**
     * Advances the scroll animation; call from computeScroll.
     *
     * @return true while the animation goes on
     */
    boolean computeScrollOffset();

    void offsetDynamics(int diff);

    void setDynamics(Dynamics dynamics);

    boolean onTouch(View v, MotionEvent event);

    boolean scrollInsideMinLimitIfNeeded(int minPos);

    boolean scrollInsideMaxLimitIfNeeded(int maxPos);

    /**
     * Gets the touch events found by the detector, in view coordinates.
     */
    interface TouchListener {
        void TD_onIdle();

        void TD_onImmediateTouch(float lx, float ly);

        void TD_downAt(int lx, int ly);

        void TD_onLateTouch(float lx, float ly);

        void TD_upAt(int lx, int ly);

        void TD_clickAt(int lx, int ly);

        boolean TD_longClickAt(int lx, int ly);

        void TD_onFling(float x, float y);
    }
}

/*
 * View animation that scales x and y independently between two factors around a fixed pivot in
 * pixels.
 */
package de.brilaro.android.core.ui.animation;

import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Scales from one factor to another around a pivot point (in pixels).
 */
public class AnimationScale extends Animation {
    private final float mFromX;
    private final float mToX;
    private final float mFromY;
    private final float mToY;
    private final float mPivotX;
    private final float mPivotY;

    public AnimationScale(float fromX, float toX, float fromY, float toY, float pivotX, float pivotY) {
        mFromX = fromX;
        mToX = toX;
        mFromY = fromY;
        mToY = toY;
        mPivotX = pivotX;
        mPivotY = pivotY;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        float sx = mFromX + (mToX - mFromX) * interpolatedTime;
        float sy = mFromY + (mToY - mFromY) * interpolatedTime;
        // setScale replaces the frame's matrix rather than adding to it. From 1 to 2 at time 0.5
        // gives 1.5 around the fixed pivot, which does not follow the view's size.
        t.getMatrix().setScale(sx, sy, mPivotX, mPivotY);
    }
}

/*
 * A view animation that changes only alpha. It interpolates linearly between two values that set
 * can replace while the animation runs.
 */
package de.brilaro.android.core.ui.animation;

import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Animates the alpha of the transformation from one value to another; the values can be changed while running.
 */
public class AnimationAlpha extends Animation {
    private float mFrom;
    private float mTo;

    public AnimationAlpha(float from, float to) {
        mFrom = from;
        mTo = to;
    }

    /**
     * applyTransformation reads the fields on every frame, so new values show on the next frame.
     */
    public void set(float from, float to) {
        mFrom = from;
        mTo = to;
    }

    public float getFromAlpha() {
        return mFrom;
    }

    public float getToAlpha() {
        return mTo;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // From 0 to 1 at interpolated time 0.25 gives alpha 0.25.
        t.setAlpha(mFrom + (mTo - mFrom) * interpolatedTime);
    }

    @Override
    public boolean willChangeTransformationMatrix() {
        // Tells the framework that neither the matrix nor the bounds change, only alpha.
        return false;
    }

    @Override
    public boolean willChangeBounds() {
        return false;
    }
}

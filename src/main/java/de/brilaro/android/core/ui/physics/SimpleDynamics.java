package de.brilaro.android.core.ui.physics;

import android.content.Context;

/**
 * Dynamics with friction inside the limits and a spring pulling back outside of them.
 * Velocities are in pixels per second.
 */
public class SimpleDynamics extends Dynamics {
    private final float mSpringStiffness;
    private final float mDamping;
    private float mFriction = 0.9f;

    /**
     * @param springStiffness how hard the spring pulls a position outside the limits back (per second)
     */
    public SimpleDynamics(Context context, float springStiffness) {
        mSpringStiffness = springStiffness * 50f;
        mDamping = 2f * (float) Math.sqrt(mSpringStiffness);
    }

    /**
     * @param friction the share of the velocity lost per frame of 16 ms (0..1)
     */
    public void setFlingFriction(float friction) {
        mFriction = Math.max(0f, Math.min(1f, 1f - friction));
    }

    @Override
    protected void onUpdate(int dt) {
        final float seconds = dt / 1000f;
        final float distance = getDistanceToLimit();
        if (distance != 0) {
            // spring with critical damping towards the limit
            float acceleration = distance * mSpringStiffness - mVelocity * mDamping;
            mVelocity += acceleration * seconds;
        } else {
            mVelocity *= (float) Math.pow(mFriction, dt / 16f);
        }
        mPosition += mVelocity * seconds;
    }
}

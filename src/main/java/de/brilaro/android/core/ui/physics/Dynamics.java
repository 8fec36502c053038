package de.brilaro.android.core.ui.physics;

/**
 * A one-dimensional motion (position and velocity over time) between a min and a max position.
 * Besides the fixed limits there are current limits that apply while they are set (e.g. during a touch).
 */
public abstract class Dynamics {
    /**
     * Longer gaps between updates are cut to this many milliseconds, so a stalled frame doesn't make the motion jump.
     */
    private static final int MAX_TIMESTEP = 50;

    protected float mPosition;
    protected float mVelocity;
    protected float mMaxPosition = Float.MAX_VALUE;
    protected float mMinPosition = -Float.MAX_VALUE;
    protected float mCurrentMaxPosition = Float.MAX_VALUE;
    protected float mCurrentMinPosition = -Float.MAX_VALUE;
    protected long mLastTime;

    public void setState(float position, float velocity, long now) {
        mVelocity = velocity;
        mPosition = position;
        mLastTime = now;
    }

    public float getPosition() {
        return mPosition;
    }

    public float getVelocity() {
        return mVelocity;
    }

    public void offsetPosition(float diff) {
        mPosition += diff;
    }

    public boolean isAtRest(float velocityTolerance, float positionTolerance) {
        final boolean standingStill = Math.abs(mVelocity) < velocityTolerance;
        final boolean withinLimits = mPosition - positionTolerance < getMax() && mPosition + positionTolerance > getMin();
        return standingStill && withinLimits;
    }

    public void setMaxPosition(float maxPosition) {
        mMaxPosition = maxPosition;
    }

    public void setMinPosition(float minPosition) {
        mMinPosition = minPosition;
    }

    public void setCurrentMaxPosition(float maxPosition) {
        mCurrentMaxPosition = maxPosition;
    }

    public void setCurrentMinPosition(float minPosition) {
        mCurrentMinPosition = minPosition;
    }

    public float getCurrentMaxPosition() {
        return mCurrentMaxPosition;
    }

    public float getCurrentMinPosition() {
        return mCurrentMinPosition;
    }

    /**
     * Drops the current limits, so the fixed ones apply again.
     */
    public void resetMaxMinPosition() {
        mCurrentMaxPosition = Float.MAX_VALUE;
        mCurrentMinPosition = -Float.MAX_VALUE;
    }

    /**
     * @return the effective max position (the smaller of the fixed and the current one)
     */
    protected float getMax() {
        return Math.min(mMaxPosition, mCurrentMaxPosition);
    }

    protected float getMin() {
        return Math.max(mMinPosition, mCurrentMinPosition);
    }

    /**
     * Advances the motion to the given time.
     *
     * @return true if the motion isn't at rest yet
     */
    public boolean update(long now) {
        int dt = (int) (now - mLastTime);
        if (dt > MAX_TIMESTEP) {
            dt = MAX_TIMESTEP;
        }
        if (dt > 0) {
            onUpdate(dt);
        }
        mLastTime = now;
        return !isAtRest(0.5f, 0.4f);
    }

    /**
     * @return the distance from the position to the nearest limit if it is outside, else 0
     */
    public float getDistanceToLimit() {
        float distance = 0;
        if (mPosition > getMax()) {
            distance = getMax() - mPosition;
        } else if (mPosition < getMin()) {
            distance = getMin() - mPosition;
        }
        return distance;
    }

    public float getDistanceToMinPosition(float minPos) {
        return mPosition < minPos ? minPos - mPosition : 0;
    }

    public float getDistanceToMaxPosition(float maxPos) {
        return mPosition > maxPos ? maxPos - mPosition : 0;
    }

    /**
     * Advances velocity and position by dt milliseconds.
     */
    protected abstract void onUpdate(int dt);
}

/*
 * Stand-in for the Wacom ink SDK (WILL for Android), com.wacom.ink.path.SpeedPathBuilder: the width of each
 * point follows the drawing speed (normalized between a min and max speed in px/s). Points closer than the
 * movement threshold to the previous one are dropped. Written from the calls of de.brilaro.wacom.ui.DrawingArea*.
 */
package com.wacom.ink.path;

import java.nio.FloatBuffer;

public class SpeedPathBuilder extends PathBuilder {
    private float mMinSpeed = 100f;
    private float mMaxSpeed = 4000f;
    private float mThreshold;
    private float mMinWidth = 1f;
    private float mMaxWidth = 1f;
    private float mInitialWidth = Float.NaN;
    private float mFinalWidth = Float.NaN;
    private PropertyFunction mFunction = PropertyFunction.Power;
    private float mParameter = 1f;
    private boolean mFlip;

    private float mLastX = Float.NaN;
    private float mLastY;
    private long mLastTime;
    private float mLastWidth;

    public void setNormalizationConfig(float minSpeed, float maxSpeed) {
        mMinSpeed = minSpeed;
        mMaxSpeed = maxSpeed;
    }

    public void setMovementThreshold(float threshold) {
        mThreshold = threshold;
    }

    public void setPropertyConfig(PropertyName name, float minValue, float maxValue, float initialValue, float finalValue,
                                  PropertyFunction function, float parameter, boolean flip) {
        if (name != PropertyName.Width) {
            return;
        }
        mMinWidth = minValue;
        mMaxWidth = maxValue;
        mInitialWidth = initialValue;
        mFinalWidth = finalValue;
        mFunction = function;
        mParameter = parameter;
        mFlip = flip;
    }

    private float widthForSpeed(float speed) {
        float t = (speed - mMinSpeed) / Math.max(1e-3f, mMaxSpeed - mMinSpeed);
        t = Math.max(0f, Math.min(1f, t));
        switch (mFunction) {
            case Sigmoid:
                t = (float) (1.0 / (1.0 + Math.exp(-mParameter * (t - 0.5) * 10)));
                break;
            case Periodic:
                t = (float) (0.5 - 0.5 * Math.cos(Math.PI * Math.pow(t, mParameter)));
                break;
            default:
                t = (float) Math.pow(t, mParameter);
                break;
        }
        if (mFlip) {
            t = 1f - t;
        }
        return mMinWidth + (mMaxWidth - mMinWidth) * t;
    }

    /**
     * @return the points computed for this sample (see {@link #getPathPartSize()})
     */
    public FloatBuffer addPoint(PathUtils.Phase phase, float x, float y, long timestamp) {
        mPart = FloatBuffer.allocate(STRIDE);
        mPartSize = 0;
        switch (phase) {
            case BEGIN: {
                mFinished = false;
                float w = Float.isNaN(mInitialWidth) ? widthForSpeed(mMinSpeed) : mInitialWidth;
                put(x, y, w, timestamp);
                break;
            }
            case MOVE: {
                if (Float.isNaN(mLastX)) {
                    put(x, y, widthForSpeed(mMinSpeed), timestamp);
                    break;
                }
                float dist = (float) Math.hypot(x - mLastX, y - mLastY);
                if (dist < mThreshold) {
                    break;
                }
                long dt = Math.max(1, timestamp - mLastTime);
                put(x, y, widthForSpeed(dist * 1000f / dt), timestamp);
                break;
            }
            case END: {
                float w = Float.isNaN(mFinalWidth) ? mLastWidth : mFinalWidth;
                if (Float.isNaN(mLastX) || Math.hypot(x - mLastX, y - mLastY) >= Math.min(mThreshold, 0.5f)) {
                    put(x, y, Float.isNaN(mLastX) ? widthForSpeed(mMinSpeed) : w, timestamp);
                }
                mFinished = true;
                mLastX = Float.NaN;
                break;
            }
            default:
                break;
        }
        return mPart;
    }

    private void put(float x, float y, float w, long time) {
        mPart.put(0, x).put(1, y).put(2, w);
        mPartSize = STRIDE;
        mLastX = x;
        mLastY = y;
        mLastTime = time;
        mLastWidth = w;
    }
}

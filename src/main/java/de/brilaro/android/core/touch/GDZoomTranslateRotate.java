/*
 * onTouchEvent routes every touch action. A touch down, or a pointer going down or up, calls
 * begin, which snapshots the current matrix and the tracked pointers' centre, distance and angle.
 * Each move calls move, which rebuilds a matrix from that snapshot and passes it to apply. apply
 * reports the interaction start once, then each new matrix, and an up or cancel reports the end.
 * mMatrix is the one current state: gestures, setCurrentMatrix, setScaleTranslate and the
 * animation write it, and begin reads it.
 */
package de.brilaro.android.core.touch;

import android.content.Context;
import android.graphics.Matrix;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * Gesture detector that turns touches into a matrix: one pointer pans, two pointers pan, zoom (about their
 * centre) and rotate, as the options allow. Gestures start only after the touch slop is passed (scaled by a
 * slop factor). The scale is kept between a min and a max. Matrix changes can also be animated
 * ({@link #setScaleTranslate}); the animation advances each time {@link #hasAnimationEnded()} is asked.
 */
public class GDZoomTranslateRotate {
    public interface GDListener {
        void onInteractionStart(boolean multiTouch);

        void onMatrixChanged(Matrix androidMatrix, boolean multiTouch);

        void onInteractionEnd(boolean multiTouch);
    }

    public static class GDOptions {
        public boolean panMatrixWith1Pointer = true;
        public boolean panMatrixWith2Pointers = true;
        public boolean zoomMatrixWith2Pointers = true;
        public boolean rotateMatrixWith2Pointers = false;
        public boolean panCheckSlop2Pointer = false;
        public boolean scaleCheckSlop2Pointer = false;
        public boolean rotateCheckSlop2Pointer = false;
    }

    private static final long ANIMATION_MS = 300;

    /**
     * Touch slop in pixels from the system configuration, or 8 without a context. move multiplies
     * it by mSlopFactor.
     */
    private final float mTouchSlop;
    private float mSlopFactor = 1f;
    private GDListener mListener;
    private GDOptions mOptions = new GDOptions();
    private final Matrix mMatrix = new Matrix();
    /**
     * Copy of mMatrix taken in begin. Every move applies its deltas to a fresh copy of it, so
     * changes do not accumulate over many moves.
     */
    private final Matrix mStartMatrix = new Matrix();
    /**
     * The scale bounds apply only to two-pointer zoom. Panning and setScaleTranslate leave the
     * scale as they find it.
     */
    private float mMinScale = 0.01f;
    private float mMaxScale = 100f;

    /**
     * True from the first applied matrix after a touch down until the up or cancel. It pairs the
     * start and end reports and lets a restarted gesture skip the slop check.
     */
    private boolean mInteracting;
    private boolean mMultiTouchSinceDown;
    private boolean mSlopPassed;
    /**
     * Number of pointers begin tracked, zero to two.
     */
    private int mPointers;
    /**
     * The centre (or the single pointer's position), the pointer distance and the line angle in
     * degrees at the last begin.
     */
    private float mStartX, mStartY, mStartDist, mStartAngle;

    /**
     * Non-null while an animation runs; holds the nine matrix values animated from and to.
     */
    private float[] mAnimFrom;
    private float[] mAnimTo;
    private long mAnimStart;
    private Runnable mAnimCallback;

    public GDZoomTranslateRotate(Context context) {
        mTouchSlop = context != null ? ViewConfiguration.get(context).getScaledTouchSlop() : 8f;
    }

    public void setOnGestureListener(GDListener listener) {
        mListener = listener;
    }

    public void setGestureOptions(GDOptions options) {
        // The options object is kept by reference, so later changes to it take effect; null
        // restores the defaults.
        mOptions = options != null ? options : new GDOptions();
    }

    public void setMinScale(float minScale) {
        mMinScale = minScale;
    }

    public void setMaxScale(float maxScale) {
        mMaxScale = maxScale;
    }

    /**
     * @param factor multiplies the touch slop (e.g. 1/zoom of the view, so the slop stays constant on screen)
     */
    public void setSlopFactor(float factor) {
        mSlopFactor = factor;
    }

    /**
     * Sets the matrix without telling the listener. During a gesture, the next move rebuilds from
     * the snapshot taken in begin and overwrites it.
     */
    public void setCurrentMatrix(Matrix matrix) {
        mMatrix.set(matrix);
    }

    public void setCurrentMatrix(float[] values) {
        mMatrix.setValues(values);
    }

    public boolean isMultiTouchSinceTouchDown() {
        return mMultiTouchSinceDown;
    }

    /**
     * Returns true for every action it handles, so the view keeps receiving the gesture, and false
     * for any other action.
     */
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A touch down stops a running animation where it is, without running its
                // callback.
                mAnimFrom = null;
                mMultiTouchSinceDown = false;
                mInteracting = false;
                begin(event);
                return true;
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP: {
                mMultiTouchSinceDown = true;
                // restart the gesture with the pointers that stay
                int skip = event.getActionMasked() == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
                // On a pointer up the lifting pointer is still in the event, so its index is
                // skipped. Taking a new snapshot keeps the matrix from jumping when the tracked
                // pointers change.
                begin(event, skip);
                return true;
            }
            case MotionEvent.ACTION_MOVE:
                move(event);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // An end is reported only if a start was, so a touch that never passed the slop
                // reports neither.
                if (mInteracting && mListener != null) {
                    mListener.onInteractionEnd(mMultiTouchSinceDown);
                }
                mInteracting = false;
                mPointers = 0;
                return true;
            default:
                return false;
        }
    }

    private void begin(MotionEvent e) {
        begin(e, -1);
    }

    /**
     * Takes the first two pointers other than skipIndex; unused slots stay zero. Pointers at
     * (100,100) and (200,100) give centre (150,100), distance 100 and angle 0.
     */
    private void begin(MotionEvent e, int skipIndex) {
        float[] p = new float[4];
        int n = 0;
        for (int i = 0; i < e.getPointerCount() && n < 2; i++) {
            if (i == skipIndex) continue;
            p[n * 2] = e.getX(i);
            p[n * 2 + 1] = e.getY(i);
            n++;
        }
        mPointers = n;
        mStartMatrix.set(mMatrix);
        // A restart during an interaction counts as already past the slop, so the next move
        // applies at once.
        mSlopPassed = mInteracting;
        if (n >= 2) {
            mStartX = (p[0] + p[2]) / 2f;
            mStartY = (p[1] + p[3]) / 2f;
            mStartDist = (float) Math.hypot(p[2] - p[0], p[3] - p[1]);
            mStartAngle = (float) Math.toDegrees(Math.atan2(p[3] - p[1], p[2] - p[0]));
        } else {
            mStartX = p[0];
            mStartY = p[1];
        }
    }

    private void move(MotionEvent e) {
        // For example, slop 8 with factor 0.5 gives 4 pixels.
        float slop = mTouchSlop * mSlopFactor;
        // The two-pointer branch needs two pointers both at begin and in this event. With a
        // mismatch, nothing happens unless the snapshot had exactly one pointer.
        if (mPointers >= 2 && e.getPointerCount() >= 2) {
            float x0 = e.getX(0), y0 = e.getY(0), x1 = e.getX(1), y1 = e.getY(1);
            float cx = (x0 + x1) / 2f, cy = (y0 + y1) / 2f;
            float dist = (float) Math.hypot(x1 - x0, y1 - y0);
            float angle = (float) Math.toDegrees(Math.atan2(y1 - y0, x1 - x0));
            boolean pan = mOptions.panMatrixWith2Pointers;
            // Zoom is off when the start distance is zero, which would divide by zero below.
            boolean zoom = mOptions.zoomMatrixWith2Pointers && mStartDist > 0;
            boolean rot = mOptions.rotateMatrixWith2Pointers;
            // Any enabled action passing its own check starts the gesture. An action whose slop
            // check is off passes at once, so with default options the first two-pointer move
            // already applies. Rotation uses a fixed 5 degrees, not the scaled slop.
            if (!mSlopPassed) {
                boolean passed = (pan && (!mOptions.panCheckSlop2Pointer || Math.hypot(cx - mStartX, cy - mStartY) > slop))
                        || (zoom && (!mOptions.scaleCheckSlop2Pointer || Math.abs(dist - mStartDist) > slop))
                        || (rot && (!mOptions.rotateCheckSlop2Pointer || Math.abs(angle - mStartAngle) > 5f));
                if (!passed) return;
                mSlopPassed = true;
            }
            // Scale and rotation both pivot on the start centre; the translation then follows the
            // centre's movement.
            Matrix m = new Matrix(mStartMatrix);
            if (zoom) {
                // The clamp works on the resulting scale. With current 80 and fingers moving from
                // 100 to 150 pixels apart, the factor is 1.5; 120 is limited to max 100, so 1.25
                // is applied.
                float s = dist / mStartDist;
                float current = currentScale(mStartMatrix);
                float target = Math.max(mMinScale, Math.min(mMaxScale, current * s));
                s = current > 0 ? target / current : 1f;
                m.postScale(s, s, mStartX, mStartY);
            }
            if (rot) {
                m.postRotate(angle - mStartAngle, mStartX, mStartY);
            }
            if (pan) {
                m.postTranslate(cx - mStartX, cy - mStartY);
            }
            apply(m, true);
        } else if (mPointers == 1 && mOptions.panMatrixWith1Pointer) {
            // getX without an index reads pointer index 0.
            float dx = e.getX() - mStartX, dy = e.getY() - mStartY;
            if (!mSlopPassed) {
                // With 4 pixels of slop, a move by (3,2), about 3.6 pixels, is ignored.
                if (Math.hypot(dx, dy) <= slop) return;
                mSlopPassed = true;
            }
            Matrix m = new Matrix(mStartMatrix);
            m.postTranslate(dx, dy);
            apply(m, false);
        }
    }

    /**
     * The listener gets a copy, so changing it does not alter mMatrix. Once two pointers were
     * used, the multi flag stays true for the rest of the touch.
     */
    private void apply(Matrix m, boolean multi) {
        if (!mInteracting) {
            mInteracting = true;
            if (mListener != null) mListener.onInteractionStart(multi || mMultiTouchSinceDown);
        }
        mMatrix.set(m);
        if (mListener != null) mListener.onMatrixChanged(new Matrix(mMatrix), multi || mMultiTouchSinceDown);
    }

    /**
     * Length of the matrix's first column, which is the x scale even under rotation. Scale 2
     * rotated by 90 degrees has values 0 and 2, giving 2.
     */
    private static float currentScale(Matrix m) {
        float[] v = new float[9];
        m.getValues(v);
        return (float) Math.hypot(v[Matrix.MSCALE_X], v[Matrix.MSKEW_Y]);
    }

    public boolean setScaleTranslate(float sx, float sy, float tx, float ty, boolean animated) {
        return setScaleTranslate(sx, sy, tx, ty, animated, null);
    }

    /**
     * Sets the matrix to a scale and translation (no rotation), at once or animated.
     *
     * @param callback run when the matrix has reached the values (may be null)
     * @return true if the matrix changes
     */
    public boolean setScaleTranslate(float sx, float sy, float tx, float ty, boolean animated, Runnable callback) {
        // Row-major 3x3 values: x scale and x translation, y scale and y translation, identity
        // last row, no skew.
        float[] to = {sx, 0, tx, 0, sy, ty, 0, 0, 1};
        float[] from = new float[9];
        mMatrix.getValues(from);
        boolean changes = false;
        // A value within 1e-4 of its target counts as unchanged.
        for (int i = 0; i < 9; i++) {
            changes |= Math.abs(from[i] - to[i]) > 1e-4f;
        }
        // The direct set also ends a running animation. It notifies the listener even when nothing
        // changed, runs the callback and returns whether anything changed.
        if (!animated || !changes) {
            mAnimFrom = null;
            mMatrix.setValues(to);
            if (mListener != null) mListener.onMatrixChanged(new Matrix(mMatrix), false);
            if (callback != null) callback.run();
            return changes;
        }
        // Only hasAnimationEnded advances the animation; until it is called, the matrix stays at
        // the start values.
        mAnimFrom = from;
        mAnimTo = to;
        mAnimStart = SystemClock.uptimeMillis();
        mAnimCallback = callback;
        return true;
    }

    /**
     * Advances a running animation (dispatching the new matrix).
     *
     * @return true if no animation is running any more
     */
    public boolean hasAnimationEnded() {
        if (mAnimFrom == null) {
            return true;
        }
        // The fraction of the 300 ms that has elapsed, capped at 1. The ease-out curve maps t 0.5
        // to 0.75.
        float t = Math.min(1f, (SystemClock.uptimeMillis() - mAnimStart) / (float) ANIMATION_MS);
        float ease = 1f - (1f - t) * (1f - t);
        float[] v = new float[9];
        for (int i = 0; i < 9; i++) {
            v[i] = mAnimFrom[i] + (mAnimTo[i] - mAnimFrom[i]) * ease;
        }
        mMatrix.setValues(v);
        if (mListener != null) mListener.onMatrixChanged(new Matrix(mMatrix), false);
        if (t >= 1f) {
            mAnimFrom = null;
            // The callback is cleared before it runs, so a callback that starts a new animation
            // keeps that animation's own callback.
            Runnable cb = mAnimCallback;
            mAnimCallback = null;
            if (cb != null) cb.run();
            return true;
        }
        return false;
    }
}

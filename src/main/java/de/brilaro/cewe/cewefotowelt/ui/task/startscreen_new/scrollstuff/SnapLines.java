package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.scrollstuff;

import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.lang.ref.WeakReference;

/**
 * Provides the possibility to "snap" a scroll view (or any other view derived from {@link android.view.View} implementing a scrollBy function) to
 * exactly defined snap lines or let it elastic bounce back onto it.
 *
 */
public class SnapLines {

    public interface SnapLineProvider {
        /**
         * @return the position of the nearest snap line for the given position and scroll direction.
         */
        public int getNearestSnapLinePosition(int position, int sgn);


        /**
         * Fills the result int array with two ranges of the nearest snap line. The first one is used for positions at or
         * below the nearest snap line, the second for positions above it. In most cases both values are the same.
         * <p/>
         */
        public void getNearestSnapLineRanges(int position, int sgn, int[] range);

        /**
         * Fills the result int array with two gravities of the nearest snap line. The first one is used for positions at or
         * below the nearest snap line, the second for positions above it. In most cases both values are the same.
         * <p/>
         */
        public void getNearestSnapLineGravity(int position, int sgn, int[] gravity);
    }

    /**
     * Records the scroll position on every actual change; its velocity seeds a new accelerator
     * when no fling speed is known yet.
     */
    VTracker mTracker;
    final View mHostView;
    final SnapLineProvider mSnapLineProvider;
    VelocityTracker mTouchTracker;
    ViewAccelerator mViewAccelerator;
    // last hashcode of snap line, gravity and range data; a change aborts the running accelerator.
    int mLastSnapLineHash;
    long mLastTouchTime = 0;
    boolean mInTouch;

    final int mSnapAxis;

    /**
     * snapAxis must be LinearLayout.VERTICAL or HORIZONTAL; any other value makes
     * getScrollPosition throw, and it is already called here.
     */
    public SnapLines(View hostView, int snapAxis, SnapLineProvider snapLineProvider) {
        mTracker = new VTracker();
        mHostView = hostView;
        mSnapAxis = snapAxis;
        mSnapLineProvider = snapLineProvider;
        mTracker.track(getScrollPosition());
    }

    protected int getScrollPosition() {
        switch (mSnapAxis) {
            case LinearLayout.VERTICAL:
                return mHostView.getScrollY();
            case LinearLayout.HORIZONTAL:
                return mHostView.getScrollX();
            default:
                throw new IllegalStateException("unknown scroll axis");
        }
    }

    /**
     * Scroll views use their own smooth scrolling, any other view moves at once by the given
     * distance.
     */
    protected static void scrollView(View hostView, int snapAxis, int distance) {
        if (snapAxis == LinearLayout.HORIZONTAL) {
            if (hostView instanceof HorizontalScrollView) {
                ((HorizontalScrollView) hostView).smoothScrollBy(distance, 0);
            } else {
                hostView.scrollBy(distance, 0);
            }
        } else {
            if (hostView instanceof ScrollView) {
                ((ScrollView) hostView).smoothScrollBy(0, distance);
            } else {
                hostView.scrollBy(0, distance);
            }

        }
    }

    /**
     * Always returns false, so the event still reaches the host view's own handling; a release
     * runs one snap pass with equal old and new positions.
     */
    public boolean onTouch(View v, MotionEvent event) {
        long curTime = System.currentTimeMillis();
        long deltaTime = curTime - mLastTouchTime;
        mLastTouchTime = curTime;

        if (mTouchTracker == null) {
            mTouchTracker = VelocityTracker.obtain();
        }
        mTouchTracker.addMovement(event);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                mInTouch = false;
                // Velocity is in pixels per second because the unit passed is 1000 ms.
                mTouchTracker.computeCurrentVelocity(1000);
                if (mSnapAxis == LinearLayout.HORIZONTAL) {
                    mHostView.getScrollX();
                    Math.ceil(mTouchTracker.getXVelocity() * deltaTime / 1000f);
                } else {
                    mHostView.getScrollX();
                }
                if (mSnapAxis == LinearLayout.VERTICAL) {
                    mHostView.getScrollY();
                    Math.ceil(mTouchTracker.getYVelocity() * deltaTime / 1000f);
                } else {
                    mHostView.getScrollY();
                }
                onScroll(mHostView.getScrollX(), mHostView.getScrollY(), mHostView.getScrollX(), mHostView.getScrollY());
                break;
            default:
                mInTouch = true;
                break;
        }

        return false;
    }



    /**
     * This is the callback for every scroll event. Call this function with the old and new scroll values of the
     * host view.
     */
    public void onScroll(int oldx, int oldy, int newx, int newy) {
        onScroll(oldx, oldy, newx, newy, false);
    }

    /**
     * Picks the scroll value of the snap axis; every axis other than HORIZONTAL is treated as
     * vertical here.
     */
    public void onScroll(int oldx, int oldy, int newx, int newy, boolean affectedByInertia) {
        int oldScroll;
        int newScroll;
        switch (mSnapAxis) {
            case LinearLayout.HORIZONTAL:
                oldScroll = oldx;
                newScroll = newx;
                break;
            default:
                oldScroll = oldy;
                newScroll = newy;
                break;
        }
        // Only real moves are tracked, so repeated calls at the same position leave the velocity
        // unchanged.
        if (newScroll - oldScroll != 0) {
            mTracker.track(oldScroll);
        }
        // no snapping while the user is touching the view
        if (mInTouch) {
            if (mViewAccelerator != null) {
                mViewAccelerator.abort();
                mViewAccelerator = null;
            }
            return;
        }

        // The direction is old minus new, so scrolling toward larger values gives -1; the provider
        // receives this sign unchanged.
        int sgn = sgn(oldScroll - newScroll);
        int nearest = mSnapLineProvider.getNearestSnapLinePosition(oldScroll, sgn);
        int delta = nearest - oldScroll;
        int sgn1 = sgn(newScroll - nearest);
        int sgn2 = sgn(oldScroll - nearest);
        // A line counts as crossed only when the new position lies strictly on the other side of
        // it; landing exactly on it is not a crossing.
        boolean crossed = sgn1 == 0 ? false : sgn1 != sgn2;
        // Index 0 covers positions at or below the line and index 1 those above it, matching the
        // two provider values.
        int idx = oldScroll <= nearest ? 0 : 1;

        int ranges[] = new int[2];
        mSnapLineProvider.getNearestSnapLineRanges(oldScroll, sgn, ranges);
        int range = ranges[idx];
        // The same array is reused for gravity, so range must be read out before this call
        // overwrites it.
        mSnapLineProvider.getNearestSnapLineGravity(oldScroll, sgn, ranges);
        int g = ranges[idx];

        // When the nearest line, its gravity or its range changes, the running accelerator aborts
        // so it does not pull toward a stale target.
        int snapLineHash = scrollHash(nearest, g, range);
        if (snapLineHash != mLastSnapLineHash) {
            if (mViewAccelerator != null) {
                mViewAccelerator.abort();
                mViewAccelerator = null;
            }
            mLastSnapLineHash = snapLineHash;
        }

        if (crossed) {
            if (mViewAccelerator != null) {
                mViewAccelerator.abort();
                mViewAccelerator = null;
            }
            // the snap line has been crossed, so jump directly by the distance to it
            scrollView(mHostView, mSnapAxis, nearest - newScroll);
        } else if (Math.abs(delta) <= range && delta != 0) {
            if (mViewAccelerator == null) {
                float vel = mTracker.getVelocity();
                if (Float.isNaN(vel)) {
                    // Without a tracked velocity, the last step times 100 is used, e.g. a 5 px
                    // step gives 500 px/s.
                    vel = (oldScroll - newScroll) * 100;// emulate a fast-bouncy fling
                }
                mViewAccelerator = new ViewAccelerator(mHostView, mSnapAxis, vel, sgn(delta) * g);
            }
        } else {
            if (mViewAccelerator != null) {
                mViewAccelerator.abort();
                mViewAccelerator = null;
            }
        }
    }

    /**
     * A simple weighted sum; different triples can collide, which would only skip an abort.
     */
    static int scrollHash(int position, int gravity, int range) {
        return position * 111 + gravity * 237 + range * 331;
    }

    protected static int sgn(int value) {
        if (value < 0) {
            return -1;
        } else if (value > 0) {
            return +1;
        } else {
            return 0;
        }
    }

    /**
     * Runs on the main looper about every 10 ms, integrating velocity and scrolling the view until
     * aborted, the acceleration is zero or the view is collected.
     */
    protected static class ViewAccelerator implements Runnable {
        WeakReference<View> view;
        long lastTime;
        float velocity;
        float acceleration;
        boolean pinned;
        int axis;
        volatile boolean abort = false;
        /**
         * Scrolling runs on the main thread no matter which thread created the accelerator.
         */
        final Handler handler = new Handler(Looper.getMainLooper());

        ViewAccelerator(View v, int axis, float velocity, float acceleration) {
            // A weak reference, so the repeating callback does not keep a discarded view alive.
            this.view = new WeakReference<>(v);
            this.acceleration = acceleration;
            this.velocity = velocity;
            this.lastTime = System.currentTimeMillis();
            this.axis = axis;
            this.pinned = false;
            // The first step starts right away; each later step reposts itself.
            this.handler.post(this);
        }

        void abort() {
            abort = true;
        }

        void setPinned(boolean pinned) {
        }

        @Override
        public void run() {
            if (abort) {
                return;
            }
            if (acceleration == 0) {
                return;
            }
            View v = view.get();
            if (v == null) {
                return;
            }

            if (!pinned) {
                long currentTime = System.currentTimeMillis();
                long completeDeltaTime = (currentTime - lastTime);
                // Each step adds acceleration times elapsed seconds, e.g. 2000 px/s² over 10 ms
                // adds 20 px/s.
                velocity = velocity + acceleration * completeDeltaTime / 1000f;
                lastTime = currentTime;

                // Rounds up to whole pixels, so small positive velocities still move at least 1 px
                // per step.
                int distance = (int) Math.ceil(velocity * completeDeltaTime / 1000f);
                scrollView(v, axis, distance);
            }
            handler.postDelayed(this, 10);
        }
    }


}

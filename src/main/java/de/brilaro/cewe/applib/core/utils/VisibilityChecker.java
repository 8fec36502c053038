package de.brilaro.cewe.applib.core.utils;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import de.brilaro.android.core.concurrent.main;

import java.lang.ref.WeakReference;

/**
 * Helper to check visibility of a view
 *
 */
public class VisibilityChecker {
    /**
     * interval in ms to check for visibility
     */
    protected int checkInterval = 50;

    /**
     * set when the view is visible
     */
    protected boolean visible;

    /**
     * rect to get the global visible rect
     */
    protected Rect trashRect = new Rect();

    /**
     * set when the view is attached to window
     */
    protected boolean attached;

    /**
     * The host view this visibility checker works with
     */
    protected WeakReference<View> hostView;

    /**
     * Handler and runnable shared by all scheduled checks, so at most one check is pending
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable checkRunnable = new Runnable() {
        public void run() {
            checkVisibility();
        }
    };

    /**
     * The host is held weakly, so the checker never keeps a view alive. checkInterval is in
     * milliseconds.
     */
    public VisibilityChecker(int checkInterval, View hostView) {
        this.checkInterval = checkInterval;
        this.hostView = new WeakReference<View>(hostView);
    }

    public VisibilityChecker(View hostView) {
        this.hostView = new WeakReference<View>(hostView);
    }

    /**
     * call this in your views onAttachedToWindow method
     */
    public void onAttachedToWindow() {
        attached = true;
        // The first check is deferred through main.run. Each check then reposts itself until the
        // view is detached or collected.
        main.run(new Runnable() {
            public void run() {
                checkVisibility();
            }
        });
    }

    /**
     * call this in your views onDetachedFromWindow method
     */
    public void onDetachedFromWindow() {
        // With attached cleared, this call reports a hidden view once. Any posted check that runs
        // later stops without rescheduling.
        attached = false;
        checkVisibility();
    }

    /**
     * call this in your views onStartTemporaryDetach method
     */
    public void onStartTemporaryDetach() {
        attached = false;
        checkVisibility();
    }

    /**
     * call this in your views onFinishTemporaryDetach() method
     */
    public void onFinishTemporaryDetach() {
        attached = true;
        main.run(new Runnable() {
            public void run() {
                checkVisibility();
            }
        });
    }

    /**
     * tells whether the view is visible or not
     * @return true when visible
     */
    public boolean isVisible() {
        return visible;
    }

    public View getHost() {
        return hostView.get();
    }

    /**
     * tells whether the view is attached to window or not
     * @return true when attached
     */
    public boolean isViewAttached() {
        return attached;
    }

    /**
     * check the visibility of the view and call onVisibilityChanged() if something has changed.
     * This method will schedule itself using a Handler, using the checkInterval. Therefore, if
     * you want to stop watching the visibility, you have to detach the view from parent window.
     */
    protected void checkVisibility() {
        // This return, and the return for a collected host, are the only ways the polling loop
        // ends.
        if (!attached) {
            if (visible) {
                visible = false;
                onVisibilityChanged(visible);
            }
            return;
        }
        // When runVisibilityCheck says no, nothing is measured and the last value stays, but
        // polling still goes on.
        if (runVisibilityCheck()) {
            View theHostView = hostView.get();
            if (theHostView == null) {
                // view was gc'ed, nothing to do here
                return;
            }

            // The result is false when no part of the view is on screen. The rect is reused to
            // avoid allocating on every poll, and its contents are ignored.
            boolean visibleNow = theHostView.getGlobalVisibleRect(trashRect);
            if (visibleNow != visible) {
                visible = visibleNow;
                onVisibilityChanged(visible);
            }
        }
        // Posting to the main looper keeps every later check on the main thread.
        handler.removeCallbacks(checkRunnable);
        handler.postDelayed(checkRunnable, checkInterval);
    }

    /**
     * Sets the current visibility and notifies via onVisibilityChanged
     * @param visibility the new visibility
     */
    public void forceUpdateVisibility(boolean visibility) {
        // Notifies even if the value is unchanged. The next polled check may overwrite it and
        // notify again.
        this.visible = visibility;

        onVisibilityChanged(visibility);
    }

    /**
     * override this to handle visibility changes
     */
    protected void onVisibilityChanged(boolean visible) {

    }

    /**
     * override this to make the visibility check conditional.
     */
    protected boolean runVisibilityCheck() {
        return true;
    }
}

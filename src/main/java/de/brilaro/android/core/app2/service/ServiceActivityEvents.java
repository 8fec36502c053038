/*
 * Fans the activity's lifecycle, result, permission, key and menu events out to callbacks in
 * registration order. The activity calls the dispatch methods from its own overrides, and each
 * method passes the event and the activity to every callback. The resumed flag, kept by the resume
 * and pause dispatches, lets a late callback get its buffered resume at registration, so it never
 * misses the current resumed state. Destroy ends the sequence by clearing all callbacks.
 */
package de.brilaro.android.core.app2.service;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import std.services.ServiceContainer;
import std.services.ServiceContainerHolder;

/**
 * Service of an activity: dispatches the activity's lifecycle and input events to registered callbacks.
 * A callback registered while the activity is resumed gets {@link AbsActivityEventCallback#onBufferedResume} at once.
 */
public class ServiceActivityEvents<A extends Activity> implements ServiceContainerHolder {
    private final A mActivity;
    private final ServiceContainer mContainer;
    /**
     * The copy-on-write list lets callbacks register or unregister themselves during a dispatch.
     * Each loop walks the list as it was when the loop began, so a callback added mid-dispatch
     * misses that event.
     */
    private final List<AbsActivityEventCallback<A>> mCallbacks = new CopyOnWriteArrayList<>();
    /**
     * Set by dispatchResume and cleared by dispatchPause; register reads it to decide on an
     * immediate buffered resume.
     */
    private boolean mResumed;

    public ServiceActivityEvents(A activity, ServiceContainer container) {
        mActivity = activity;
        mContainer = container;
    }

    public A getActivity() {
        return mActivity;
    }

    @Override
    public ServiceContainer getServiceContainer() {
        return mContainer;
    }

    public void register(AbsActivityEventCallback<A> callback) {
        // Null and callbacks already present are ignored, so registering twice does not double
        // events or the buffered resume.
        if (callback == null || mCallbacks.contains(callback)) {
            return;
        }
        mCallbacks.add(callback);
        if (mResumed) {
            callback.onBufferedResume(mActivity);
        }
    }

    public void unregister(AbsActivityEventCallback<A> callback) {
        mCallbacks.remove(callback);
    }

    /* ---- called by the activity ---- */

    public void dispatchPostCreate(Bundle savedInstanceState) {
        for (AbsActivityEventCallback<A> cb : mCallbacks) {
            cb.onActivityPostCreate(mActivity, savedInstanceState);
        }
    }

    public void dispatchResume() {
        // The flag is set before the loop, so a callback registered from inside a resume handler
        // gets onBufferedResume at registration instead of from this loop.
        mResumed = true;
        for (AbsActivityEventCallback<A> cb : mCallbacks) {
            cb.onActivityResume(mActivity);
            cb.onBufferedResume(mActivity);
        }
    }

    public void dispatchPause() {
        // Cleared first, so a callback registered during pause is not given a buffered resume.
        mResumed = false;
        for (AbsActivityEventCallback<A> cb : mCallbacks) {
            cb.onActivityPause(mActivity);
            cb.onBufferedPause(mActivity);
        }
    }

    public void dispatchDestroy() {
        for (AbsActivityEventCallback<A> cb : mCallbacks) {
            cb.onActivityDestroy(mActivity);
        }
        // After destroy no callback remains, and later dispatches reach only callbacks registered
        // afterwards.
        mCallbacks.clear();
    }

    public void dispatchCrash(Thread t, Throwable e) {
        for (AbsActivityEventCallback<A> cb : mCallbacks) {
            cb.onActivityCrash(mActivity, t, e);
        }
    }

    public void dispatchNewIntent(Intent intent) {
        for (AbsActivityEventCallback<A> cb : mCallbacks) {
            cb.onActivityNewIntent(mActivity, intent);
        }
    }

    public void dispatchActivityResult(int requestCode, int resultCode, Intent data) {
        for (AbsActivityEventCallback<A> cb : mCallbacks) {
            cb.onActivityResult(mActivity, requestCode, resultCode, data);
        }
    }

    public void dispatchRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (AbsActivityEventCallback<A> cb : mCallbacks) {
            cb.onActivityRequestPermissionsResult(mActivity, requestCode, permissions, grantResults);
        }
    }

    /**
     * @return true if a callback consumed the key
     */
    public boolean dispatchKeyDown(int keyCode, KeyEvent event) {
        for (AbsActivityEventCallback<A> cb : mCallbacks) {
            // The first callback to consume the key stops the loop, and later callbacks never see
            // the key.
            if (cb.onActivityKeyDown(mActivity, keyCode, event)) {
                return true;
            }
        }
        return false;
    }

    public boolean dispatchKeyUp(int keyCode, KeyEvent event) {
        for (AbsActivityEventCallback<A> cb : mCallbacks) {
            if (cb.onActivityKeyUp(mActivity, keyCode, event)) {
                return true;
            }
        }
        return false;
    }

    public boolean dispatchCreateOptionsMenu(Menu menu) {
        boolean shown = false;
        for (AbsActivityEventCallback<A> cb : mCallbacks) {
            // The non-short-circuit or lets every callback add its items; the menu counts as shown
            // if any callback returned true.
            shown |= cb.onActivityCreateOptionsMenu(mActivity, menu);
        }
        return shown;
    }

    public boolean dispatchOptionsItemSelected(MenuItem item) {
        for (AbsActivityEventCallback<A> cb : mCallbacks) {
            if (cb.onActivityOptionsItemSelected(mActivity, item)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Callback with empty defaults; override what is needed.
     */
    public abstract static class AbsActivityEventCallback<A extends Activity> {
        public void onActivityPostCreate(A activity, Bundle savedInstanceState) {
        }

        public void onActivityResume(A activity) {
        }

        public void onActivityPause(A activity) {
        }

        public void onActivityDestroy(A activity) {
        }

        /**
         * Called on every resume and, for a callback registered while the activity is resumed, at registration.
         */
        public void onBufferedResume(A activity) {
        }

        /**
         * Called on every pause, right after onActivityPause.
         */
        public void onBufferedPause(A activity) {
        }

        public void onActivityCrash(A activity, Thread t, Throwable e) {
        }

        public void onActivityNewIntent(A activity, Intent intent) {
        }

        public void onActivityResult(A activity, int requestCode, int resultCode, Intent data) {
        }

        public void onActivityRequestPermissionsResult(A activity, int requestCode, String[] permissions, int[] grantResults) {
        }

        public boolean onActivityKeyDown(A activity, int keyCode, KeyEvent event) {
            // Returning false passes the key to the next callback; the dispatcher reports false
            // when every callback does.
            return false;
        }

        public boolean onActivityKeyUp(A activity, int keyCode, KeyEvent event) {
            return false;
        }

        public boolean onActivityCreateOptionsMenu(A activity, Menu menu) {
            return false;
        }

        public boolean onActivityOptionsItemSelected(A activity, MenuItem item) {
            return false;
        }
    }
}

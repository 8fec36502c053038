/*
 * Wraps an android.view.OrientationEventListener so that orientation changes reach a
 * caller-supplied OrientationEventListener, and ties the wrapper's lifetime to a
 * DestroyableContext. addListener builds the wrapper and hands it to the context's track method.
 * enable and disable then switch the platform listener on and off until destroy runs. destroy
 * disables the platform listener, detaches the callback and drops both references; after that,
 * enable and disable throw IllegalStateException.
 */
package de.brilaro.android.core.sensor;

import android.content.Context;

import de.brilaro.core.lang.Destroyable;
import de.brilaro.core.lang.DestroyableContext;

/**
 * Provides a callback with a destroyable context which automatically disables and releases the listener
 */
public class OrientationEventListenerManaged implements Destroyable {

    /**
     * Platform listener that receives the sensor events; null once destroy has run.
     */
    private MyOrientImpl mAndroidEventListener;
    private OrientationEventListener mListener;
    /**
     * Set only by destroy, and checked by enable and disable.
     */
    private boolean mDestroyed;

    private OrientationEventListenerManaged(Context context,
            OrientationEventListener rotationEventListenerManaged,
            int rate) {
        mListener = rotationEventListenerManaged;
        mAndroidEventListener = new MyOrientImpl(context, mListener, rate);
    }

    public void enable() {
        if (mDestroyed) {
            throw new IllegalStateException("already destroyed");
        }
        mAndroidEventListener.enable();
    }

    public void disable() {
        if (mDestroyed) {
            throw new IllegalStateException("already destroyed");
        }
        mAndroidEventListener.disable();
    }

    public boolean canDetectOrientation() {
        return mAndroidEventListener.canDetectOrientation();
    }

    @Override
    public synchronized void destroy() throws Exception {
        if (isDestroyed()) {
            return;
        }
        disable();
        mAndroidEventListener.clear();
        mAndroidEventListener = null;
        mListener = null;
        mDestroyed = true;
    }

    @Override
    public synchronized boolean isDestroyed() {
        return mDestroyed;
    }

    @Override
    public synchronized void finalize() throws Throwable {
        destroy();
        super.finalize();
    }

    public static OrientationEventListenerManaged addListener(Context context,
            DestroyableContext destroyableContext,
            int rate,
            OrientationEventListener orientationEventListener) {
        // rate goes unchanged to the platform listener's constructor as its sensor rate.
        OrientationEventListenerManaged managed = new OrientationEventListenerManaged(context, orientationEventListener, rate);
        destroyableContext.track(managed);
        return managed;
    }

    private static class MyOrientImpl extends android.view.OrientationEventListener {

        private OrientationEventListener mListener;

        public MyOrientImpl(Context context, OrientationEventListener rotationEventListenerManaged,
                int rate) {
            super(context, rate);
            mListener = rotationEventListenerManaged;
        }

        /**
         * Passes the platform's angle unchanged to the wrapped callback, or drops it once clear
         * has run.
         */
        @Override
        public void onOrientationChanged(int orientation) {
            // local copy, the listener may be cleared concurrently
            OrientationEventListener listener = mListener;
            if (listener != null) {
                listener.onOrientationChanged(orientation);
            }
        }

        /**
         * Called from destroy so that events still arriving are dropped by the null check in
         * onOrientationChanged.
         */
        private void clear() {
            mListener = null;
        }
    }

}

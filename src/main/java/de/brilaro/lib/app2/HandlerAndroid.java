/*
 * Adapts Android's Handler to the IHandler interface in two ways: HandlerAndroid itself is a
 * Handler, so the inherited post, postDelayed and removeCallbacks serve as the interface methods,
 * while wrap forwards those three calls to an existing Handler.
 */
package de.brilaro.lib.app2;

import android.os.Handler;
import android.os.Looper;

import de.brilaro.core.concurrent.IHandler;

@Deprecated
public class HandlerAndroid extends Handler implements IHandler {
    public HandlerAndroid() {
    }

    public HandlerAndroid(Callback callback) {
        super(callback);
    }

    public HandlerAndroid(Looper looper, Callback callback) {
        super(looper, callback);
    }

    public HandlerAndroid(Looper looper) {
        super(looper);
    }

    /**
     * Each call returns a new adapter that holds the given handler, so the handler's looper and
     * callback stay as they were.
     */
    public static IHandler wrap(final Handler handler) {
        return new IHandler() {
            @Override
            public boolean post(Runnable r) {
                return handler.post(r);
            }

            @Override
            public boolean postDelayed(Runnable r, long delayMillis) {
                return handler.postDelayed(r, delayMillis);
            }

            @Override
            public void removeCallbacks(Runnable r) {
                handler.removeCallbacks(r);
            }
        };
    }

}

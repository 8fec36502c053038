/*
 * Wraps an opaque platform object as a transfer mode. One constructor wraps an existing delegate;
 * the other asks a factory for one by PorterDuff.Mode id.
 */
package de.brilaro.wdg;

/**
 * A transfer mode of the legacy drawing API; the delegate is the platform's object (an android.graphics.Xfermode).
 */
public class Xfermode {
    /**
     * Held as Object and returned unchanged by getDelegate.
     */
    private final Object mDelegate;

    public Xfermode(Object delegate) {
        mDelegate = delegate;
    }

    /**
     * A transfer mode for the Porter-Duff mode, created by the factory.
     */
    public Xfermode(WDGFactory factory, PorterDuff.Mode mode) {
        this(factory.nativeCreateXfermodeDelegate(mode.nativeInt));
    }

    public Object getDelegate() {
        return mDelegate;
    }
}

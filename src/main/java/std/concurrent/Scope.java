/*
 * Tracks whether one owner's life span is still open and notifies listeners once, when Scopes
 * leaves the scope. All mutable state is guarded by the scope's own monitor.
 */
package std.concurrent;

import java.util.ArrayList;
import java.util.List;

import std.Procedure;

/**
 * A life span, e.g. of a view: valid from {@link Scopes#enter(Object)} until
 * {@link Scopes#leave(Object)}. Work bound to a scope is dropped once the scope is left.
 */
public final class Scope {
    private final Object mOwner;
    private boolean mValid = true;
    /**
     * invalidate sets this to null after the listeners are taken, and from then on addListener
     * drops new listeners, which are never called.
     */
    private List<Procedure<Scope>> mListeners = new ArrayList<>();

    Scope(Object owner) {
        mOwner = owner;
    }

    Object getOwner() {
        return mOwner;
    }

    public synchronized boolean isValid() {
        return mValid;
    }

    /**
     * The listener is called when the scope changes its state, i.e. when it is left.
     */
    public void addListener(Procedure<Scope> listener) {
        synchronized (this) {
            if (mListeners != null) {
                mListeners.add(listener);
            }
        }
    }

    void invalidate() {
        List<Procedure<Scope>> listeners;
        synchronized (this) {
            // A second invalidate returns here, so listeners run at most once.
            if (!mValid) {
                return;
            }
            mValid = false;
            listeners = mListeners;
            mListeners = null;
        }
        // Listeners run outside the lock, so a listener can call isValid or addListener without
        // deadlocking; isValid already returns false at this point.
        for (Procedure<Scope> l : listeners) {
            l.apply(this);
        }
    }

    @Override
    public String toString() {
        return "Scope(" + mOwner.getClass().getSimpleName() + ", " + (isValid() ? "valid" : "left") + ")";
    }
}

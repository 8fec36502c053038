package de.brilaro.android.sourcemanager;

import android.content.Context;

/**
 * Gives the sources and views a context, a way to run code on the main thread and the credentials cache.
 */
public interface ContextProvider extends AuthCacheProvider {
    Context getContext();

    /**
     * Runs the runnable on the main thread (later).
     */
    void post(Runnable run);
}

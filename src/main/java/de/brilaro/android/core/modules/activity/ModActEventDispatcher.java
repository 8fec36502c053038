/*
 * Lifecycle relay: the activity module manager calls the resume and pause hooks, and each hook
 * passes the event on to every registered Listener in registration order.
 */
package de.brilaro.android.core.modules.activity;

import de.brilaro.android.core.app.ActivityModuleManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Activity module that forwards the activity's resume and pause to registered listeners.
 */
@Deprecated
public class ModActEventDispatcher extends AbsModule {
    /**
     * The fully qualified class name serves as the module id.
     */
    public static final String MOD_ID = ModActEventDispatcher.class.getName();

    /**
     * Copy-on-write list: listeners may register or unregister during a dispatch, and the running
     * loop still sees the old snapshot. Registering twice means two calls; unregister removes one
     * entry.
     */
    private final List<Listener> mListeners = new CopyOnWriteArrayList<>();

    public ModActEventDispatcher() {
        super(MOD_ID);
    }

    public void register(Listener listener) {
        mListeners.add(listener);
    }

    public void unregister(Listener listener) {
        mListeners.remove(listener);
    }

    @Override
    public void onActivityResume(ActivityModuleManager activityModuleManager) {
        // The base handling runs before the listeners are told.
        super.onActivityResume(activityModuleManager);
        for (Listener l : mListeners) {
            l.onResume();
        }
    }

    @Override
    public void onActivityPause(ActivityModuleManager activityModuleManager) {
        super.onActivityPause(activityModuleManager);
        for (Listener l : mListeners) {
            l.onPause();
        }
    }

    public interface Listener {
        void onResume();

        void onPause();
    }
}

/*
 * Passes the activity module's resume, pause and destroy events to registered callbacks, handing
 * each one the activity obtained from getContext. Destroy is the last event: callbacks hear of it
 * first, then the list is emptied, and only then does the base class handle it.
 */
package de.brilaro.android.core.modules.activity;

import android.app.Activity;

import de.brilaro.android.core.app.ActivityModuleManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Activity module that tells registered callbacks about resume, pause and destroy of its activity.
 */
@Deprecated
public class ModActLifecycleCallbacks extends AbsModule {
    public static final String MOD_ID = ModActLifecycleCallbacks.class.getName();

    /**
     * Copy-on-write, so callbacks may register or unregister while a dispatch is running; the loop
     * keeps iterating the old snapshot.
     */
    private final List<ActivityLifecycleCallback> mCallbacks = new CopyOnWriteArrayList<>();

    public ModActLifecycleCallbacks() {
        super(MOD_ID);
    }

    public void register(ActivityLifecycleCallback callback) {
        mCallbacks.add(callback);
    }

    public void unregister(ActivityLifecycleCallback callback) {
        mCallbacks.remove(callback);
    }

    @Override
    public void onActivityResume(ActivityModuleManager activityModuleManager) {
        // Base handling first, then the callbacks, in registration order.
        super.onActivityResume(activityModuleManager);
        for (ActivityLifecycleCallback cb : mCallbacks) {
            cb.onResume(getContext());
        }
    }

    @Override
    public void onActivityPause(ActivityModuleManager activityModuleManager) {
        super.onActivityPause(activityModuleManager);
        for (ActivityLifecycleCallback cb : mCallbacks) {
            cb.onPause(getContext());
        }
    }

    @Override
    public void onActivityDestroy(ActivityModuleManager activityModuleManager) {
        // The activity is read once, before any callback runs.
        Activity activity = getContext();
        for (ActivityLifecycleCallback cb : mCallbacks) {
            cb.onDestroy(activity);
        }
        // Emptying the list after destroy means the module holds no callbacks beyond the
        // activity's end.
        mCallbacks.clear();
        // The base handling runs last here, after all callbacks have seen the destroy.
        super.onActivityDestroy(activityModuleManager);
    }

    public interface ActivityLifecycleCallback {
        void onResume(Activity activity);

        void onPause(Activity activity);

        void onDestroy(Activity activity);
    }
}

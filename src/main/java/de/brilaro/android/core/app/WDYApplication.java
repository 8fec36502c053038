package de.brilaro.android.core.app;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

import de.brilaro.android.multidex.MultiDex;
import de.brilaro.core.collections.EachResultClosure;
import de.brilaro.core.collections.WeakLinkedList;
import de.brilaro.core.log.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * WDY version of {@link android.app.Application} with additional management for {@link ApplicationModuleManager}, {@link IApplicationModule}, {@link IActivity}
 * and an unhandled exception support, which forwards the {@link Throwable} to the modules and registered activities
 *
 * @deprecated NO_UCD (use deprecated)
 */
@Deprecated
public abstract class WDYApplication extends Application implements IApplication {
    private ApplicationModuleManager mModulManager;
    private ExceptionHandler         mExceptionHandler;

    private WeakLinkedList<IActivity> mRegisteredActivities = new WeakLinkedList<>();

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    /**
     * Create your modules here. Modules are automatically managed by the framework.
     *
     * @return an empty list by default
     */
    protected List<IApplicationModule> createModules() {
        List<IApplicationModule> list = new ArrayList<IApplicationModule>(0);
        return list;
    }

    /* (non-Javadoc)
     * @see de.brilaro.android.core.app.IApplication#getModuleManager()
     */
    @Override
    public ApplicationModuleManager getModuleManager() {
        return mModulManager;
    }

    public synchronized void registerActivity(IActivity act) {
        // Removing first keeps each activity at most once in the list even if it resumes twice
        // without a pause.
        unregisterActivity(act);

        Log.w(this.getClass(), "...registered activity ", act);
        // getActiveActivity returns the first element, so this relies on add placing the newest
        // entry at the front.
        mRegisteredActivities.add(act);
        mModulManager.onActivityRegistered(act);
    }


    public synchronized void unregisterActivity(final IActivity target) {
        Log.w(this.getClass(), "...unregistered activity ", target);
        // The unregistered callback fires only when the exact instance was in the list, so
        // unregistering an unknown activity notifies no module.
        mRegisteredActivities.remove(new EachResultClosure<IActivity, Boolean>() {

            @Override
            public Boolean onEach(IActivity activity) {
                if (activity == target) {
                    mModulManager.onActivityUnregistered(target);
                    return true;
                }

                return false;
            }
        });
    }

    /**
     * Returns the current active activity, which has been managed by this class. Note: This will be wrong, if the current application needs some
     * additional window, which has been managed by the OS.
     *
     * @return null if currently no activity is registered, otherwise the latest registered activity
     */
    public IActivity getActiveActivity() {
        // Entries are weak; an empty iterator means no registered activity is still reachable, and
        // null is returned.
        Iterator<IActivity> it = mRegisteredActivities.iterator();
        if (it.hasNext()) {
            return it.next();
        }

        return null;
    }


    /* (non-Javadoc)
     * @see android.app.Application#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();

        Log.t(this.getClass(), ".");
        Log.t(this.getClass(), "############################################################################################################");
        Log.t(this.getClass(), "brilaro Application [" + getClass().getName() + "]");
        Log.t(this.getClass(), "############################################################################################################");
        Log.t(this.getClass(), ".");
        // The handler installs itself as the process default in its constructor, so it must exist
        // before modules that may throw are created.
        mExceptionHandler = new ExceptionHandler();
        mModulManager = new ApplicationModuleManager(this, createModules());
        mModulManager.onCreate();
    }

    /* (non-Javadoc)
     * @see android.app.Application#onConfigurationChanged(android.content.res.Configuration)
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mModulManager.onConfigurationChanged(newConfig);
    }

    /* (non-Javadoc)
     * @see android.app.Application#onLowMemory()
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mModulManager.onLowMemory();
    }

    private class ExceptionHandler implements Thread.UncaughtExceptionHandler {
        private boolean                                mKillVM;
        private boolean                                mDispatchToDefault;
        private Thread.UncaughtExceptionHandler        mDefaultHandler;

        public ExceptionHandler() {
            mKillVM = true;
            mDispatchToDefault = false;
            mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            // The previous default is kept so it can be restored and called when
            // mDispatchToDefault is set.
            Thread.setDefaultUncaughtExceptionHandler(this);
        }



        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            ex.printStackTrace();

            // Locks the same list object that the synchronized register methods do not lock (they
            // use the application), so concurrent registration is not excluded here.
            synchronized(mRegisteredActivities) {
                try {
                    mModulManager.onCrash(thread, ex);

                    // Activities that are finishing are skipped; null entries come from weak
                    // references already cleared.
                    for (IActivity activity : mRegisteredActivities) {
                        if (activity != null) {
                            if (!activity.isFinishing()) {
                                activity.onCrash(thread, ex);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // With the constructor defaults this branch is never taken and the process is
                // always killed.
                if (mDispatchToDefault) {
                    Thread.setDefaultUncaughtExceptionHandler(mDefaultHandler);
                    mDefaultHandler.uncaughtException(thread, ex);
                } else if (mKillVM) {
                    android.os.Process.killProcess(android.os.Process.myPid());
                    // Exit status 10 is reached only if killProcess has not already ended the
                    // process.
                    System.exit(10);
                }
            }
        }
    }
}

/*
 * Default implementation of the activity-module callbacks and of IHandler posting. It holds a
 * module id, a dependency list, and the ActivityModuleManager received in onActivityCreate.
 * getModuleManager and getContext throw before onActivityCreate and after onActivityDestroy, so a
 * subclass that overrides these two callbacks must call super. Callbacks that return a boolean
 * return false here, which leaves the event to others. post and postDelayed quietly return false
 * once the module is destroyed.
 */
package de.brilaro.android.core.modules.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import de.brilaro.android.core.app.ActivityModuleManager;
import de.brilaro.android.core.app.IActivityModule;
import de.brilaro.android.core.app.IApplication;
import de.brilaro.core.app.ModuleDependency;
import de.brilaro.core.app.ModuleLifecycle;
import de.brilaro.core.concurrent.IHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * AbstractImplementation for {@link IActivityModule}
 */
@Deprecated
public class AbsModule implements IActivityModule, IHandler {

    private List<ModuleDependency> mModuleDependencies;
    private String mId;
    private ActivityModuleManager mActivityModuleManager;
    private boolean mDestroyed;

    public AbsModule(String moduleId, ModuleDependency... dependencys) {
        // Varargs with no arguments arrive as an empty array and give an empty list. Only an
        // explicit null array leaves the list null, in which case getDependencies returns null.
        if (dependencys != null) {
            mModuleDependencies = new ArrayList<ModuleDependency>(dependencys.length);
            for (ModuleDependency modDep : dependencys) {
                mModuleDependencies.add(modDep);
            }
        }
        mId = moduleId;
    }

    @Override
    public void onActivityCreate(ActivityModuleManager activityModulesManager) {
        // This is the only place the manager is set, so every accessor below depends on this super
        // call.
        mActivityModuleManager = activityModulesManager;
    }

    /**
     * No-op in this class; AbsModUIController calls it as super before its own cleanup.
     */
    @Override
    public void reset(ActivityModuleManager activityModuleManager) {

    }

    /**
     * This Method should only be called if your Module is not already loaded but needed to load another one, which is
     * not loaded automatically by ModuleDep.
     *
     * @param moduleDependency The new ModuleDependency
     */
    protected final void addModuleDependency(ModuleDependency moduleDependency) {
        // Creates the list on demand when the constructor received a null array.
        if (mModuleDependencies == null) {
            mModuleDependencies = new ArrayList<ModuleDependency>();
        }

        mModuleDependencies.add(moduleDependency);

    }

    @Override
    public void onActivityDestroy(ActivityModuleManager activityModuleManager) {
        // The flag is never cleared, so after this point the accessors throw and the post methods
        // return false.
        mDestroyed = true;
        mActivityModuleManager = null;
    }

    @Override
    public ModuleLifecycle onModuleCreate(ActivityModuleManager activityModuleManager) {
        // Initialisation is completed immediately, so the module counts as synchronous.
        activityModuleManager.setInitComplete(this);
        return ModuleLifecycle.SYNCHRONOUS;
    }

    @Override
    public void onModuleReady(ActivityModuleManager activityModuleManager) {
    }

    @Override
    public void onActivityResume(ActivityModuleManager activityModuleManager) {
    }

    @Override
    public void onActivityPause(ActivityModuleManager activityModuleManager) {
    }

    @Override
    public void onActivityStart(ActivityModuleManager activityModuleManager) {
    }

    @Override
    public void onActivityStop(ActivityModuleManager activityModuleManager) {
    }


    @Override
    public void onCrash(ActivityModuleManager activityModuleManager, Thread t, Throwable e) {

    }

    @Override
    public String getId() {
        return mId;
    }

    @Override
    public List<ModuleDependency> getDependencies() {
        // Returns the internal list itself, so addModuleDependency changes are visible through it.
        return mModuleDependencies;
    }

    @Override
    public void onActivityConfigurationChanged(ActivityModuleManager activityModuleManager, Configuration newConfig) {

    }

    @Override
    public boolean onActivityResult(ActivityModuleManager activityModuleManager, int requestCode, int resultCode,
                                    Intent data) {

        // false reports that this module did not handle the result.
        return false;
    }

    @Override
    public void onActivitySaveInstanceState(ActivityModuleManager activityModuleManager, Bundle outState) {

    }

    @Override
    public void onActivityRestoreInstanceState(ActivityModuleManager activityModuleManager, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityRestart(ActivityModuleManager activityModuleManager) {

    }

    @Override
    public void onActivityPostCreate(ActivityModuleManager activityModuleManager, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityPostResume(ActivityModuleManager activityModuleManager) {
    }

    @Override
    public void onActivityTitleChanged(ActivityModuleManager activityModuleManager, CharSequence title, int color) {
    }

    @Override
    public boolean onActivityPrepareOptionsMenu(ActivityModuleManager activityModuleManager, Menu menu) {
        return false;
    }

    @Override
    public void onActivityPanelClosed(ActivityModuleManager activityModuleManager, int featureId, Menu menu) {
    }

    @Override
    public void onActivityOpenOptionsMenu(ActivityModuleManager activityModuleManager) {
    }

    @Override
    public boolean onActivityCreatePanelMenu(ActivityModuleManager activityModuleManager, int featureId, Menu menu) {
        return false;
    }

    @Override
    public boolean onActivityPreparePanel(ActivityModuleManager activityModuleManager, int featureId, View v,
                                          Menu menu) {

        return false;
    }

    @Override
    public void onActivityCloseOptionsMenu(ActivityModuleManager activityModuleManager) {

    }

    @Override
    public boolean onActivityCreateOptionsMenu(ActivityModuleManager activityModuleManager, Menu menu) {

        return false;
    }

    @Override
    public boolean onActivityDispatchKeyEvent(ActivityModuleManager activityModuleManager, KeyEvent event) {

        return false;
    }

    @Override
    public boolean onActivityKeyUp(ActivityModuleManager activityModuleManager, int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public boolean onActivityKeyDown(ActivityModuleManager activityModuleManager, int keyCode, KeyEvent event) {

        return false;
    }

    @Override
    public boolean onActivityMenuItemSelected(ActivityModuleManager activityModuleManager, int featureId,
                                              MenuItem item) {

        return false;
    }

    @Override
    public boolean onActivityMenuOpened(ActivityModuleManager activityModuleManager, int featureId, Menu menu) {

        return false;
    }

    @Override
    public boolean onActivityOptionsItemSelected(ActivityModuleManager activityModuleManager, MenuItem item) {
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }

    public IApplication getIApplication() {
        Activity ctx = getContext();
        // Fails with a RuntimeException when the application class does not implement
        // IApplication, and throws earlier through getContext when the module is destroyed or not
        // yet created.
        if (ctx.getApplication() instanceof IApplication) {
            return (IApplication) ctx.getApplication();
        }

        throw new RuntimeException("parent application is not an IApplication.");
    }

    public ActivityModuleManager getModuleManager() {
        // The destroyed check comes first because onActivityDestroy also nulls the manager; this
        // way destruction gets its own error message rather than the not-initialised one.
        if (mDestroyed) {
            throw new RuntimeException("the activity is already destroyed");
        }

        // The field is read once into a local, so the null check and the return use the same
        // value.
        ActivityModuleManager activityModulesManager = mActivityModuleManager;
        if (activityModulesManager == null) {
            throw new RuntimeException(
                    "context is null, check if module has been already initialized and that you called super in each " +
                            "method");
        }

        return activityModulesManager;
    }

    public Activity getContext() {
        if (mDestroyed) {
            throw new RuntimeException("the activity is already destroyed");
        }
        ActivityModuleManager activityModulesManager = mActivityModuleManager;
        if (activityModulesManager == null) {
            throw new RuntimeException(
                    "context is null, check if module has been already initialized and that you called super in each " +
                            "method");
        }
        return activityModulesManager.getContext();
    }

    @Override
    public boolean post(Runnable r) {
        // Unlike getModuleManager, posting after destruction returns false instead of throwing;
        // removeCallbacks below has no such check.
        if (mDestroyed) {
            return false;
        }
        return getModuleManager().post(r);
    }

    @Override
    public boolean postDelayed(Runnable r, long delayMillis) {
        if (mDestroyed) {
            return false;
        }
        return getModuleManager().postDelayed(r, delayMillis);
    }

    @Override
    public void removeCallbacks(Runnable r) {
        getModuleManager().removeCallbacks(r);
    }

    @Override
    public int getPriority() {
        // Default priority for all modules that do not override it.
        return 0;
    }
}

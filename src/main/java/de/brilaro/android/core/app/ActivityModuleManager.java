package de.brilaro.android.core.app;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import de.brilaro.core.app.AbsModuleManager;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Dispatches the lifecycle events of an {@link Activity} to its modules.
 */
@Deprecated
public class ActivityModuleManager extends AbsModuleManager<IActivityModule>
{
  /**
   * Set to null in onDestroy, so getContext returns null after the activity is destroyed.
   */
  private Activity           mContext;
  private DeferredCallHandler mDeferredCallHandler;
  /**
   * Starts as UNKOWN until onCreate. Each lifecycle callback sets it before notifying modules, so
   * getActivityState and POST_SECURE calls made inside a module callback already see the new
   * state.
   */
  private ModuleState        mActivityState;
  /**
   * Each wrapper handed to the handler and the runnable it carries, so removeCallbacks can find
   * the wrappers of a runnable. A wrapper leaves it when it runs.
   */
  private final Map<Runnable, Runnable> mPosted = Collections.synchronizedMap(
      new IdentityHashMap<Runnable, Runnable>());

  public ActivityModuleManager(Activity context,
                               List<IActivityModule> modules)
  {
    super(modules);
    mContext = context;
    mDeferredCallHandler = new DeferredCallHandler();
    mActivityState = ModuleState.UNKOWN;
  }

  /**
   * Returns the {@link Activity} that is managed by this ModuleManager.
   */
  public Activity getContext()
  {
    return mContext;
  }

  /**
   * Always returns true because the runnable may only be queued for a later onResume, not handed
   * to the handler.
   */
  @Override
  public boolean post(Runnable runnable)
  {
    handle(runnable, MessageOption.POST_SECURE);
    return true;
  }

  @Override
  public void removeCallbacks(Runnable runnable)
  {
    // The handler holds wrappers for POST_SECURE and delayed calls, and a deferred call waits in
    // the queue, so these are removed too.
    mHandler.removeCallbacks(runnable);
    synchronized (mPosted) {
      for (Iterator<Map.Entry<Runnable, Runnable>> it = mPosted.entrySet().iterator(); it.hasNext(); ) {
        Map.Entry<Runnable, Runnable> posted = it.next();
        if (posted.getValue() == runnable || posted.getKey() == runnable) {
          mHandler.removeCallbacks(posted.getKey());
          it.remove();
        }
      }
    }
    mDeferredCallHandler.remove(runnable);
  }

  private Runnable track(Runnable wrapper, Runnable runnable)
  {
    mPosted.put(wrapper, runnable);
    return wrapper;
  }

  /**
   * A null runnable is dropped silently. IMMEDIATE runs on the calling thread whatever the state
   * is. POST_SECURE runs only while RESUMED and is otherwise kept until the next onResume.
   */
  public void handle(final Runnable runnable, MessageOption option)
  {
    if (runnable == null) {
      return;
    }

    switch (option) {
      case IMMEDIATE:
        runnable.run();
        break;
      case POST:
        mHandler.post(runnable);
        break;
      case POST_SECURE: {
        // The state is checked here and again when the posted runnable runs. A pause can arrive in
        // between, and the runnable is then deferred instead of run.
        if (mActivityState == ModuleState.RESUMED) {
          // this does not prevent overtaking if there are long running callbacks
          mHandler.post(track(new Runnable()
          {

            @Override
            public void run()
            {
              mPosted.remove(this);
              if (mActivityState == ModuleState.RESUMED) {
                runnable.run();
              }
              else {
                mDeferredCallHandler.add(runnable);
              }
            }
          }, runnable));
        }
        else {
          // Not resumed, so it waits for onResume to drain the queue. After onDestroy the queue
          // refuses it with a warning.
          mDeferredCallHandler.add(runnable);
        }
        break;
      }
    }
  }

  /**
   * executes a POST_SECURE after the given delay.
   */
  @Override
  public boolean postDelayed(Runnable runnable, long delayMillis)
  {
    // The delay counts first and POST_SECURE decides afterwards. If the activity is not resumed
    // when the delay ends, the runnable waits further for onResume.
    postDelayed(runnable, MessageOption.POST_SECURE, delayMillis);
    return true;
  }

  public void postDelayed(Runnable runnable, MessageOption messageOption,
                          long delayMillis)
  {
    // The handler holds the DelayedRunnable wrapper, not the runnable passed in. It is tracked,
    // so passing the original runnable to removeCallbacks cancels it.
    mHandler.postDelayed(track(new DelayedRunnable(this, runnable, messageOption), runnable),
        delayMillis);
  }

  /**
   * Returns the posted wrapper, so the caller can cancel it with removeCallbacks.
   */
  public DelayedRunnable postDelayedSecure(Runnable runnable, long delayMillis)
  {
    DelayedRunnable delayed = new DelayedRunnable(this, runnable,
        MessageOption.POST_SECURE);
    mHandler.postDelayed(track(delayed, runnable), delayMillis);
    return delayed;
  }

  public void onCreate()
  {
    mActivityState = ModuleState.CREATED;
    // Modules are notified in the order given by prioritize. Module creation starts only after
    // every module has seen onActivityCreate.
    for (ModuleHolder holder : prioritize(mLookup.values())) {
      holder.module.onActivityCreate(this);
    }
    startModuleCreation();
  }

  public void onStart()
  {
    mActivityState = ModuleState.STARTED;
    for (ModuleHolder holder : prioritize(mLookup.values())) {
      holder.module.onActivityStart(this);
    }
  }

  public void onResume()
  {
    // Deferred POST_SECURE calls run only after all modules have seen onActivityResume.
    mActivityState = ModuleState.RESUMED;
    for (ModuleHolder holder : prioritize(mLookup.values())) {
      holder.module.onActivityResume(this);
    }
    mDeferredCallHandler.execute();
  }

  public void onPostResume()
  {
    for (ModuleHolder holder : prioritize(mLookup.values())) {
      holder.module.onActivityPostResume(this);
    }
  }

  public void onPostCreate(Bundle savedInstanceState)
  {
    for (ModuleHolder holder : prioritize(mLookup.values())) {
      holder.module.onActivityPostCreate(this, savedInstanceState);
    }
  }

  public void onPause()
  {
    // Set before modules are notified, so POST_SECURE calls made from onActivityPause are
    // deferred.
    mActivityState = ModuleState.PAUSED;
    for (ModuleHolder holder : prioritize(mLookup.values())) {
      holder.module.onActivityPause(this);
    }
  }

  public void onConfigurationChanged(Configuration newConfig)
  {
    for (ModuleHolder holder : prioritize(mLookup.values())) {
      holder.module.onActivityConfigurationChanged(this, newConfig);
    }
  }

  public void onStop()
  {
    mActivityState = ModuleState.STOPPED;
    for (ModuleHolder holder : prioritize(mLookup.values())) {
      holder.module.onActivityStop(this);
    }
  }

  public void onDestroy()
  {
    // Modules still see the context during onActivityDestroy. Deferred calls are discarded
    // afterwards and never run, and the context is released last.
    mActivityState = ModuleState.DESTROYED;
    for (ModuleHolder holder : prioritize(mLookup.values())) {
      holder.module.onActivityDestroy(this);
    }
    mDeferredCallHandler.destroy();
    mContext = null;
  }

  public void onRestart()
  {
    mActivityState = ModuleState.RESTARTED;
    for (ModuleHolder holder : prioritize(mLookup.values())) {
      holder.module.onActivityRestart(this);
    }
  }

  public void onCrash(Thread thread, Throwable ex)
  {
    mActivityState = ModuleState.CRASHED;
    for (ModuleHolder holder : prioritize(mLookup.values())) {
      holder.module.onCrash(this, thread, ex);
    }
  }

  public void onTitleChanged(CharSequence title, int color)
  {
    for (ModuleHolder holder : prioritize(mLookup.values())) {
      holder.module.onActivityTitleChanged(this, title, color);
    }
  }

  public boolean dispatchKeyEvent(KeyEvent event)
  {
    // The first module that returns true consumes the event, and lower-priority modules are not
    // asked. The other boolean dispatchers below work the same way.
    for (ModuleHolder holder : prioritize(mLookup.values())) {
      if (holder.module.onActivityDispatchKeyEvent(this, event)) {
        return true;
      }
    }
    return false;
  }

  public boolean onKeyUp(int keyCode, KeyEvent event)
  {
    for (ModuleHolder holder : prioritize(mLookup.values())) {
      if (holder.module.onActivityKeyUp(this, keyCode, event)) {
        return true;
      }
    }
    return false;
  }

  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    for (ModuleHolder holder : prioritize(mLookup.values())) {
      if (holder.module.onActivityKeyDown(this, keyCode, event)) {
        return true;
      }
    }
    return false;
  }

  public boolean onActivityResult(int requestCode, int resultCode, Intent data)
  {
    for (ModuleHolder holder : prioritize(mLookup.values())) {
      if (holder.module.onActivityResult(this, requestCode, resultCode, data)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Every module is notified and none can consume it. No manager is passed.
   */
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
  {
    for (ModuleHolder holder : prioritize(mLookup.values())) {
      holder.module.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
  }


  public boolean onCreatePanelMenu(int featureId, Menu menu)
  {
    for (ModuleHolder holder : prioritize(mLookup.values())) {
      if (holder.module.onActivityCreatePanelMenu(this, featureId, menu)) {
        return true;
      }
    }
    return false;
  }

  public boolean onPreparePanel(int featureId, View view, Menu menu)
  {
    for (ModuleHolder holder : prioritize(mLookup.values())) {
      if (holder.module.onActivityPreparePanel(this, featureId, view, menu)) {
        return true;
      }
    }
    return false;
  }

  public boolean onMenuItemSelected(int featureId, MenuItem item)
  {
    for (ModuleHolder holder : prioritize(mLookup.values())) {
      if (holder.module.onActivityMenuItemSelected(this, featureId, item)) {
        return true;
      }
    }
    return false;
  }

  public boolean onMenuOpened(int featureId, Menu menu)
  {
    for (ModuleHolder holder : prioritize(mLookup.values())) {
      if (holder.module.onActivityMenuOpened(this, featureId, menu)) {
        return true;
      }
    }
    return false;
  }

  public ModuleState getActivityState()
  {
    return mActivityState;
  }

  /**
   * Call it in Activity.onSaveInstanceState()
   */
  public void onSaveInstanceState(Bundle bundle)
  {
    for (ModuleHolder holder : prioritize(mLookup.values())) {
      holder.module.onActivitySaveInstanceState(this, bundle);
    }
  }

  /**
   * Call it in Activity.onRestoreInstanceState()
   */
  public void onRestoreInstanceState(Bundle savedInstanceState)
  {
    for (ModuleHolder holder : prioritize(mLookup.values())) {
      holder.module.onActivityRestoreInstanceState(this, savedInstanceState);
    }
  }

  /**
   * Call it in Activity.onPanelClosed()
   */
  public void onPanelClosed(int featureId, Menu menu)
  {
    for (ModuleHolder holder : prioritize(mLookup.values())) {
      holder.module.onActivityPanelClosed(this, featureId, menu);
    }
  }

  /**
   * Call it in Activity#closeOptionsMenu()
   */
  public void closeOptionsMenu()
  {
    for (ModuleHolder holder : prioritize(mLookup.values())) {
      holder.module.onActivityCloseOptionsMenu(this);
    }
  }

  /**
   * Call it in Activity#openOptionsMenu()
   */
  public void openOptionsMenu()
  {
    for (ModuleHolder holder : prioritize(mLookup.values())) {
      holder.module.onActivityOpenOptionsMenu(this);
    }
  }

  /**
   * Call it in Activity#onOptionsItemSelected(MenuItem item)
   */
  public boolean onOptionsItemSelected(MenuItem item)
  {
    for (ModuleHolder holder : prioritize(mLookup.values())) {
      if (holder.module.onActivityOptionsItemSelected(this, item)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Call it in Activity#onPrepareOptionsMenu(Menu menu)
   */
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    for (ModuleHolder holder : prioritize(mLookup.values())) {
      if (holder.module.onActivityPrepareOptionsMenu(this, menu)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Call it in Activity#onCreateOptionsMenu(Menu menu)
   */
  public boolean onCreateOptionsMenu(Menu menu)
  {
    for (ModuleHolder holder : prioritize(mLookup.values())) {
      if (holder.module.onActivityCreateOptionsMenu(this, menu)) {
        return true;
      }
    }
    return false;
  }

  public enum MessageOption
  {
    /**
     * The associated runnable will be executed immediately, regardless of the Activity state.
     * Only suitable, if the runnable is not performing any big work.
     */
    IMMEDIATE,
    /**
     * The associated runnable will be posted normally by the std. handler. No special handling is
     * taken, whether the Activity is in the state or not.
     */
    POST,
    /**
     * The associated runnable will be executed safe (after onResume). Overtaking by lately posted
     * runnable will happen, if the current ActivityState is RESUMED and other Tasks are executing
     * long running processes.
     */
    POST_SECURE
  }

  /**
   * Hands a runnable to its manager with the given option, holding the manager weakly.
   */
  public static class DelayedRunnable implements Runnable
  {
    /**
     * Held weakly so a pending delayed post does not keep the manager, and through it the
     * Activity, reachable. If the manager was collected, run does nothing.
     */
    private WeakReference<ActivityModuleManager> mParent;
    private Runnable                             mOther;
    private MessageOption                        mOption;

    public DelayedRunnable(ActivityModuleManager parent, Runnable other, MessageOption option)
    {
      mParent = new WeakReference<ActivityModuleManager>(parent);
      mOther = other;
      mOption = option;
    }

    @Override
    public void run()
    {
      ActivityModuleManager parent = mParent.get();
      if (parent == null) {
        return;
      }
      parent.mPosted.remove(this);
      // The option is applied when the delay ends, using the activity state at that moment.
      parent.handle(mOther, mOption);
    }

    /**
     * Returns the Runnable that is executed.
     */
    public Runnable getOther()
    {
      return mOther;
    }
  }
}

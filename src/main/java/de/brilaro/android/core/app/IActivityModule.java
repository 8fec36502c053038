/*
 * Callbacks that an ActivityModuleManager calls on each module, one for each Activity event it
 * relays. For a boolean callback, the manager stops at the first module in priority order that
 * returns true and returns true itself. Modules after that one never see the event. Void callbacks
 * reach every module.
 */
package de.brilaro.android.core.app;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import de.brilaro.core.app.IModule;

@Deprecated
public interface IActivityModule extends IModule<ActivityModuleManager>
{

  /**
   * Called from the manager's onCreate after its state becomes CREATED, before startModuleCreation
   * runs.
   */
  public void onActivityCreate(ActivityModuleManager manager);

  public void onActivityStart(ActivityModuleManager manager);

  public void onActivityRestart(ActivityModuleManager manager);

  /**
   * Called after the manager's state becomes RESUMED. Runnables the manager held back under
   * POST_SECURE are handed to execution only after every module has returned from this.
   */
  public void onActivityResume(ActivityModuleManager manager);

  /**
   * The manager does not change its state for this event.
   */
  public void onActivityPostResume(ActivityModuleManager manager);

  public void onActivityPause(ActivityModuleManager manager);

  public void onActivityStop(ActivityModuleManager manager);

  /**
   * After every module returns, the manager discards its deferred calls and clears its Activity,
   * so getContext returns null from then on.
   */
  public void onActivityDestroy(ActivityModuleManager manager);

  public void onActivityPostCreate(ActivityModuleManager manager, Bundle savedInstanceState);

  /**
   * Returning true consumes the event for all modules later in priority order.
   */
  public boolean onActivityDispatchKeyEvent(ActivityModuleManager manager, final KeyEvent event);

  public boolean onActivityKeyUp(ActivityModuleManager manager, int keyCode, final KeyEvent event);

  public boolean onActivityKeyDown(ActivityModuleManager manager, int keyCode, final KeyEvent event);

  public boolean onActivityResult(ActivityModuleManager manager, int requestCode, int resultCode, Intent intent);

  /**
   * Unlike the other callbacks, this one gets no manager argument, and every module is called
   * whatever happened before.
   */
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults);

  public boolean onActivityCreatePanelMenu(ActivityModuleManager manager, int featureId, Menu menu);

  public boolean onActivityPreparePanel(ActivityModuleManager manager, int featureId, View view, Menu menu);

  public boolean onActivityMenuItemSelected(ActivityModuleManager manager, int featureId, MenuItem item);

  public boolean onActivityMenuOpened(ActivityModuleManager manager, int featureId, Menu menu);

  /**
   * Called after the manager's state becomes CRASHED.
   */
  public void onCrash(ActivityModuleManager manager, Thread t, Throwable e);

  public void onActivityConfigurationChanged(ActivityModuleManager manager, Configuration newConfig);

  public void onActivityTitleChanged(ActivityModuleManager manager, CharSequence title, int color);

  public void onActivitySaveInstanceState(ActivityModuleManager manager, Bundle outState);

  public void onActivityRestoreInstanceState(ActivityModuleManager manager, Bundle savedInstanceState);

  public void onActivityPanelClosed(ActivityModuleManager manager, int featureId, Menu menu);

  public void onActivityCloseOptionsMenu(ActivityModuleManager manager);

  public void onActivityOpenOptionsMenu(ActivityModuleManager manager);

  public boolean onActivityOptionsItemSelected(ActivityModuleManager manager, MenuItem item);

  public boolean onActivityPrepareOptionsMenu(ActivityModuleManager manager, Menu menu);

  public boolean onActivityCreateOptionsMenu(ActivityModuleManager manager, Menu menu);

}

/*
 * Connects a UI controller to an activity's event stream through ServiceActivityEvents. The
 * constructor registers an inner listener, sets the content view and window mode, and then runs
 * the resume logic once straight away. The listener forwards resume, pause, crash, menu and
 * post-create events to the base controller's dispatch methods. Key events go to overridable hooks
 * first, and a hook that returns true consumes the key. Destroying the controller unregisters the
 * listener, so no more activity events reach it.
 */
package de.brilaro.android.core.app2.service;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import de.brilaro.android.core.ui.lifecycle.UIController;
import de.brilaro.core.concurrent.FutureManager;

import std.Destroyable;
import std.services.ServiceContainer;
import std.services.ServiceContainerHolder;

public abstract class ServiceActivityUIController<CustomActivity extends AppCompatActivity> extends UIController<CustomActivity> implements Destroyable, ServiceContainerHolder {

  /**
   * Supplies the activity, the service container and the event registration; every lifecycle
   * callback this controller gets comes through here.
   */
  private final ServiceActivityEvents<CustomActivity> mServiceActivityEvents;
  /**
   * Null until setupLifecycle runs, and set back to null on destroy, so unregister is called at
   * most once per registration.
   */
  private InternalLifecycleListener mLifecycleListener;
  /**
   * Set to true in the constructor and not changed in the shown code; it decides whether an
   * unconsumed Back key finishes the activity.
   */
  private boolean mFinishActivityWhenLeaving;

  public ServiceActivityUIController(ServiceActivityEvents<CustomActivity> eventsServiceActivity, FutureManager futureManager) {
    super(eventsServiceActivity.getActivity(), futureManager);
    mFinishActivityWhenLeaving = true;
    mServiceActivityEvents = eventsServiceActivity;
    // Registering before startup means activity events raised after construction are routed to
    // this controller.
    setupLifecycle();

    // sets the content view and window mode, then behaves as if the activity was resumed
    finishStartup();
    // Later resume events call activityOnResume again through the listener.
    activityOnResume();
  }

  @Override
  public ServiceContainer getServiceContainer() {
    return mServiceActivityEvents.getServiceContainer();
  }

  @Override
  protected void onDispatchDestroy() {
    // The base controller's destroy runs first; the listener is removed afterwards and cleared so
    // a second destroy does nothing.
    super.onDispatchDestroy();
    if (mLifecycleListener != null) {
      mServiceActivityEvents.unregister(mLifecycleListener);
      mLifecycleListener = null;
    }


  }

  private void finishStartup() {
    mServiceActivityEvents.getActivity().setContentView(getContentView());


    // The fullscreen choice comes from the overridable shouldBeInFullScreen, which returns true
    // unless a subclass changes it.
    setWindowToFullscreen(shouldBeInFullScreen(), true);
  }

  private void setupLifecycle() {
    // Any earlier listener is unregistered first, so each activity event is delivered to this
    // controller only once.
    if (mLifecycleListener != null) {
      mServiceActivityEvents.unregister(mLifecycleListener);
      mLifecycleListener = null;
    }
    mLifecycleListener = new InternalLifecycleListener();
    mServiceActivityEvents.register(mLifecycleListener);
  }

  /**
   * Whether the window is switched to fullscreen during startup.
   */
  @Deprecated
  protected boolean shouldBeInFullScreen() {
    return true;
  }

  private class InternalLifecycleListener extends ServiceActivityEvents.AbsActivityEventCallback<CustomActivity> {
    @Override
    public void onActivityResume(CustomActivity activity) {
      activityOnResume();
    }

    @Override
    public void onActivityPause(CustomActivity activity) {
      activityOnPause();
    }

    @Override
    public void onActivityCrash(CustomActivity activity, Thread t, Throwable e) {
      onCrash(t, e);
    }

    @Override
    public boolean onActivityKeyDown(CustomActivity activity, int keyCode, KeyEvent event) {

      // Each case returns true only when its hook reports it consumed the key; unconsumed keys and
      // all other key codes fall through to the default callback's result.
      switch (keyCode) {

        case KeyEvent.KEYCODE_CAMERA:
          if (dispatchKeyDownTakePhotoClick()) {
            return true;
          }
          break;
        case KeyEvent.KEYCODE_VOLUME_UP:
          if (dispatchKeyDownVolumeUpClick()) {
            return true;
          }
          break;
        case KeyEvent.KEYCODE_VOLUME_DOWN:
          if (dispatchKeyDownVolumeDownClick()) {
            return true;
          }
          break;

      }
      return super.onActivityKeyDown(activity, keyCode, event);
    }

    @Override
    public boolean onActivityKeyUp(CustomActivity activity, int keyCode, KeyEvent event) {

      switch (keyCode) {

        // The hook gets the first chance. If it declines and the flag is set, the activity is
        // finished, and the default callback's result is still returned after the break.
        case KeyEvent.KEYCODE_BACK:
          if (dispatchBackButtonClick()) {
            return true;
          }

          if (mFinishActivityWhenLeaving) {
            getContext().finish();
          }

          break;
        // Menu, volume and camera keys follow the same pattern: a hook that returns true consumes
        // the key-up, and otherwise the default handling applies.
        case KeyEvent.KEYCODE_MENU:
          if (dispatchMenuButtonClick()) {
            return true;
          }
          break;

        case KeyEvent.KEYCODE_VOLUME_UP:
          if (dispatchKeyUpVolumeUpClick()) {
            return true;

          }
          break;
        case KeyEvent.KEYCODE_VOLUME_DOWN:
          if (dispatchKeyUpVolumeDownClick()) {
            return true;
          }
          break;
        case KeyEvent.KEYCODE_CAMERA:
          if (dispatchKeyUpTakePhotoClick()) {
            return true;
          }
          break;
      }

      return super.onActivityKeyUp(activity, keyCode, event);
    }

    @Override
    public boolean onActivityCreateOptionsMenu(CustomActivity activity, Menu menu) {
      return dispatchCreateOptionsMenu(menu);
    }

    @Override
    public boolean onActivityOptionsItemSelected(CustomActivity activity, MenuItem item) {
      return dispatchOptionsItemSelected(item);
    }

    @Override
    public void onActivityPostCreate(CustomActivity activity, Bundle savedInstanceState) {
      dispatchActivityPostCreate(savedInstanceState);
    }
  }
}

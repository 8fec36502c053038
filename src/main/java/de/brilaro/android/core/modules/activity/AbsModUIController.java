/*
 * Base module for an activity that shows one UIController of type Controller. When the module
 * becomes ready, it builds the controller with createUIController, gives it a going-forward
 * callback that builds the first state through createFirstUIS, installs its content view (full
 * screen by default) and resumes it. mResumed records whether activityOnResume has been delivered,
 * so the first resume is not repeated and a pause clears it. Key, menu, post-create and crash
 * callbacks are passed to the controller first; they fall back to the AbsModule behaviour when
 * there is no controller or the controller does not consume the event. reset destroys the
 * controller and blanks the activity's view.
 */
package de.brilaro.android.core.modules.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import de.brilaro.android.core.app.ActivityModuleManager;
import de.brilaro.android.core.ui.lifecycle.AbsUserInterfaceState;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.android.core.ui.lifecycle.UIController;
import de.brilaro.core.app.ModuleDependency;
import de.brilaro.core.app.ModuleLifecycle;
import de.brilaro.core.log.Log;

public abstract class AbsModUIController<Controller extends UIController<?>> extends AbsModule implements IModUIController<Controller> {

    /**
     * This represents your first and currently only UIController
     */
    protected Controller mUIController;
    /**
     * Defines if the state of activityOnResume/activityOnPause has been already called on the UIController
     */
    protected boolean mResumed;

    /**
     * When true, a back key that the controller does not consume also finishes the activity.
     */
    protected boolean mFinishActivityWhenLeaving = true;

    public AbsModUIController(String moduleId, ModuleDependency... dependencys) {
        super(moduleId, dependencys);
    }

    @Override
    public ModuleLifecycle onModuleCreate(ActivityModuleManager activityModuleManager) {
        // Marks initialisation complete at once, so this module is reported as synchronous and
        // onModuleReady can follow without waiting.
        activityModuleManager.setInitComplete(this);
        return ModuleLifecycle.SYNCHRONOUS;
    }

    @Override
    public void reset(ActivityModuleManager manager) {
        // getModuleManager below throws if the activity has already been destroyed or the module
        // was never created.
        super.reset(manager);

        mResumed = false;
        if (mUIController != null) {
            mUIController.destroy();
        }
        mUIController = null;
        // An empty View replaces the old controller's content, so the destroyed controller's views
        // are no longer attached.
        getModuleManager().getContext().setContentView(new View(getModuleManager().getContext()));
    }

    /**
     * The UIController will be created and setContentView will be called from the controller content view
     */
    @Override
    public void onModuleReady(ActivityModuleManager manager) {
        Log.d(getClass(), "finishStartup");

        mUIController = createUIController();
        // The callback reads mUIController when it runs, not when it is created. A
        // SwitchingException from createFirstUIS leaves it wrapped in an unchecked
        // IllegalStateException.
        mUIController.setGoingForward(new AbsUserInterfaceState.OnSwitchState() {

            @Override
            public AbsUserInterfaceState switchState() throws SwitchingException {
                try {
                    return createFirstUIS(mUIController);
                } catch (SwitchingException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
        // Must run after mUIController is assigned, because finishStartup reads the controller's
        // content view.
        finishStartup();

        if (mUIController == null) {
            throw new IllegalStateException(
                    "UIController can't be null! Please check the method createUIController in your Activity!");
        }

        // Resume is delivered before the flag is set; onActivityResume then skips a second resume
        // until a pause clears the flag.
        mUIController.activityOnResume();
        mResumed = true;

    }

    /**
     * Sets the content view.
     */
    private void finishStartup() {
        getModuleManager().getContext().setContentView(mUIController.getContentView());
        if (shouldBeInFullScreen()) {

            // The fullscreen flag is set at once and set again 5000 ms later through the manager's
            // POST_SECURE post. requestLayout makes the content view lay out again for the changed
            // window.
            getModuleManager().getContext().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            mUIController.getContentView().requestLayout();
            getModuleManager().postDelayed(new Runnable() {
                @Override
                public void run() {
                    getModuleManager().getContext().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                            WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    mUIController.getContentView().requestLayout();
                }
            }, ActivityModuleManager.MessageOption.POST_SECURE, 5000);
        }
    }

    /**
     * Subclasses return false to keep the window flags unchanged.
     */
    protected boolean shouldBeInFullScreen() {
        return true;
    }

    /**
     * Will be called e.g. when returning from other activities, as those (small) activities are not creating a new one
     * with a new UIController, the onResume will be called without onCreate before. <br>
     * <b>Note:</b> Some devices/situations seem to miss a resume before, so there has been implemented a special
     * mechanism to prevent that.
     */
    @Override
    public void onActivityResume(ActivityModuleManager manager) {

        // the mUIController can be null while starting first activity. To avoid multiple notifying we're checking
        // the mResumed Flag. It has been checked als some devices might not call onResume before. So we're verifying
        // if onResume is already been called for the mUIController
        if (mUIController != null && !mResumed) {
            // Only onModuleReady sets mResumed to true. After a pause clears it, every resume that
            // reaches this point is forwarded to the controller.
            mUIController.activityOnResume();
        }
    }

    @Override
    public void onActivityPause(ActivityModuleManager manager) {
        if (mUIController != null) {
            mUIController.activityOnPause();
            // Cleared only when a controller exists, so a pause before onModuleReady leaves the
            // flag as it is.
            mResumed = false;
        }
    }

    @Override
    public void onCrash(ActivityModuleManager manager, Thread thread, Throwable ex) {
        // The AbsModule crash hook runs before the controller is told.
        super.onCrash(manager, thread, ex);
        if (mUIController != null) {
            mUIController.onCrash(thread, ex);
        }
    }

    @Override
    public Controller getUIController() {
        return mUIController;
    }

    @Override
    public boolean onActivityKeyDown(ActivityModuleManager manager, int keyCode, KeyEvent event) {
        // Only the camera and volume keys are offered to the controller. A true result from the
        // controller consumes the event; every other case falls through to AbsModule, which
        // returns false.
        if (mUIController != null) {
            if (keyCode == KeyEvent.KEYCODE_CAMERA) {
                if (mUIController.dispatchKeyDownTakePhotoClick()) {
                    return true;
                } else {
                    return super.onActivityKeyDown(manager, keyCode, event);
                }
            } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                if (mUIController.dispatchKeyDownVolumeUpClick()) {
                    return true;
                } else {
                    return super.onActivityKeyDown(manager, keyCode, event);
                }
            } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                if (mUIController.dispatchKeyDownVolumeDownClick()) {
                    return true;
                } else {
                    return super.onActivityKeyDown(manager, keyCode, event);
                }
            }
        }

        return super.onActivityKeyDown(manager, keyCode, event);
    }

    @Override
    public boolean onActivityKeyUp(ActivityModuleManager manager, int keyCode, KeyEvent event) {
        if (mUIController != null) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (mUIController.dispatchBackButtonClick()) {
                    return true;
                } else {
                    // The activity is finished before the event is passed on to the base handler,
                    // which still returns its own result.
                    if (mFinishActivityWhenLeaving) {
                        getContext().finish();
                    }
                    return super.onActivityKeyUp(manager, keyCode, event);
                }
            } else if (keyCode == KeyEvent.KEYCODE_MENU) {
                if (mUIController.dispatchMenuButtonClick()) {
                    return true;
                } else {
                    return super.onActivityKeyUp(manager, keyCode, event);
                }
            } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                if (mUIController.dispatchKeyUpVolumeUpClick()) {
                    return true;
                } else {
                    return super.onActivityKeyUp(manager, keyCode, event);
                }
            } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                if (mUIController.dispatchKeyUpVolumeDownClick()) {
                    return true;
                } else {
                    return super.onActivityKeyUp(manager, keyCode, event);
                }
            } else if (keyCode == KeyEvent.KEYCODE_CAMERA) {
                if (mUIController.dispatchKeyUpTakePhotoClick()) {
                    return true;
                } else {
                    return super.onActivityKeyUp(manager, keyCode, event);
                }
            }
        }

        return super.onActivityKeyUp(manager, keyCode, event);
    }

    @Override
    public boolean onActivityCreateOptionsMenu(ActivityModuleManager manager, Menu menu) {
        if (mUIController != null) {
            // When a controller exists, its result is returned directly and the base
            // implementation is not consulted.
            return mUIController.dispatchCreateOptionsMenu(menu);
        }

        return super.onActivityCreateOptionsMenu(manager, menu);
    }

    @Override
    public boolean onActivityOptionsItemSelected(ActivityModuleManager manager, MenuItem item) {
        if (mUIController != null) {
            return mUIController.dispatchOptionsItemSelected(item);
        }

        return super.onActivityOptionsItemSelected(manager, item);
    }

    @Override
    public void onActivityPostCreate(ActivityModuleManager manager, Bundle savedInstanceState) {
        if (mUIController != null) {
            // The controller sees post-create before the base hook runs.
            mUIController.dispatchActivityPostCreate(savedInstanceState);
        }
        super.onActivityPostCreate(manager, savedInstanceState);
    }

    /**
     * Creates the first UIS
     */
    protected abstract AbsUserInterfaceState createFirstUIS(Controller uiController) throws SwitchingException;

    /**
     * Will be called first, to create the viewController that controls the current view.
     */
    protected abstract Controller createUIController();
}

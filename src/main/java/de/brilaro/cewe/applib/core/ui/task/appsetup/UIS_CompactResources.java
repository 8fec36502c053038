/*
 * Setup screen that hides the action bar, shows a splash view with a compressing-data message and
 * runs resource compaction as a background task. Each progress value the task reports is pushed
 * into the splash view on the main thread, and release shows the action bar again.
 */
package de.brilaro.cewe.applib.core.ui.task.appsetup;

import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.modules.ResourcesWizCompacter;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.views.ViewSplashScreen;

import std.Result;
import std.concurrent.Exec;
import std.concurrent.TaskWithProgress;

public class UIS_CompactResources extends AbsUISAppSetup {
    private final ViewSplashScreen mSplashView;

    /**
     * The platform action bar is used when present, and the support action bar only when the
     * platform one is null; release makes the same choice when showing it.
     */
    public UIS_CompactResources(UIController controller) throws SwitchingException {
        super(controller);

        // hide action bar
        if (controller.getActivity().getActionBar() != null)
            controller.getActivity().getActionBar().hide();
        else
            controller.getActivity().getSupportActionBar().hide();

        // show splash view
        mSplashView = new ViewSplashScreen(controller);
        mSplashView.disableXmasTreeAnimation();
        mSplashView.setProgress(getRString(R.string.compressing_data), -1F);
        setContentView(mSplashView);

        // execute compaction of resources and show its progress
        performCompactingAsync();
    }

    @Override
    protected void release() {
        super.release();
        // show action bar
        if (mController.getActivity().getActionBar() != null)
            mController.getActivity().getActionBar().show();
        else
            mController.getActivity().getSupportActionBar().show();
    }

    private void performCompactingAsync() {
        // Compaction runs via Exec.inBackground and progress arrives via Exec.inMain, so
        // setProgress is only called on the main thread. The task returns Result.none because only
        // its progress is used.
        TaskWithProgress.create(Exec.inBackground(), Float.class, context -> {
            ResourcesWizCompacter.compactNow(getController(), context);
            return Result.none();
        }).withProgress(Exec.inMain(), (interruptible, progress) -> {
            mSplashView.setProgress(getRString(R.string.compressing_data), progress.floatValue());
        });
    }
}

package de.brilaro.cewe.applib.core.ui.task;

import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.modules.CEWEResourcesCleaner;
import de.brilaro.cewe.applib.core.modules.CWMResources;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.appsetup.AbsUISAppSetup;
import de.brilaro.cewe.applib.core.ui.views.ViewSplashScreen;
import de.brilaro.cewe.project.CWWorkspace;

import std.Result;
import std.concurrent.Exec;
import std.concurrent.TaskWithProgress;

/**
 * App setup step that cleans up the cewe resources in the background while the splash screen is shown.
 */
public class UIS_CleanupCeweResources extends AbsUISAppSetup
{

    /**
     * Static, so it survives this setup step and reports for the whole process. It is set only
     * after the cleaner returns without throwing.
     */
    private static boolean mHasAlreadyRunDuringAppStart;
    private final ViewSplashScreen mSplashView;
    private CWMResources mCWResources;
    private CWWorkspace mCwWorkspace;

    /**
     * Hides the action bar, shows the splash screen and starts the cleanup at once; release()
     * shows the bar again.
     */
    public UIS_CleanupCeweResources(UIController controller,
                                    CWWorkspace cwWorkspace,
                                    CWMResources cwResources)
            throws SwitchingException
    {
        // The action bar is hidden through whichever API the activity provides: the platform bar
        // if present, otherwise the support bar.
        super(controller, false, true);

        // first, hide the action bar
        if (controller.getActivity().getActionBar() != null)
        {
            controller.getActivity().getActionBar().hide();
        }
        else
        {
            controller.getActivity().getSupportActionBar().hide();
        }

        mCwWorkspace = cwWorkspace;
        mCWResources = cwResources;

        // show splash screen
        mSplashView = new ViewSplashScreen(controller);
        mSplashView.disableXmasTreeAnimation();
        // Starts with an empty text at full progress, so nothing looks like work until the delayed
        // progress text appears.
        mSplashView.setProgress("", 1f);
        setContentView(mSplashView);

        // Must run last: the background task uses the workspace, resources and splash view
        // assigned above.
        performCompactingAsync();
    }

    @Override
    protected void release()
    {
        // Uses the same platform-or-support choice as the constructor so the bar hidden there is
        // the one shown again.
        super.release();
        // restore action bar
        if (mController.getActivity().getActionBar() != null)
        {
            mController.getActivity().getActionBar().show();
        }
        else
        {
            mController.getActivity().getSupportActionBar().show();
        }
    }

    /**
     * Returns true, if this part of the app setup has already run during this process start.
     */
    public static boolean hasAlreadyRunDuringAppStart()
    {
        return mHasAlreadyRunDuringAppStart;
    }

    private void performCompactingAsync()
    {
        // Start time of the cleanup, used to hold back the progress text; e.g. a 2 s cleanup never
        // shows "compressing".
        final long tStart = System.currentTimeMillis();
        TaskWithProgress.create(Exec.inBackground(), Float.class, (p) ->
        {
            // clean up the resources
            new CEWEResourcesCleaner().cleanupCWResources(getController(), mCwWorkspace, mCWResources, p);
            mHasAlreadyRunDuringAppStart = true;

            return Result.none();
        }).withProgress(Exec.inMain(), (cancellable, progress) ->
        {
            // only show the progress text when the cleanup takes longer than 3 seconds
            if (System.currentTimeMillis() - tStart > 3000)
            {
                // Runs on the main thread through Exec.inMain(), so the splash view is updated
                // from the UI thread only.
                mSplashView.setProgress(getRString(R.string.compressing_data), progress.floatValue());
            }
        });
    }


}

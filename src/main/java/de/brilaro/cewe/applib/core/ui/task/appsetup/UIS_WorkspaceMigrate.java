/*
 * Runs the import of legacy workspaces on a background thread while a splash screen shows an
 * estimated progress and the remaining duration. The constructor installs the splash view, hides
 * the action bar and starts the work at once. performMigration imports each workspace into
 * mWorkspace, flushes its index and marks the migration complete in the setup configuration.
 * Progress values reach a ProgressEstimation on the main thread, and a one-second timer on the
 * splash view repaints from it until mDone is set. On success a WorkspaceMigrationDone is provided
 * to the controller's services; on failure an error dialog is shown instead.
 */
package de.brilaro.cewe.applib.core.ui.task.appsetup;

import android.os.Environment;

import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.android.sourcemanager.DefaultSourceNameProvider;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.modules.CWMSetup;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.dialog.CWInternetErrorCallback;
import de.brilaro.cewe.applib.core.ui.views.ViewSplashScreen;
import de.brilaro.cewe.project.CWWorkspace;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.LoggerFactory;

import std.Lang;
import std.None;
import std.Optional;
import std.Result;
import std.concurrent.AsyncErr;
import std.concurrent.Exec;
import std.concurrent.Progress;
import std.concurrent.ProgressEstimation;
import std.concurrent.TaskWithProgress;
import std.datasource.DSErr;
import std.datasource.DataSource;
import std.services.Services;

/**
 * Migrates a workspace in a asynchronous way and updates the progress.
 */
public class UIS_WorkspaceMigrate extends AbsUISAppSetup
{

    private static final boolean ACTIVATE_WORKSPACE_IMPORT = true;
    /**
     * Legacy workspaces are imported in list order; an empty list still flushes the index and
     * marks the migration complete.
     */
    private List<CWWorkspace.LegacyWorkspace> mWorkspacesToImport;
    private final ViewSplashScreen mSplashView;
    private final CWWorkspace mWorkspace;
    private final CWMSetup mSetup;
    /**
     * Set on the main thread once the task finishes; the repaint timer checks it to stop
     * rescheduling itself.
     */
    private boolean mDone;

    public UIS_WorkspaceMigrate(UIController controller, CWMSetup setup, CWWorkspace workspace,
                                List<CWWorkspace.LegacyWorkspace> workspaceToImport) throws SwitchingException
    {
        super(controller);
        mSplashView = new ViewSplashScreen(controller);
        mSplashView.disableXmasTreeAnimation();
        mSetup = setup;

        setContentView(mSplashView);

        mWorkspace = workspace;
        mWorkspacesToImport = workspaceToImport;

        // Hides the platform action bar when the activity has one, otherwise the support action
        // bar; release() shows the same bar again.
        if (controller.getActivity().getActionBar() != null)
        {
            controller.getActivity().getActionBar().hide();
        }
        else
        {
            controller.getActivity().getSupportActionBar().hide();
        }

        // Starts with -1 as progress until the first timer tick replaces it with the estimation's
        // value.
        mSplashView.setProgress(getRString(R.string.update_projects), -1);

        // Called last, after the view and all fields are in place, because the timer and the task
        // read them.
        performMigrationAsync();
    }

    /**
     * Runs on the background thread from performMigration, and only after all imports and the
     * index flush succeeded. A failing commit is only logged, so the migration still reports
     * success even though the flag may not be persisted.
     */
    private void migrationComplete()
    {
        mSetup.getConfiguration().setWorkspaceMigrateComplete(true);
        try
        {
            mSetup.commit();
        } catch (IOException e)
        {
            LoggerFactory.getLogger(getClass()).warn("failed to commit config: ", e);
        }

    }

    private void signalCompletion()
    {
        Services.provide(getController(), new WorkspaceMigrationDone()).start();
    }

    private void performMigrationAsync()
    {

        // Standalone estimator fed by the task's progress callbacks; the timer reads it for the
        // shown progress and duration text.
        final ProgressEstimation estimation = ProgressEstimation.createStandalone();

        mSplashView.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                if (mDone)
                {
                    return;
                }

                mSplashView.setProgress(getRString(R.string.update_projects)
                        + " (" + estimation.toStringDuration() + ")", estimation.getProgress());
                // Reschedules itself every second, so the label keeps refreshing until mDone turns
                // true.
                mSplashView.postDelayed(this, 1000);
            }
        }, 1000);

        // performMigration runs in the background, while progress and completion callbacks are
        // delivered on the main thread, so they may touch views and mDone.
        TaskWithProgress
                .create(Exec.inBackground(), Float.class, (p) -> performMigration(p))
                .withProgress(Exec.inMain(), (i, p) ->
                {
                    estimation.publishProgress(p.floatValue());
                })
                .whenDone(Exec.inMain(), (p) ->
                {
                    // Set before any error handling so the timer stops on both success and
                    // failure.
                    mDone = true;
                    if (!p.isOk())
                    {
                        // The unmatched branch prints the error and shows the generic error dialog
                        // with an internet-error callback; the branch for a DSErr of type
                        // NoSpaceLeft shows the storage dialog.
                        Lang.matchTrace(p.getErr(),
                                Lang.unmatched(
                                        l ->
                                        {
                                            p.getErr().print();

                                            Dlg.fixShowError(getActivity(), p.getErr(), Optional.some(new DefaultSourceNameProvider()), Optional.some(new CWInternetErrorCallback(getController())));
                                                return None.NIL;
                                            }
                                ),

                                Lang.is(DSErr.class, DSErr.DSErrType.NoSpaceLeft,
                                        l ->
                                        {
                                            /*Auszug aus dem Errorstring:
                                            *
                                            *Required: 123.45 MB, Free: 60.75 MB
                                            *                     ^         ^
                                             */
                                            String errString = p.getErr().getCauseErr().get().getDescription().get();

                                            // Takes the text from two characters after the first
                                            // colon up to the first comma as the required amount,
                                            // and from two characters after the last colon to the
                                            // end as the free amount.
                                            String requiredSpace = errString.substring(
                                                    errString.indexOf(":") + 2,
                                                    errString.indexOf(","));

                                            String freeSpace = errString.substring(
                                                    errString.lastIndexOf(":") + 2,
                                                    errString.length());

                                            // Shows free and required space, each formatted with
                                            // one decimal; the OK button finishes the activity and
                                            // kills the process, so the app does not continue past
                                            // this dialog.
                                            Dialog not_enough_memory = Dlg.buildMessage(getContext())
                                                    .setMessage(getRString(R.string.not_enough_memory_for_migration, String.format("%.1f", Float.valueOf(freeSpace)), String.format("%.1f", Float.valueOf(requiredSpace)))).addButtonOk(dialog ->
                                                    {
                                                        getActivity().finish();
                                                        android.os.Process.killProcess(android.os.Process.myPid());
                                                    })
                                                    .create();

                                            not_enough_memory.show();

                                            return None.NIL;
                                        }

                                )


                        );

                    }
                    else
                    {
                        signalCompletion();
                    }
                    return Result.none();
                });
    }

    /**
     * Returns the project names collected from every import, or the first import error unchanged.
     */
    private Result<List<String>, DSErr> performMigration(Progress<Float> p)
    {

        File externalStorage = Environment.getExternalStorageDirectory();


        if (externalStorage!=null)
        {

            List<String> workspaceProjects = new ArrayList<>();
            for (CWWorkspace.LegacyWorkspace toImport : mWorkspacesToImport)
            {
                // A failed import returns at once, so later workspaces are not attempted and the
                // index is not flushed.
                Result<List<String>, DSErr> res = mWorkspace.importWorkspace(p, toImport,externalStorage).logErr();
                if (res.hasErr())
                {
                    return res;
                }

                workspaceProjects.addAll(res.get());
            }

            // and flush the index
            Result<DataSource, AsyncErr> flush = mWorkspace.getIndexAsync().await();
            // Awaiting blocks this background thread until the index is available; a failure is
            // wrapped as ServiceUnavailable with the async error as its cause.
            if (flush.hasErr())
            {
                return Result.err(new DSErr(DSErr.DSErrType.ServiceUnavailable, flush.getErr()));
            }

            // Reached only when every import and the flush succeeded.
            migrationComplete();

            return Result.ok(workspaceProjects);
        }

        // Without an external storage directory the result is a NoSpaceLeft error.
        return Result.err(new DSErr(DSErr.DSErrType.NoSpaceLeft));
    }

    @Override
    protected void release()
    {
        super.release();

        // Mirrors the constructor's choice of action bar, so the bar hidden there is shown again.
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
     * Gets produced if the migration of legacy workspaces has been finished.
     */
    public static final class WorkspaceMigrationDone
    {

    }
}

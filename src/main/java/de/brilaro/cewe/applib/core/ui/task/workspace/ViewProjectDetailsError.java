/*
 * Shows the detail panel for a project whose last operation failed, with three actions: retry,
 * send a report, and unlock. createOptions supplies ErrorOptions, which builds the option views.
 * setProject then derives the local and remote ids, fetches the last failure for the primary id
 * and posts a UI update that shows the options, so the views must exist first. Retry hands the
 * stored failure to ViewProject.onRetry, and unlock calls forceLock and then cancel for the
 * primary id. Send report asks for confirmation, submits a silent crash report in the background
 * and shows the tracking numbers it returns.
 */
package de.brilaro.cewe.applib.core.ui.task.workspace;

import android.view.View;

import de.brilaro.android.core.app2.service.ServiceAndroidCrashUI;
import de.brilaro.android.core.ui.dialogs.DialogBuilderMessage;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.dialogs.androidstandard.progress.ViewProgressTaskList;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.analytics.AbsAnalyticsCewe;
import de.brilaro.cewe.applib.core.service.projects.ServiceProjects;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.core.concurrent.SettableFuture;

import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.annotation.Nullable;

import std.Optional;
import std.Result;
import std.concurrent.Exec;
import std.concurrent.Task;
import std.concurrent.TaskWithProgress;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.Id;
import std.services.Services;

public class ViewProjectDetailsError extends ViewProjectDetails {
    public ViewProjectDetailsError(UIController controller, ServiceProjects projects, AbsAnalyticsCewe engine, AdapterPageWorkspace.MobileWarningInfoProvider warningInfoProvider) {
        super(controller, projects, engine, warningInfoProvider);
    }

    @Override
    protected IOptions createOptions() {
        return new ErrorOptions();
    }

    /**
     * Per-project state: the option views, the ids split from the project id, and the failure
     * captured when the project is set.
     */
    protected class ErrorOptions extends OptionsBase {
        private View mOptionRetry;
        private View mOptionUnlock;
        private View mOptionSendReport;

        @Nullable
        private String mRemoteProjectId;
        @Nullable
        private String mLocalProjectId;
        @Nullable
        private Throwable mFailReason;

        protected ErrorOptions() {
            super();

        }

        @Override
        public void setProject(DTO project) throws InterruptedException {
            // As in the damaged view, the last id segment is local, and with two or more segments
            // the first segment is remote.
            Id id = project.get(DTId.class).assertOk().get();
            mLocalProjectId = id.getLastSegment();
            if (id.getSegmentCount() > 1) {
                mRemoteProjectId = id.getSegment(0);
            } else {
                mRemoteProjectId = null;
            }
            // The failure is captured once here and passed to retry later. It is null when the
            // service reports none.
            mFailReason = mServiceProjects.getLastFailure(getPrimaryProjectId()).asNullable();

            isLoaded();

            ViewProjectDetailsError.this.post(() -> {

                mOptionRetry.setVisibility(VISIBLE);
                mOptionSendReport.setVisibility(VISIBLE);
                mOptionUnlock.setVisibility(VISIBLE);

                setTextLine1(ViewProjectDetailsError.this.getContext().getString(R.string.editor_contextmenu_error));
                setTextLine2(null);
            });
        }


        @Override
        protected void createOptions() {
            mOptionRetry = super.option(R.string.editor_contextmenu_error_retry, this::onClickRetry, null);
            mOptionSendReport = super.option(R.string.editor_contextmenu_error_send, this::onClickSendReport, null);
            mOptionUnlock = super.option(R.string.editor_contextmenu_error_unlock, this::onClickUnlock, null);
        }

        /**
         * The remote id wins over the local one, and retry, unlock and the failure lookup all use
         * this value.
         */
        @Nullable
        private String getPrimaryProjectId() {
            if(mRemoteProjectId == null) {
                return mLocalProjectId;
            } else {
                return mRemoteProjectId;
            }
        }

        private void onClickRetry(View v) {
            // Debounced by 500 ms, and the panel closes as soon as retry has been requested.
            mDebounceLock.tryDebounced(500, () -> {
                ViewProject.onRetry(getContext(), mServiceProjects, getPrimaryProjectId(), mFailReason);
                parentCloseView();
            });
        }

        private void onClickSendReport(View v) {
            mDebounceLock.tryDebounced(500, () -> {

                DialogBuilderMessage cfg = Dlg.buildMessage(ViewProjectDetailsError.this.getContext());
                cfg.setMessage(ViewProjectDetailsError.this.getContext().getResources().getString(R.string.online_projects_error_report_dialog_msg));

                // The send button dismisses the confirmation first, then starts the background
                // submission.
                cfg.addButton(ViewProjectDetailsError.this.getContext().getString(R.string.libwdy1_CrashHandler_send_now), (dialog) -> {
                    dialog.dismiss();
                    Task<List<ServiceAndroidCrashUI.Submission>> progressTask = submitSilently();

                    progressTask.whenDone(Exec.inMain(), result -> {
                        // A null list also counts as failure, because submitSilently stores null
                        // when the submission failed.
                        if (result.isOk() && result.get() != null) {
                            List<ServiceAndroidCrashUI.Submission> submissions = result.get();
                            StringBuilder trackingNumbers = new StringBuilder();
                            // Joins the submission ids with commas for the success message. For
                            // example, ids A and B give "A, B".
                            for (int i = 0; i < submissions.size(); i++) {
                                if (i > 0) {
                                    trackingNumbers.append(", ");
                                }
                                trackingNumbers.append(submissions.get(i).getId());
                            }
                            DialogBuilderMessage cfg2 = Dlg.buildMessage(ViewProjectDetailsError.this.getContext());
                            cfg2.setMessage(ViewProjectDetailsError.this.getContext().getResources().getString(R.string.libwdy1_CrashHandler_sendSuccesful_trackingNumber, trackingNumbers.toString()));
                            cfg2.addButtonClose(dialog1 -> dialog1.dismiss()).create().show();
                        } else {
                            DialogBuilderMessage cfgE = Dlg.buildMessage(ViewProjectDetailsError.this.getContext());
                            cfgE.setMessage(ViewProjectDetailsError.this.getContext().getString(de.brilaro.android.core.R.string.libwdy1_CrashHandler_sendUnsuccesful));
                            cfgE.addButtonClose(dialog12 -> dialog12.dismiss()).create().show();
                        }

                        // Returns an empty result, since the outcome is reported only through the
                        // dialogs.
                        return Result.none();
                    });

                    // The progress dialog and the completion callback both watch the same task.
                    Dlg.showTask(ViewProjectDetailsError.this.getContext(), Optional.none(), ViewProgressTaskList.TaskType.NOT_CANCELABLE, progressTask);

                }).create().show();
            });
        }

        private void onClickUnlock(View v) {
            // Guarded by tryLocked instead of the 500 ms debounce the other actions use.
            mDebounceLock.tryLocked(() -> {
                mServiceProjects.forceLock(getPrimaryProjectId());
                mServiceProjects.cancel(getPrimaryProjectId());
                parentCloseView();
            });
        }

        /**
         * Turns the callback-based crash submission into a task. The background thread waits on a
         * SettableFuture, which the submission's completion sets to the submission list, or to
         * null on error. The caller therefore gets Ok(null) for a failed submission, and an error
         * only if the wait is interrupted or fails.
         */
        private Task<List<ServiceAndroidCrashUI.Submission>> submitSilently() {
            return TaskWithProgress.create(Exec.inBackground(), () -> {
                // blocks this background task until the crash report submission has finished
                SettableFuture<List<ServiceAndroidCrashUI.Submission>> future = SettableFuture.create();
                Services.runOnce(ViewProjectDetailsError.this.mController, ServiceAndroidCrashUI.class, ui ->
                        ui.submitSilently(Thread.currentThread(), new RuntimeException("Crashed to submit information on locked project")).whenDone(Exec.inBackground(), result -> {
                    if (result.isOk()) {
                        future.set(result.get());
                    } else {
                        future.set(null);
                    }

                    return result;
                }));

                try {
                    return Result.ok(future.get());
                } catch (InterruptedException | ExecutionException e ){
                    return Result.err(DSErr.auto(e));
                }
            });
        }
    }
}

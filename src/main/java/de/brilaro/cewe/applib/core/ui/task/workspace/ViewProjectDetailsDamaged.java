/*
 * Shows the detail panel for a project whose data is damaged, with three actions: upload
 * diagnostic data, rebuild the project, or delete it. createOptions supplies ErrorOptions, which
 * builds the option views and later receives the project through setProject. setProject must run
 * after the views exist, because the UI update it posts makes them visible. The ids, the project
 * DTO and the option views are fields of the inner class, and every click handler reads them.
 * Repair writes a new project revision in a background task, then reloads that revision from the
 * workspace index to judge whether the rebuild left it healthy.
 */
package de.brilaro.cewe.applib.core.ui.task.workspace;

import android.view.View;

import com.brilaro.wiz.Repair;

import de.brilaro.android.core.app2.service.ServiceAndroidCrashUI;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.dialogs.androidstandard.progress.ViewProgressTaskList;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.analytics.AbsAnalyticsCewe;
import de.brilaro.cewe.applib.core.service.projects.ServiceProjects;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.developercfg.ManagementTools;
import de.brilaro.projectmanager.meta.DTProjectHealthStatus;

import io.Files;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import javax.annotation.Nullable;

import org.slf4j.LoggerFactory;

import std.Optional;
import std.Result;
import std.concurrent.AsyncErr;
import std.concurrent.Exec;
import std.concurrent.Task;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTLocalFile;
import std.datasource.abstractions.dao.Id;
import std.services.Services;

public class ViewProjectDetailsDamaged extends ViewProjectDetails{
    public ViewProjectDetailsDamaged(UIController controller, ServiceProjects projects, AbsAnalyticsCewe engine, AdapterPageWorkspace.MobileWarningInfoProvider warningInfoProvider) {
        super(controller, projects, engine, warningInfoProvider);
        // Damaged projects show an error icon instead of a missing preview image.
        mPreview.setImageMissingResource(R.drawable.ic_error_outline_black_48dp);
    }

    @Override
    protected IOptions createOptions() {
        return new ErrorOptions();
    }

    /**
     * Holds the state of one displayed project: its ids, its DTO and the three option views made
     * by createOptions.
     */
    protected class ErrorOptions extends OptionsBase {


        @Nullable
        private String mRemoteProjectId;
        @Nullable
        private String mLocalProjectId;
        private View mOptionRepairProject;
        private View mOptionSendReport;

        private View mOptionDelete;

        /**
         * Kept for the click handlers: repair reads the local working copy from it, and logDetails
         * logs its location.
         */
        private DTO mDTO;

        protected ErrorOptions() {
            super();

        }

        @Override
        public void setProject(DTO project) throws InterruptedException {
            mDTO = project;
            // The id's last segment is the local project id, and with two or more segments the
            // first one names the remote project. For example, segments [r1, l7] give remote r1
            // and local l7, while a single segment [l7] gives local l7 and no remote id.
            Id id = project.get(DTId.class).assertOk().get();
            mLocalProjectId = id.getLastSegment();
            if (id.getSegmentCount() > 1) {
                mRemoteProjectId = id.getSegment(0);
            } else {
                mRemoteProjectId = null;
            }

            isLoaded();

            // Visibility and text changes go through post, so they run on the view's UI thread.
            ViewProjectDetailsDamaged.this.post(() -> {

                mOptionSendReport.setVisibility(VISIBLE);
                mOptionRepairProject.setVisibility(VISIBLE);
                mOptionDelete.setVisibility(VISIBLE);

                setTextLine1(ViewProjectDetailsDamaged.this.getContext().getString(R.string.pm_damaged_msg));
                setTextLine2(null);
            });
        }


        @Override
        protected void createOptions() {
            mOptionSendReport = super.option(R.string.pm_damaged_upload, this::onClickSendProject, null);
            mOptionRepairProject = super.option(R.string.pm_damaged_repair, this::onClickRepair, null);
            mOptionDelete = super.option(R.string.editor_contextmenu_delete, this::onClickDelete, null);
        }

        /**
         * Prefers the remote id when there is one and otherwise falls back to the local id. It is
         * the key for looking up the last failure.
         */
        @Nullable
        private String getPrimaryProjectId() {
            if(mRemoteProjectId == null) {
                return mLocalProjectId;
            } else {
                return mRemoteProjectId;
            }
        }

        private void onClickSendProject(View v) {
            // Clicks within 500 ms are debounced, so a double tap does not start two uploads.
            mDebounceLock.tryDebounced(500, () -> {
                LoggerFactory.getLogger(ViewProjectDetailsDamaged.class).warn("customer has a broken project and wants to submit it to the service:");
                logDetails();

                try {
                    // Zips the local project folders for a crash report. Only if this throws is a
                    // generic report sent silently through the crash UI service instead.
                    new ManagementTools(getController()).prepareProjectDirsZipForCrashReport(mLocalProjectId);
                } catch (Exception e) {
                    LoggerFactory.getLogger(ViewProjectDetailsDamaged.class).info("Caught an exception in ManaagementToolsFunction");

                    // runOnce obtains the crash UI service and submits a synthetic exception. The
                    // completion callback only logs and passes the error on.
                    Services.runOnce(mController, ServiceAndroidCrashUI.class, ui -> ui.submitSilently(Thread.currentThread(), (Throwable) new RuntimeException("Crashed to submit information on locked project")).whenDone(Exec.inBackground(), err -> {
                        LoggerFactory.getLogger(ViewProjectDetailsDamaged.class).info("This is within exception.when()");

                        return err;
                    }));


                }
            });
        }

        private void onClickRepair(View v) {
            mDebounceLock.tryDebounced(500, () -> {
                LoggerFactory.getLogger(ViewProjectDetailsDamaged.class).warn("customer has a broken project and wants to repair it:");
                logDetails();
                // Without a local working copy there is nothing to rebuild from, so the click does
                // nothing beyond logging.
                File workingCopy = mDTO.get(DTLocalFile.class, null);
                // A fresh random id names the new revision, and it is later used to find the
                // repaired project in the workspace index.
                String newRevisionId = UUID.randomUUID().toString();
                if(workingCopy != null) {
                    Task<Boolean> task = Task.create(Exec.inBackground(), () -> {
                        File customProjectFolder = null;
                        try {
                            // Starting the custom project gives a target folder. Repair fills it
                            // in full-history-rebuild mode with default V1 options, and then the
                            // project is stopped. On an IOException any created folder is deleted
                            // and the task fails with a Failed AsyncErr.
                            customProjectFolder = mServiceProjects.getWorkspace().startCustomProject(newRevisionId, true);
                            LoggerFactory.getLogger(getClass()).warn("restoring project into: {}", newRevisionId);
                            new Repair(workingCopy, customProjectFolder).repair(com.brilaro.wiz.Options.OptionsBuilder.createDefaultV1().create(), Repair.RepairMode.FULL_HISTORY_REBUILD);
                            mServiceProjects.getWorkspace().stopCustomProject(newRevisionId);
                            return Result.ok(true);
                        } catch (IOException e) {
                            e.printStackTrace();
                            if (customProjectFolder != null) {
                                try {
                                    Files.delete(customProjectFolder);
                                } catch (IOException e1) {
                                    e1.printStackTrace();
                                }
                            }
                            return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Failed, e));
                        }
                    });

                    // A non-cancelable progress dialog tracks the task while it runs.
                    Dlg.showTask(getContext(), Optional.none(), ViewProgressTaskList.TaskType.NOT_CANCELABLE, task);

                    // Runs on the main thread so dialogs can be shown. Success needs three things:
                    // the task finished without error, the new revision is found in the workspace
                    // index, and its health status is OK. Any other outcome shows the not-repaired
                    // message.
                    task.whenDone(Exec.inMain(), result -> {
                        if (result.hasErr()) {
                            Dlg.showMessage(getContext(), R.string.editor_msg_project_not_repaired);
                        } else {
                            Result<DataSource, DSErr> myWs = mServiceProjects.getWorkspace().getIndex();
                            // myPh is null when the index lookup failed, but the && below checks
                            // myWs first and never reads it in that case.
                            Result<DTO, DSErr> myPh = myWs.isOk() ? DS.get(myWs.get(), Id.create(myWs.get().getId(), newRevisionId)) : null;
                            if(myWs.isOk() && myPh.isOk()){
                                DTO repairedNewProject = myPh.get();
                                if(repairedNewProject.getAbstraction(DTProjectHealthStatus.class).isOk() &&
                                        repairedNewProject.getAbstraction(DTProjectHealthStatus.class).get().getValue() == DTProjectHealthStatus.ProjectHealthStatus.OK){
                                    Dlg.showMessage(getContext(), R.string.editor_msg_project_repaired);

                                } else {
                                    Dlg.showMessage(getContext(), R.string.editor_msg_project_not_repaired);
                                }
                            }  else{
                                Dlg.showMessage(getContext(), R.string.editor_msg_project_not_repaired);
                            }

                        }
                        // The panel closes whatever the outcome, and the result is passed on
                        // unchanged.
                        parentCloseView();
                        return result;
                    });
                }
            });
        }

        /**
         * Logs both ids, the last recorded failure for the primary id and the working-copy
         * location, so that upload and repair requests have context in the logs.
         */
        private void logDetails(){
            LoggerFactory.getLogger(ViewProjectDetailsDamaged.class).warn("local project id: {}", mLocalProjectId);
            LoggerFactory.getLogger(ViewProjectDetailsDamaged.class).warn("remote project id: {}", mRemoteProjectId);
            LoggerFactory.getLogger(ViewProjectDetailsDamaged.class).warn("last failure: {}", mServiceProjects.getLastFailure(getPrimaryProjectId()));
            LoggerFactory.getLogger(ViewProjectDetailsDamaged.class).warn("location: {}", mDTO.get(DTLocalFile.class, null));

        }
    }
}

/*
 * Runs project operations such as push, pull, rename, restore, delete, clone, export and import
 * one at a time on a single worker thread, and saves each queued job as JSON so queued work can be
 * restored after a restart. A new job is marked waiting and placed on a wait queue. A second
 * single-thread loop calls notifyWait on it and moves it to the processing queue. The worker takes
 * it, publishes progress 0 and 1 around process(), and deletes the saved file on success. Failed
 * jobs are kept in a list that retry, cancel, forceLock and the status queries read. destroy sets
 * a shutdown flag and enqueues a terminate job to wake the worker.
 */
package de.brilaro.cewe.applib.core.service.projects;

import android.content.Context;

import com.brilaro.wiz.connector.datasource.WIZDataSource;
import com.brilaro.wiz.exception.LockException;
import com.brilaro.wiz.exception.PullException;
import com.brilaro.wiz.remote.RemoteStatus;

import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.dialogs.WaitingDialog;
import de.brilaro.android.core.ui.dialogs.androidstandard.progress.ViewProgressTaskList;
import de.brilaro.android.sourcemanager.ISourceManager;
import de.brilaro.android.sourcemanager.SM;
import de.brilaro.cewe.applib.core.analytics.AbsAnalyticsCewe;
import de.brilaro.cewe.applib.core.sources.Common;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.cmp2.account.session.CMPSession;
import de.brilaro.cewe.cmp2.compat.ISession;
import de.brilaro.cewe.cmp2.projects.CMPNewProject;
import de.brilaro.cewe.cmp2.projects.CMPProject;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.cewe.project.DTRemoteProjectId;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.resources.CWResourcesFactory;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.core.json.JSONException;
import de.brilaro.core.json.JSONObject;
import de.brilaro.core.mbus.MessageBusFactory;
import de.brilaro.ds.cmp.DataSourceCeweMyPhotos;
import de.brilaro.shoppingcart.Cart;
import de.brilaro.wiz.CMPRemotePackRepository;

import io.Files;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.annotation.Nullable;

import org.slf4j.LoggerFactory;

import std.Destroyable;
import std.Err;
import std.Function;
import std.None;
import std.Optional;
import std.Panic;
import std.Result;
import std.annotations.InMain;
import std.concurrent.AsyncErr;
import std.concurrent.Exec;
import std.concurrent.Executor;
import std.concurrent.Task;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.DataSourcePool;
import std.datasource.VFS;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTPath;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.dao.Snapshot;

@SuppressWarnings({"WeakerAccess", "UnusedReturnValue"})
public class ServiceProjects implements Destroyable {

    // Subdirectory of mQueueStorage that holds one UTF-8 JSON file per job, named by its job id;
    // the file is removed on success or cancel.
    private final static String DIR_JOBS = "jobs";

    private final CWWorkspace mWorkspace;

    // Jobs ready for the worker, filled by the wait loop and by destroy; getProjectJob,
    // isSafeToModify and cancel iterate it from other threads while the worker takes from it.
    private final BlockingQueue<ProjectJob> mProjectJobs;

    // Newly added jobs that the wait loop has not yet notified and handed on to mProjectJobs.
    private final BlockingQueue<ProjectJob> mProjectJobsToWait;

    // Single worker thread; restoreQueueAsync submits its task here before the constructor submits
    // the worker loop.
    private final Executor mExecutor;

    private final Executor mWaitExecutor;
    private final Cart mCart;
    // Job being processed, or null between jobs; other threads copy it to a local before testing
    // it because the worker may clear it at any time.
    private ProjectJob mCurrentJob;

    // Guarded by synchronizing on the list itself; notifyFail keeps at most one entry per project
    // id.
    private final List<FailedJob> mFailedJobs;
    private       XTCIService     mXtciService;

    private Context        mContext;
    private final DataSource mQueueStorage;
    // Volatile so both executor loops see the flag set by destroy, a terminate job or an
    // interruption.
    private volatile boolean mShutdown;

    public ServiceProjects(CWWorkspace workspace, Cart cart, File workspaceFolder, @Nullable XTCIService xtciService, Context context) {
        // Job files live under the "unix" folder of the workspace folder.
        final File storageRoot = new File(workspaceFolder, "unix");
        mWorkspace = workspace;
        mCart = cart;
        mProjectJobs = new LinkedBlockingQueue<>();
        mProjectJobsToWait = new LinkedBlockingQueue<>();
        mExecutor = Exec.newFixedThreadPool(1, "central project queue", 1);
        mWaitExecutor = Exec.newFixedThreadPool(1, "notify wait executor", 1);
        mFailedJobs = new ArrayList<>();
        mXtciService = xtciService;
        mContext = context;

        try {
            // Without this directory the queue cannot be saved, so access denial is fatal.
            Files.mkdirs(storageRoot);
        } catch (Files.AccessDeniedException e) {
            throw new Panic(e);
        }
        mQueueStorage = VFS.subDataSource("ServiceProjects.QueueStorage", storageRoot).get();
        // Restored jobs re-enter through addJob with persist false, because their files already
        // exist.
        restoreQueueAsync();
        // Wait loop: for each new job it calls notifyWait, pauses 10 ms, then offers the job to
        // the worker queue; interruption sets mShutdown so the loop ends.
        Task.create(mWaitExecutor, () -> {
            while (!mShutdown){
                try {
                    ProjectJob job = mProjectJobsToWait.take();
                    job.notifyWait();
                    Thread.sleep(10);
                    mProjectJobs.offer(job);
                } catch (InterruptedException e) {
                    mShutdown = true;
                    LoggerFactory.getLogger(getClass()).warn(
                            "notify wait failed: ", e);
                }
            }

            return Result.none();
        }).logErr();
        // start working
        Task.create(mExecutor, () -> {
            try {
                while (!mShutdown) {
                    try {
                        ProjectJob job = mProjectJobs.take();
                        mCurrentJob = job;
                        try {
                            // The terminate job sets the flag, and continue goes back to the loop
                            // test, so the loop exits without calling process; the finally block
                            // still clears mCurrentJob.
                            if (mCurrentJob.getKind() == QueueJobKind.TERMINATE) {
                                mShutdown = true;
                                continue;
                            }

                            job.notifyProcessing();
                            job.getProgressContext().publishProgress(0f);
                            job.process();
                            job.getProgressContext().publishProgress(1f);
                            job.notifySuccess();
                            // The saved file is deleted only after success, so a job whose
                            // process() has not finished at a restart is restored and run again.
                            Task.create(Exec.inMainBackground(), () -> {
                                return DS.delete(mQueueStorage, Path.create(DIR_JOBS, job.getJobId())).logErr();
                            });
                        } catch (InterruptProcessingException ex) {
                            mShutdown = true;
                        } catch (Throwable e) {
                            // canceled jobs may fail, but this is not an error
                            if (job.isCanceled()){
                                LoggerFactory.getLogger(getClass()).warn(
                                        "job has been cancelled: ", e);
                                job.notifyCancel();
                                job.notifySuccess();
                            } else {
                                LoggerFactory.getLogger(getClass()).warn(
                                        "job has failed: ", e);
                                // The saved file is kept, so a failed job is also restored on the
                                // next start.
                                notifyFail(job, e);
                            }
                        } finally {
                            mCurrentJob = null;
                        }
                    } catch (InterruptedException e) {
                        mShutdown = true;
                    }
                }
            } finally {
                LoggerFactory.getLogger(getClass()).info("shutdown projects queue");
            }
            return Result.none();
        }).logErr();
    }

    Context  getContext() {
        return mContext;
    }

    // Drops any earlier failure for the same project id before recording the new one, with a JSON
    // snapshot that replay and cancel rebuild the job from. For example, two failed pushes for
    // project "p1" leave only the second. The loop iterates over a copy so removal does not
    // disturb it.
    private void notifyFail(ProjectJob job, Throwable e) {
        synchronized (mFailedJobs){
            for (FailedJob knownJob : new ArrayList<>(mFailedJobs)){
                if (knownJob.getLocalOrRemoteId().equals(job.getProjectId())){
                    mFailedJobs.remove(knownJob);
                }
            }
            mFailedJobs.add(new FailedJob(e, job.getProjectId(), job.getJobId(), job.toJson()));
        }
        job.notifyFail( e);
    }

    // Reads every file under the jobs directory and re-adds each parsed job. A file that cannot be
    // read, is not valid JSON, or that ProjectJob.parse does not accept is deleted, so it is not
    // retried on every start.
    private void restoreQueueAsync() {
        Task.create(mExecutor, () -> {
            Result<List<DTO>, DSErr> allJobs = DS.list(mQueueStorage, Path.create(DIR_JOBS)).logErr();
            if (allJobs.isOk()) {
                LoggerFactory.getLogger(getClass()).info("restoring {} jobs", allJobs.get().size());

                for (DTO dto : allJobs.get()) {
                    // Assumes each listed entry carries its path; assertOk fails otherwise.
                    final Path absPath = dto.get(DTPath.class).assertOk().get();
                    Result<String, DSErr> jsonJobResult = DS.readUTF8(mQueueStorage, absPath).logErr();
                    if (jsonJobResult.isOk()) {
                        try {
                            JSONObject jsonJob = new JSONObject(jsonJobResult.get());
                            Optional<? extends ProjectJob> job = ProjectJob.parse(this, jsonJob);

                            if (job.isPresent()) {
                                LoggerFactory.getLogger(getClass()).info("restored {}", jsonJob);
                                addJob(job.get(), false);
                            } else {
                                LoggerFactory.getLogger(getClass()).warn("cannot restore job", absPath);
                                DS.delete(mQueueStorage, absPath).logErr();
                            }
                        } catch (JSONException e) {
                            LoggerFactory.getLogger(getClass()).warn(
                                    "failed to read json restore-job-config", e);
                            DS.delete(mQueueStorage, absPath).logErr();
                        }
                    } else {
                        DS.delete(mQueueStorage, absPath).logErr();
                    }
                }
            }
            return Result.none();
        }).logErr();
    }

    // A missing article provider is treated as fatal rather than returned as an error.
    int getKeyaccount() {
        try {
            return getCwResources().getArticleProvider().getKeyaccount();
        } catch (EntityNotFoundException e) {
            throw new Panic(e);
        }
    }

    CWResources getCwResources() {
        return getWorkspace().getCWResources();
    }

    ServiceProjectProgress getBroadcastBus(String projectId){
        // Publishes a ServiceProjectProgress on the standard broadcasting bus under this project's
        // channel id.
        return MessageBusFactory.getStandardBroadcastingBus().publish(getBroadcastingId(projectId), ServiceProjectProgress.class);
    }


    Cart getCart() {
        return mCart;
    }

    public CWWorkspace getWorkspace() {
        return mWorkspace;
    }

    public String getBroadcastingId(String projectId) {
        // Example: project "abc" gives the channel "srp/abc".
        return "srp/" + projectId;
    }

    public void push(String projectId, Context ctx, AbsAnalyticsCewe absAnalyticsCewe, CWResourcesFactory cwResourcesFactory, File orderDir,
                     boolean orderNow, CMPNewProject.OpsOrderData opsData, @Nullable
                             CMPSession currentCMPSession, Collection<String> onlineSources) {

        // notifyWait is called here before queuing and again inside addJob.
        final ProjectJobPush projectJob = new ProjectJobPush(this, projectId, absAnalyticsCewe, cwResourcesFactory, orderDir, orderNow, opsData, currentCMPSession, onlineSources);

        projectJob.notifyWait();
        addJob(projectJob);
    }

    public void pull(String projectId, AbsAnalyticsCewe absAnalyticsCewe) {
        addJob(new ProjectJobPull(this, projectId, absAnalyticsCewe));
    }

    public void rename(String oldId, String newId) {
        addJob(new ProjectJobRename(this, oldId, newId));
    }

    public void restore(String projectId, Snapshot snap) {
        addJob(new ProjectJobRestore(this, projectId, snap));
    }

    public void delete(String projectId, boolean purge) {
        addJob(new ProjectJobDelete(this, projectId, purge));
    }

    public void clone(String projectId, Optional<String> transientNewId) {
        addJob(new ProjectJobClone(this, projectId, transientNewId));
    }

    public void export(String projectId, File dstZipFile, boolean orderMode) {
        addJob(new ProjectJobExport(this, projectId, dstZipFile, orderMode));
    }

    public void importAll() {
        addJob(new ProjectJobImportAll(this));
    }

    // A missing CMP session is turned into a ServiceUnavailable error instead of an exception.
    public Result<CMPProject, DSErr> getRemoteProject(String remotePackId) {
        try {
            return getCMP().getProject(remotePackId);
        } catch (ProcessingException e) {
            return Result.err(new DSErr(DSErr.DSErrType.ServiceUnavailable, "myphotos is not configured"));
        }
    }

    // Jobs from the public operations are always saved so they survive a restart.
    private void addJob(ProjectJob projectJob) {
        addJob(projectJob, true);
    }


    // Marks the job waiting and hands it to the wait loop. When persist is set, the job's JSON is
    // written in the background to jobs/<jobId>. A job whose toJson returns null is not saved and
    // so is not restored.
    private void addJob(ProjectJob projectJob, boolean persist) {
        projectJob.notifyWait();
        mProjectJobsToWait.offer(projectJob);

        if (persist) {
            Task.create(Exec.inMainBackground(), () -> {
                final JSONObject jsonConfig = projectJob.toJson();
                if (jsonConfig != null) {
                    DS.writeUTF8(mQueueStorage, Path.create(DIR_JOBS, projectJob.getJobId()), jsonConfig.toString()).logErr();
                    LoggerFactory.getLogger(getClass()).info("saved {}", jsonConfig);
                }
                return Result.none();
            });
        }
    }


    /**
     * Returns the job for the given id, which may be the job id or the local or remote referred id
     */
    public Optional<ProjectJob> getProjectJob(String localOrRemoteOrJobId) {
        // Searches the processing queue first, then the current job; jobs still in the wait queue
        // or in the failed list are not found here.
        for (ProjectJob job : mProjectJobs) {
            if (applies(job, localOrRemoteOrJobId)) {
                return Optional.some(job);
            }
        }

        final ProjectJob tmp = mCurrentJob;
        if (tmp != null && applies(tmp, localOrRemoteOrJobId)) {
            return Optional.some(tmp);
        }

        return Optional.none();
    }

    public Task<List<CMPProject>> listRemoteProjects() {
        // Both a missing session and an error result become a Failed AsyncErr; logErr attaches
        // error logging before the task is returned.
        final Task<List<CMPProject>> task = Task.create(Exec.inLowPriority(), () -> {
            final Result<List<CMPProject>, DSErr> result;
            try {
                result = getCMP().getProjects();
            } catch (ProcessingException e) {
                return Result.err(new AsyncErr(std.concurrent.AsyncErr.AsyncErrType.Failed, e));
            }

            if (result.hasErr()) {
                return Result.err(new AsyncErr(std.concurrent.AsyncErr.AsyncErrType.Failed, result.getErr()));
            } else {
                return Result.ok(result.get());
            }
        });

        task.logErr();
        return task;
    }

    /**
     * Compares the project information with the current repository state in the cloud and
     * returns the differences
     *
     * @param dtoFromVfs queried DTO instance containing DTId and optionally DTRemoteProjectId
     */
    public Task<RemoteStatus> compareWithRemote(DTO dtoFromVfs) {

        // A project without a remote id gets an empty "master" status without contacting the
        // cloud. Otherwise the method loads the local data source, opens the remote pack
        // repository, and returns the first status the local WIZ reports, or the same empty status
        // if it reports none.
        return Task.create(Exec.inLowPriority(), () -> {
            final Id id = dtoFromVfs.get(DTId.class).get();

            @Nullable
            String remoteId = dtoFromVfs.get(DTRemoteProjectId.class, null);
            if (remoteId == null) {
                return Result.ok(new RemoteStatus("master", null, new ArrayList<>(), null, new ArrayList<>(), new ArrayList<>(), new ArrayList<>()));
            }

            // The last segment of the DTO id is used as the local project name.
            Result<DataSource, DSErr> wizDataSourceResult = getWorkspace().loadProjectDataSource(id.getLastSegment());
            if (wizDataSourceResult.hasErr()) {
                return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Failed, wizDataSourceResult.getErr()));
            }

            Result<CMPRemotePackRepository, DSErr> repoResult;
            try {
                repoResult = CMPRemotePackRepository.open(getCMP(), remoteId, null);
            } catch (ProcessingException e) {
                return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Failed, e));
            }

            if (repoResult.hasErr()) {
                return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Failed, repoResult.getErr()));
            }

            // The workspace data source is assumed to be a WIZDataSource here.
            final WIZDataSource wizds = (WIZDataSource) wizDataSourceResult.get();
            try {
                final List<RemoteStatus> remoteStatus = wizds.getWiz().getRemoteStatus(repoResult.get(), false);
                if (remoteStatus.size() > 0) {
                    return Result.ok(remoteStatus.get(0));
                }
                return Result.ok(new RemoteStatus("master", null, new ArrayList<>(), null, new ArrayList<>(), new ArrayList<>(), new ArrayList<>()));
            } catch (PullException | LockException e) {
                return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Failed, e));
            }

        });
    }

    public void retry(String localOrRemoteId) {
        // Runs under a non-cancelable waiting dialog on the current activity. Only the first
        // matching failed job is removed and replayed with catchThrowable true, so a push first
        // brings its sources online. The return right after the removal ends the iteration before
        // it can continue over the changed list.
        WaitingDialog.forRunnable(UIController.getInstance(null).getActivity(), false, null, () -> {
            synchronized (mFailedJobs) {
                for (FailedJob job : mFailedJobs) {
                    if (applies(job, localOrRemoteId)) {
                        mFailedJobs.remove(job);
                        job.replay(this, true);
                        return;
                    }
                }
            }
        });

    }

    public void retryAll() {
        synchronized (mFailedJobs) {
            // Iterates over a copy so entries can be removed. The replay passes false, so push
            // jobs are queued without bringing sources online first.
            for (FailedJob job : new ArrayList<>(mFailedJobs)) {
                mFailedJobs.remove(job);
                job.replay(this, false);
            }

        }
    }

    public boolean isRetryable(String localOrRemoteOrJobId) {
        synchronized (mFailedJobs) {
            for (FailedJob job : mFailedJobs) {
                if (applies(job, localOrRemoteOrJobId)) {
                    return true;
                }
            }
        }
        return false;
    }

    // Returns false while the project is in the processing queue, is being processed, or has a
    // recorded failure; jobs still in the wait queue are not checked.
    public boolean isSafeToModify(String projectId) {
        for (ProjectJob job : mProjectJobs) {
            if (applies(job, projectId)) {
                return false;
            }
        }

        final ProjectJob tmp = mCurrentJob;
        if (tmp != null && applies(tmp, projectId)) {
            return false;
        }

        synchronized (mFailedJobs) {
            for (FailedJob job : mFailedJobs) {
                if (applies(job, projectId)) {
                    return false;
                }
            }
        }
        return true;
    }

    public void cancel(String localOrRemoteId) {
        // A running job cannot be stopped; it is only flagged, so the worker reports it as
        // cancelled if it then throws.
        final ProjectJob cjob = mCurrentJob;
        if (cjob != null) {
            if (applies(cjob, localOrRemoteId)) {

                DS.delete(mQueueStorage, Path.create(DIR_JOBS, cjob.getJobId())).logErr();
                cjob.setCanceled(true);
            }
        }
        // Only the first matching queued job is removed; its saved file is deleted and it is
        // notified as cancelled.
        for (ProjectJob pj : mProjectJobs) {
            if (applies(pj, localOrRemoteId)) {
                // canceling a job in the queue leads to a job never will be executed, thus wait must be canceled
                mProjectJobs.remove(pj);
                DS.delete(mQueueStorage, Path.create(DIR_JOBS, pj.getJobId())).logErr();
                pj.notifyCancel();
                break;
            }
        }
        synchronized (mFailedJobs) {
            // The matching failed job is removed and rebuilt from its JSON only so that a cancel
            // notification can be sent; returning at once avoids continuing the iteration after
            // removal.
            for (FailedJob job : mFailedJobs) {
                if (applies(job, localOrRemoteId)) {
                    DS.delete(mQueueStorage, Path.create(DIR_JOBS, job.getJobId())).logErr();
                    mFailedJobs.remove(job);
                    final ProjectJob jo = (ProjectJob) ProjectJob.parse(this, job.getSerializedJob()).asNullable();
                    if (jo != null) {
                        jo.notifyCancel();
                    }
                    return;
                }
            }
        }
    }

    // Returns the stored Throwable of the first failed job matching either id.
    public Optional<Throwable> getLastFailure(String localOrRemoteOrJobId) {
        synchronized (mFailedJobs) {
            for (FailedJob job : mFailedJobs) {
                if (applies(job, localOrRemoteOrJobId)) {
                    return Optional.some(job.getFailure());
                }
            }
        }
        return Optional.none();
    }

    // Sets the flag only in the stored JSON of each matching failed job, so it reaches a job only
    // when that JSON is parsed again on replay.
    public void forceLock(String localOrRemoteId) {
        synchronized (mFailedJobs) {
            for (FailedJob job : mFailedJobs) {
                if (applies(job, localOrRemoteId)) {
                    job.setForceLock(true);
                }
            }
        }
    }

    // Matches on either id; for example, job "j1" for project "p1" matches both "j1" and "p1".
    private boolean applies(FailedJob job, String localOrRemoteOrJobId) {
        return job.getJobId().equals(localOrRemoteOrJobId) || job.getLocalOrRemoteId().equals(localOrRemoteOrJobId);
    }

    private boolean applies(ProjectJob job, String localOrRemoteOrJobId) {
        return job.getJobId().equals(localOrRemoteOrJobId) || job.getProjectId().equals(localOrRemoteOrJobId);
    }

    // Scans the project for online sources under a non-cancelable progress dialog, then brings the
    // sources online in the background and runs onSuccess or onFailure on the main thread. Found
    // ids are added to inRequiredDataSources when it is non-null.
    @InMain
    public void bringDataSourcesOnline(Runnable onSuccess, Runnable onFailure, String projectPath, Context ctx, Collection<String> inRequiredDataSources, String... blacklistedIds) {
        Task<Collection<String>> scanner = Task.create(Exec.inLimitedBackground(), () -> {
            return Common.scanProjectForOnlineSources(getWorkspace(), projectPath).ifErr(AsyncErr::failed);
        });

        Dlg.showTask(ctx, Optional.<String>none(), ViewProgressTaskList.TaskType.NOT_CANCELABLE, scanner);
        scanner.whenDone(Exec.inBackground(), (Function<Result<None, ? extends Err<?>>, Result<Collection<String>, AsyncErr>>) result -> {
            if (result.hasErr()) {
                return Result.err(result.getErr());
            }

            if (inRequiredDataSources != null) {
                for (String datasource : result.get()) {
                    inRequiredDataSources.add(datasource);
                }
            }

            // "cwcloud" is always put first, even if the scan did not find it, and blacklisted ids
            // are removed afterwards. For example, a scan of ["x"] with no blacklist gives
            // ["cwcloud", "x"], while blacklisting "cwcloud" removes it again.
            ArrayList<String> names = new ArrayList<>(result.get());
            names.remove("cwcloud");
            names.add(0, "cwcloud");// make sure the cloud source comes first
            for (String s : blacklistedIds) {
                names.remove(s);
            }
            return Common.bringSourcesOnline(ctx, names).ifErr(AsyncErr::failed);

        }).whenDone(Exec.inMain(), result -> {
            if (result.isOk()) {
                onSuccess.run();
            } else {
                onFailure.run();
            }
            return Result.none();
        });

    }

    // Looks up the cloud source by its source id and returns its session; a missing source or a
    // session error becomes a ProcessingException, which callers turn into error results.
    public ISession getCMP() throws ProcessingException {
        Optional<ISourceManager.ISource> cloudSource = SM.get().getSourceBySourceId("SourceCWCloud");
        if (cloudSource.isPresent()) {
            ISourceManager.ISource src = cloudSource.get();
            Result<ISession, DSErr> session = ((DataSourceCeweMyPhotos) src.getDataSource()).getSession();
            if (session.hasErr()) {
                throw new ProcessingException("CMP session is not available", session.getErr().asException());
            }
            return session.get();

        } else {
            throw new ProcessingException("CMP datasource is missing");
        }
    }

    DataSourcePool getPool() {
        return getWorkspace().getGlobalPool();
    }

    @Override
    public void destroy() {
        mShutdown = true;
        mProjectJobs.offer(new ProjectJob(this, "") {
            @Override
            public void process() throws ProcessingException {
                throw new InterruptProcessingException();
            }

            @Override
            public QueueJobKind getKind() {
                return QueueJobKind.TERMINATE;
            }

            @Override
            JSONObject toJson() {
                return null;
            }
        });
    }

    public XTCIService getXtciService() {
        return mXtciService;
    }

    // Snapshot of a failed job: its error, the two ids used for matching, and the JSON that replay
    // and cancel rebuild the job from.
    private static class FailedJob {

        private final Throwable    failure;
        private final String       localOrRemoteId;
        private final String       jobId;
        private final JSONObject serializedJob;

        FailedJob(Throwable failure, String localOrRemoteId, String jobId, JSONObject serializedJob) {
            this.failure = failure;
            this.localOrRemoteId = localOrRemoteId;
            this.jobId = jobId;
            this.serializedJob = serializedJob;
        }

        Throwable getFailure() {
            return failure;
        }

        String getJobId() {
            return jobId;
        }

        String getLocalOrRemoteId() {
            return localOrRemoteId;
        }

        JSONObject getSerializedJob() {
            return serializedJob;
        }

        /**
         * Rebuilds the job from its JSON and queues it without saving, because its original file
         * was kept when it failed. When catchThrowable is set, a push job brings its required
         * sources online first. JSON that cannot be parsed is dropped, and the caller has already
         * removed the entry.
         */
        void replay(ServiceProjects pi, boolean catchThrowable) {
            Optional<? extends ProjectJob> job = ProjectJob.parse(pi, getSerializedJob());
            if (job.isPresent()) {
                if (catchThrowable) {
                    if (job.asNullable() instanceof ProjectJobPush) {
                        ProjectJobPush pjp = (ProjectJobPush) job.asNullable();
                        pjp.bringRequiredSourcesOnline();
                    }
                }
                pi.addJob(job.get(), false);
            }
        }

        void setForceLock(boolean forceLock) {
            // Changes the stored JSON in place, so later replays of this entry see the flag.
            serializedJob.put("forceLock", forceLock);
        }
    }

    // Ends the worker loop when thrown from process(), without counting as a job failure.
    private static class InterruptProcessingException extends ProcessingException {
    }

}

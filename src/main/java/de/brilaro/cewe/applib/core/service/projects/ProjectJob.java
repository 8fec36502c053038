/*
 * Base class for queued project jobs (clone, delete, export, import and the others that parse
 * dispatches to). Each job carries a job id and a project id, and delegates cart, workspace, CMP
 * session and data-source pool access to its ServiceProjects parent. Subclasses implement process,
 * getKind and toJson. The notify methods move the job through WAIT, PROCESSING and then SUCCESS,
 * FAILED or CANCELLED, and each one broadcasts the change on the parent's bus for this project.
 * Cancellation is a flag, which long steps observe through checkCancel, waitOrCancel or the
 * progress context.
 */
package de.brilaro.cewe.applib.core.service.projects;

import de.brilaro.cewe.applib.core.sources.DataSourceHashResources;
import de.brilaro.cewe.cmp2.compat.ISession;
import de.brilaro.cewe.cmp2.projects.CMPProject;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.core.json.JSONObject;
import de.brilaro.shoppingcart.Cart;

import java.util.UUID;

import javax.annotation.Nullable;

import org.slf4j.LoggerFactory;

import std.None;
import std.Optional;
import std.Result;
import std.concurrent.Progress;
import std.datasource.DSErr;
import std.datasource.DataSourcePool;

public abstract class ProjectJob {
    private final ServiceProjects mParent;
    private final String mJobId;
    private final String mProjectId;
    private final Progress<Float> mProgressContext;

    /**
     * Written only by setCanceled; read by isCanceled, checkCancel and the progress context's
     * isInterrupted.
     */
    private boolean mCanceled;
    private boolean mForceLock;
    /**
     * Set to 0 by notifyProcessing, to 1 by notifySuccess and to -1 by notifyCancel, and otherwise
     * updated by notifyProgress; printInfo shows it multiplied by 100.
     */
    private float mProgress;
    private QueueJobStatus mStatus;
    private QueueJobKind mKind;
    private Throwable mLastError;

    /**
     * A new job gets a random UUID as its job id; the three-argument constructor exists so that
     * parsed jobs keep the id stored in their JSON.
     */
    ProjectJob(ServiceProjects parent, String projectId) {
        this(parent, UUID.randomUUID().toString(), projectId);
    }

    ProjectJob(ServiceProjects parent, String jobId, String projectId) {
        mParent = parent;
        mProjectId = projectId;
        mStatus = QueueJobStatus.WAIT;
        // Passed to long-running workspace calls such as export. Their progress reports go through
        // notifyProgress, and they can poll for cancellation, which reads the same flag as
        // checkCancel.
        mProgressContext = new Progress<Float>() {
            @Override
            public void publishProgress(Float progress) {
                notifyProgress(progress);
            }

            @Override
            public boolean isInterrupted() {
                return mCanceled;
            }
        };
        mJobId = jobId;
    }

    /**
     * The parsers are tried in a fixed order and the first one that returns a job wins. Clone,
     * delete and export each accept only an object whose "type" equals their QueueJobKind name. If
     * no parser matches, none is returned; ProjectJobImportAll is not among the parsers tried.
     */
    static Optional<? extends ProjectJob> parse(ServiceProjects parent, JSONObject jsonObject) {

        Optional<ProjectJobPush> push = ProjectJobPush.parse(parent, jsonObject);
        if (push.isPresent()) {
            return push;
        }

        Optional<ProjectJobPull> pull = ProjectJobPull.parse(parent, jsonObject);
        if (pull.isPresent()) {
            return pull;
        }

        Optional<ProjectJobClone> clone = ProjectJobClone.parse(parent, jsonObject);
        if (clone.isPresent()) {
            return clone;
        }

        Optional<ProjectJobDelete> delete = ProjectJobDelete.parse(parent, jsonObject);
        if (delete.isPresent()) {
            return delete;
        }

        Optional<ProjectJobExport> export = ProjectJobExport.parse(parent, jsonObject);
        if (export.isPresent()) {
            return export;
        }

        Optional<ProjectJobRename> rename = ProjectJobRename.parse(parent, jsonObject);
        if (rename.isPresent()) {
            return rename;
        }

        Optional<ProjectJobRestore> restore = ProjectJobRestore.parse(parent, jsonObject);
        if (restore.isPresent()) {
            return restore;
        }

        return Optional.none();
    }

    void setCanceled(boolean canceled) {
        mCanceled = canceled;
    }

    boolean isCanceled() {
        return mCanceled;
    }

    abstract public QueueJobKind getKind();

    abstract public void process() throws ProcessingException;

    abstract @Nullable
    JSONObject toJson();

    void waitOrCancel() throws ProcessingException {
        waitOrCancel(1);
    }

    /**
     * An interrupted sleep becomes a ProcessingException. After a normal sleep a cancelled job
     * also throws, so processing stops at this point.
     */
    void waitOrCancel(long millis) throws ProcessingException {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new ProcessingException(e);
        }
        checkCancel();
    }

    void checkCancel() throws ProcessingException {

        if (isCanceled()) {
            throw new ProcessingException("job " + getClass().getName() + " has been canceled");
        }

    }

    Cart getCart() {
        return mParent.getCart();
    }

    public String getJobId() {
        return mJobId;
    }

    public String getProjectId() {
        return mProjectId;
    }

    public float getProgress() {
        return mProgress;
    }

    ServiceProjectProgress getBroadcastBus() {
        return mParent.getBroadcastBus(mProjectId);
    }

    CWWorkspace getWorkspace() {
        return mParent.getWorkspace();
    }

    int getKeyaccount() {
        return mParent.getKeyaccount();
    }

    CWResources getCwResources() {
        return mParent.getCwResources();
    }

    void setForceLock(boolean forceLock) {
        mForceLock = forceLock;
    }

    boolean isForceLock() {
        return mForceLock;
    }

    private void printInfo() {
        LoggerFactory.getLogger(getClass()).info("{}: -> {} for {} @{}%", getClass().getSimpleName(), mStatus, mProjectId, mProgress * 100f);
    }

    void notifyWait() {
        mStatus = QueueJobStatus.WAIT;
        printInfo();
        getBroadcastBus().onStatusChanged(getProjectId(), getKind(), getStatus());
    }

    /**
     * The progress is reset to 0 before it is broadcast, so listeners see 0 together with the
     * PROCESSING status rather than a value left over from an earlier run.
     */
    void notifyProcessing() {
        mProgress = 0;
        mStatus = QueueJobStatus.PROCESSING;
        printInfo();
        getBroadcastBus().onProgress(getProjectId(), getKind(), getProgress());
        getBroadcastBus().onStatusChanged(getProjectId(), getKind(), getStatus());
    }

    void notifyFail(Throwable throwable) {
        mStatus = QueueJobStatus.FAILED;
        printInfo();
        mLastError = throwable;
        getBroadcastBus().onStatusChanged(getProjectId(), getKind(), getStatus());
        LoggerFactory.getLogger(getClass()).warn("failed ", throwable);
    }

    void notifySuccess() {
        mProgress = 1;
        mStatus = QueueJobStatus.SUCCESS;
        printInfo();
        getBroadcastBus().onProgress(getProjectId(), getKind(), getProgress());
        getBroadcastBus().onStatusChanged(getProjectId(), getKind(), getStatus());
    }

    /**
     * A progress of -1 is broadcast so that listeners can tell a cancelled job apart from any real
     * fraction.
     */
    void notifyCancel() {
        mProgress = -1;
        mStatus = QueueJobStatus.CANCELLED;
        printInfo();
        getBroadcastBus().onProgress(getProjectId(), getKind(), getProgress());
        getBroadcastBus().onStatusChanged(getProjectId(), getKind(), getStatus());
    }

    /**
     * Updates are bucketed by whole percent. A repeated 0.5 is dropped because both values give
     * 50. Going from 0.5 to 0.75 (50 to 75) stores and broadcasts the new value, and it also logs,
     * because the previous percentage 50 is a multiple of ten.
     */
    void notifyProgress(float progress) {
        int ip = (int) (mProgress * 100);
        if (ip == (int) (progress * 100)) {
            return;
        }
        mProgress = progress;
        if (ip % 10 == 0) {
            printInfo();
        }
        getBroadcastBus().onProgress(getProjectId(), getKind(), getProgress());
    }

    /**
     * Fetches the remote project, takes the lock by force, then deletes that lock. The first step
     * that fails throws a ProcessingException, and the steps after it are skipped.
     */
    void deleteLock(String projectId) throws ProcessingException {
        Result<CMPProject, DSErr> rproject = getCMP().getProject(projectId);
        if (rproject.hasErr()) {
            throw new ProcessingException(rproject.getErr().asException());
        }

        Result<CMPProject, DSErr> rproject2 = getCMP().forceLock(rproject.get());
        if (rproject2.hasErr()) {
            throw new ProcessingException(rproject2.getErr().asException());
        }

        Result<None, DSErr> rdel = getCMP().deleteLock(rproject2.get());
        if (rdel.hasErr()) {
            throw new ProcessingException(rdel.getErr().asException());
        }

    }

    Progress<Float> getProgressContext() {
        return mProgressContext;
    }


    ISession getCMP() throws ProcessingException {
        return mParent.getCMP();
    }

    /**
     * Looks up the pool data source registered as "hr". If it is absent, processing stops instead
     * of continuing with a null.
     */
    DataSourceHashResources getHashResources() throws ProcessingException {
        DataSourceHashResources resources = (DataSourceHashResources) getPool().getDataSource("hr").asNullable();
        if (resources == null) {
            throw new ProcessingException("no DataSourceHashResources");
        }
        return resources;
    }


    DataSourcePool getPool() {
        return mParent.getPool();
    }

    public QueueJobStatus getStatus() {
        return mStatus;
    }

    /**
     * Protected so that subclasses can choose CLOUD_STYLE.
     */
    protected OnlineResourceMode getOnlineResourceMode() {
        return OnlineResourceMode.LOCAL_STYLE;
    }
}

/*
 * Runs a queued pull job that brings a remote project's changes into the local workspace and then
 * pushes the local state back. process scans the workspace index for the entry whose remote
 * project id matches the job's id. If there is no such entry, pullNew fetches the remote project,
 * creates a local project under the id from its client meta info, and pulls into it. Otherwise
 * pull runs on the existing local project. In LOCAL_STYLE resource mode the hash resources the
 * project model references are then downloaded. One ProgressDelegator, switched between phases,
 * maps every phase's progress into its own slice of the job's overall progress.
 */
package de.brilaro.cewe.applib.core.service.projects;

import com.brilaro.wiz.MergeStrategy;
import com.brilaro.wiz.connector.datasource.WIZDataSource;
import com.brilaro.wiz.exception.LockException;
import com.brilaro.wiz.exception.PullException;
import com.brilaro.wiz.exception.PushException;

import de.brilaro.cewe.applib.core.analytics.AbsAnalyticsCewe;
import de.brilaro.cewe.applib.core.analytics.actions.ProjectAction;
import de.brilaro.cewe.applib.core.sources.DataSourceHashResources;
import de.brilaro.cewe.cmp2.compat.ISession;
import de.brilaro.cewe.cmp2.projects.CMPProject;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.cewe.project.DTRemoteProjectId;
import de.brilaro.cewe.wdyppm.v1.ProjectResourceAccess;
import de.brilaro.core.json.JSONObject;
import de.brilaro.wiz.CMPRemotePackRepository;

import io.ByteProgress;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.slf4j.LoggerFactory;

import std.Lang;
import std.Optional;
import std.Panic;
import std.Result;
import std.concurrent.Progress;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.ds.DSQuery;

/**
 * A pull job pulls the changes from cmp and then pushes the local state back.
 */
class ProjectJobPull extends ProjectJob {

    /**
     * One instance is reused through pull, push and resource download, so its type must be set
     * before each phase or progress lands in the wrong range.
     */
    private ProgressDelegator mProgressDelegator = new ProgressDelegator();
    /**
     * Only the public constructor sets this, so jobs rebuilt by parse have it null and fire no
     * analytics events.
     */
    private AbsAnalyticsCewe mAnalytics;

    ProjectJobPull(ServiceProjects context, String cmpProjectId, AbsAnalyticsCewe analytics) {
        super(context, cmpProjectId);
        mAnalytics = analytics;
    }

    private ProjectJobPull(ServiceProjects context, String jobId, String cmpProjectId) {
        super(context, jobId, cmpProjectId);
    }

    /**
     * Returns none unless "type" equals PULL's name; a missing type reads as an empty string and
     * so also yields none.
     */
    static Optional<ProjectJobPull> parse(ServiceProjects mServiceLocalApp, JSONObject queueJob) {
        if (queueJob.optString("type", "").equals(QueueJobKind.PULL.name())) {
            ProjectJobPull pullJob = new ProjectJobPull(mServiceLocalApp, queueJob.getString("id"), queueJob.getString("cmpId"));
            // forceLock is read here as written by toJson; it defaults to false when missing.
            pullJob.setForceLock(queueJob.optBoolean("forceLock", false));
            return Optional.some(pullJob);
        }
        return Optional.none();
    }


    @Override
    public void process() throws ProcessingException {
        waitOrCancel();
        String cmpProjectId = getProjectId();

        Result<DataSource, DSErr> indexDsResult = getWorkspace().getIndex();
        if (indexDsResult.hasErr()) {
            throw new ProcessingException("the index cannot be loaded", indexDsResult.getErr().asException());
        }
        DataSource indexDS = indexDsResult.get();
        // The whole index is listed without a filter and scanned in order, and the first entry
        // whose remote project id equals cmpProjectId wins; entries with a null remote id never
        // match.
        List<DTO> matches = DS.list(indexDS, DSQuery.Query.create(DSQuery.ProjectionBuilder.all(), DSQuery.FilterBuilder.none(), DSQuery.SortingBuilder.none())).assertOk().get();
        DTO projectMeta = null;
        for (DTO proMeta : matches) {
            String remoteProjectId = proMeta.get(DTRemoteProjectId.class, null);
            if (cmpProjectId.equals(remoteProjectId)) {
                projectMeta = proMeta;
                break;
            }
        }
        try {
            String localProjectId;
            // With no matching index entry the project is not yet on this device and is created by
            // pullNew.
            if (projectMeta == null) {
                if (mAnalytics != null)
                    mAnalytics.eventProject(ProjectAction.DOWNLOAD);
                localProjectId = pullNew(getCMP(), cmpProjectId);
                // null means the remote project was not found, so the job ends without error and
                // nothing else is done.
                if (localProjectId == null) {
                    LoggerFactory.getLogger(getClass()).warn("failed to pull as new project {} because it does not exist anymore", cmpProjectId);
                    return;
                }
            } else {
                if (mAnalytics != null)
                    mAnalytics.eventProject(ProjectAction.UPDATE_DOWN);

                // The local project id is the last segment of the index entry's DTId.
                localProjectId = projectMeta.get(DTId.class).get().getLastSegment();
                // false marks an existing project, so pull uses the two-slice pull-then-push
                // progress split.
                pull(localProjectId, CMPRemotePackRepository.open(getCMP(), cmpProjectId, null), false);
            }

            // CLOUD_STYLE leaves resources remote; any other mode value than the two handled
            // panics.
            switch (getOnlineResourceMode()) {
                case CLOUD_STYLE:
                    // nothing to do
                    break;
                case LOCAL_STYLE:
                    ensureHashResourcesOnDevice(localProjectId);
                    break;
                default:
                    throw new Panic();
            }

        } catch (LockException lockEx) {
            // With forceLock set, the lock on the remote id is deleted and process restarts from
            // the index lookup, and a repeated LockException goes through this same handler;
            // without forceLock the lock error is surfaced as a ProcessingException.
            if (isForceLock()) {
                deleteLock(cmpProjectId);
                process(); //retry
            } else {
                throw new ProcessingException(lockEx);
            }
        } catch (PullException | PushException e) {
            throw new ProcessingException(e);
        }
    }

    /**
     * An incompatible protocol version is logged and skipped, while other load errors and a
     * missing model fail the job. Models that do not implement ProjectResourceAccess have nothing
     * to download.
     */
    private void ensureHashResourcesOnDevice(String localProjectId) throws ProcessingException {
        var projectResult = getWorkspace().load(localProjectId);
        if (projectResult.isErr(DSErr.DSErrType.UnsupportedProtocolVersion)) {
            LoggerFactory.getLogger(getClass()).warn("downloaded an incompatible project, ignoring hashResources");
            return;
        } else if (projectResult.hasErr()) {
            throw new ProcessingException("failed load project", projectResult.getErr().asException());
        }
        CWProject project = projectResult.get();
        Object model = project.getModel().asNullable();
        if (model == null) {
            throw new ProcessingException("Project has no model");
        }
        if (!(model instanceof ProjectResourceAccess)) {
            return;
        }

        ProjectResourceAccess resourceAccess = (ProjectResourceAccess) model;

        List<Id> unpackedHRIds = new ArrayList<>();
        for (ProjectResourceAccess.ResourceHolder resourceHolder : resourceAccess.getResources()) {
            Id mId = resourceHolder.getId();
            // Only resources whose id belongs to the "hr" data source are collected; holders with
            // a null id are skipped.
            if(mId != null && mId.getDataSourceId().equals("hr")){
                unpackedHRIds.add(mId);
            }
        }

        DataSourceHashResources.HashResourceContext hashResourceContext = getHashResources().createProvider(DataSourceHashResources.HRMode.JUST_DOWNLOAD, unpackedHRIds);

        // From here on, download progress p maps to 0.9*p+0.1, filling the range after the
        // repository phases.
        mProgressDelegator.setProgressType(ProgressType.RESOURCE_DOWNLOAD);

        hashResourceContext.downloadResources(new Progress<ByteProgress>() {
            @Override
            public void publishProgress(ByteProgress p) {
                mProgressDelegator.publishProgress(p.getProgress());
            }

            @Override
            public boolean isInterrupted() {
                return mProgressDelegator.isInterrupted();
            }
        });

        // With no hash resources the raw value 0.9 is published, which the RESOURCE_DOWNLOAD
        // mapping turns into 0.9*0.9+0.1 = 0.91 overall.
        if (unpackedHRIds.size() == 0) {
            mProgressDelegator.publishProgress(0.9f);
        }

    }


    @Nullable
    private String pullNew(ISession sess, String cmpProjectId) throws ProcessingException, LockException, PullException, PushException {

        // A ResourceNotFound result returns null so process can stop quietly; any other error
        // fails the job.
        Result<CMPProject, DSErr> downloadResult = sess.getProject(cmpProjectId);

        if (downloadResult.isErr(DSErr.DSErrType.ResourceNotFound)) {
            return null;
        } else if (downloadResult.hasErr()) {
            throw new ProcessingException(downloadResult.getErr().asException());
        } else {
            CMPProject project = downloadResult.get();
            // The local project id is the "id" field of the remote project's client meta info
            // JSON.
            String local = new JSONObject(project.getClientMetaInfo()).getString("id");
            try {
                try {
                    // Start and stop create the local project and release it again before pull
                    // opens its data source. InvalidProjectId falls back to opening an existing
                    // project under that id, and the job fails if that data source cannot be
                    // loaded either.
                    getWorkspace().startCustomProject(local, true);
                    getWorkspace().stopCustomProject(local);
                } catch (CWWorkspace.InvalidProjectId invalidProjectId) {
                    // fall back to opening the existing local project
                    LoggerFactory.getLogger(getClass()).warn("failed to create custom project ", invalidProjectId);
                    Result<DataSource, DSErr> dsPack = getWorkspace().loadProjectDataSource(local);
                    if (!dsPack.logErr().isOk()) {
                        throw new ProcessingException("unable to recover local project to pull a remote into. local=" + local + " remote=" + cmpProjectId);
                    }
                    LoggerFactory.getLogger(getClass()).info("looks good, was able to open it");
                }
            } catch (IOException e) {
                throw new ProcessingException(e);
            }

            // true selects the single PULL_ONLY progress slice for the new project.
            pull(local, CMPRemotePackRepository.open(sess, cmpProjectId, null), true);

            return local;
        }
    }

    /**
     * A remote that no longer exists is logged and skipped, leaving the local project untouched;
     * other remote or local load errors fail the job.
     */
    private void pull(String localProjectId, Result<CMPRemotePackRepository, DSErr> remoteRepo, boolean projectIsNew) throws ProcessingException, LockException, PullException, PushException {
        if (remoteRepo.isErr(DSErr.DSErrType.ResourceNotFound)) {
            LoggerFactory.getLogger(getClass()).warn("failed to pull remote into existing project {} because remote does not exist anymore", localProjectId);
            return;
        } else if (remoteRepo.hasErr()) {
            throw new ProcessingException(remoteRepo.getErr().asException());
        }

        Result<DataSource, DSErr> lds = getWorkspace().loadProjectDataSource(localProjectId);
        if (lds.hasErr()) {
            throw new ProcessingException(lds.getErr().asException());
        }
        // The data source is cast to WIZDataSource for its repository, and the finally block
        // destroys it whether the pull and push succeed or throw.
        WIZDataSource wiz = (WIZDataSource) lds.get();
        try {
            // For a new project the type stays PULL_ONLY through the push too, so both map into 0
            // to 0.1. For an existing one, pull maps into 0 to 0.05 and push into 0.05 to 0.1.
            if (projectIsNew) {
                mProgressDelegator.setProgressType(ProgressType.REPOSITORY_UPDATE_PULL_ONLY);
            } else {
                // first take all remote changes, then push the local state
                mProgressDelegator.setProgressType(ProgressType.REPOSITORY_UPDATE_PULL);
            }
            wiz.getWiz().pull("master", remoteRepo.get(), MergeStrategy.AUTO_MERGE_OVERWRITE, false, mProgressDelegator);

            if (!projectIsNew) {
                mProgressDelegator.setProgressType(ProgressType.REPOSITORY_UPDATE_PUSH);
            }
            wiz.getWiz().push("master", remoteRepo.get(), false, MergeStrategy.AUTO_MERGE_OVERWRITE, mProgressDelegator);

            // The index entry is refreshed after the push; an error here is only logged and does
            // not fail the job.
            getWorkspace().updateIndex(localProjectId).logErr();


        } finally {
            Lang.destroy(wiz);
        }


    }


    @Override
    public QueueJobKind getKind() {
        return QueueJobKind.PULL;
    }

    /**
     * The keys match those parse reads, so a queued job survives a round trip through JSON with
     * its forceLock flag.
     */
    @Override
    JSONObject toJson() {

        JSONObject job = new JSONObject();
        job.put("type", getKind().name());
        job.put("cmpId", getProjectId());
        job.put("id", getJobId());
        job.put("forceLock", isForceLock());
        return job;
    }

    private enum ProgressType {
        RESOURCE_DOWNLOAD,
        REPOSITORY_UPDATE_PULL,
        REPOSITORY_UPDATE_PUSH,
        REPOSITORY_UPDATE_PULL_ONLY
    }

    /**
     * Turns phase-local progress from 0 to 1 into overall progress; for example,
     * REPOSITORY_UPDATE_PUSH at 0.5 publishes 0.5*0.05+0.05 = 0.075.
     */
    private class ProgressDelegator implements Progress<Float> {

        /**
         * Starts in REPOSITORY_UPDATE_PULL until a phase sets its own type.
         */
        ProgressType mType = ProgressType.REPOSITORY_UPDATE_PULL;

        public void setProgressType(ProgressType type) {
            mType = type;
        }

        @Override
        public void publishProgress(Float progress) {
            switch (mType) {
                case REPOSITORY_UPDATE_PULL_ONLY:
                    getProgressContext().publishProgress(progress * 0.1f);
                    break;
                case REPOSITORY_UPDATE_PULL:
                    getProgressContext().publishProgress(progress * 0.05f);
                    break;
                case REPOSITORY_UPDATE_PUSH:
                    getProgressContext().publishProgress(progress * 0.05f + 0.05f);
                    break;
                case RESOURCE_DOWNLOAD:
                    // RESOURCE_DOWNLOAD at 0.5 publishes 0.5*0.9+0.1 = 0.55.
                    getProgressContext().publishProgress(progress * 0.9f + 0.1f);
                    break;
            }
        }

        @Override
        public boolean isInterrupted() {
            // Interruption is read from the job's progress context, so the pull, push and download
            // all stop on the same signal.
            return getProgressContext().isInterrupted();
        }

    }

}

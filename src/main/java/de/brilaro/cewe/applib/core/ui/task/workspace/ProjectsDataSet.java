package de.brilaro.cewe.applib.core.ui.task.workspace;

import de.brilaro.android.sourcemanager.ContextProvider;
import de.brilaro.android.sourcemanager.ISourceManager;
import de.brilaro.android.sourcemanager.SM;
import de.brilaro.cewe.applib.core.service.projects.CFWAClientMetaInfo;
import de.brilaro.cewe.applib.core.service.projects.ServiceProjects;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.ProjectType;
import de.brilaro.cewe.cmp2.projects.CMPProject;
import de.brilaro.core.collections.Arrays;
import de.brilaro.core.collections.Collections;
import de.brilaro.core.log.Log;
import de.brilaro.projectmanager.meta.DTProjectHealthStatus;
import de.brilaro.projectmanager.meta.DTProjectStatus;
import de.brilaro.projectmanager.meta.DTProjectType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.LoggerFactory;

import std.Optional;
import std.Panic;
import std.Result;
import std.concurrent.AsyncErr;
import std.concurrent.Exec;
import std.concurrent.Task;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.ds.DSQuery;

/**
 * A dataset managing the sources of locally existing and remote projects. The implementation
 * takes care of the implementation details for the project owning workspace and when and if updated data might
 * be delivered to the registered listeners.
 */
public final class ProjectsDataSet {


    /**
     * The state of the connection to the cloud. If we don't know anything, the state is UNKNOWN
     * (e.g. if there is not yet a data update initiated. If we reached the server the state might be
     * LOGGED_IN. If we do have Internet but no credentials to the cloud, we know that we're NOT_LOGGED_IN.
     * Otherwise we have no Internet and are in NO_INTERNET state.
     */
    public enum RemoteState {
        UNKOWN, LOGGED_IN, NOT_LOGGED_IN, NO_INTERNET
    }

    public interface ProjectDataSetSourceListener {
        /**
         * Not completely sure if local or remote might be called in an extra update, so maybe its a good idea
         * to wrap this always. so don't rely on the order or exact count of "local" and "remote" callbacks.
         */
        void onUpdateStart();

        void onUpdatedLocal(List<DTO> localProjects);

        /**
         * The remote projects have been updated successfully.
         *
         * @param remoteProjects
         * @param remoteState    the state of the connectivity to the remote source. May affect the returned projects and their contained data.
         */
        void onUpdatedRemote(List<DTO> remoteProjects, RemoteState remoteState);


        /**
         * Not completely sure if local or remote might be called in an extra update, so maybe its a good idea
         * to wrap this always. so don't rely on the order or exact count of "local" and "remote" callbacks.
         */
        void onUpdateStop();
    }

    private final ServiceProjects mServiceProjects;
    private final List<ProjectDataSetSourceListener> mListener = new ArrayList<>();
    private final ContextProvider mContextProvider;
    private final Map<String, ?> mSupportedProjectTypes;
    private int mLastTag;
    private RemoteState mRemoteState = RemoteState.UNKOWN;
    private List<DTO> mLocalProjects = new ArrayList<>();
    private List<DTO> mRemoteProjects = new ArrayList<>();
    private final List<PendingRefresh> mPendingRefreshes;

    public ProjectsDataSet(ServiceProjects serviceProjects, ContextProvider contextProvider) {
        mServiceProjects = serviceProjects;
        mContextProvider = contextProvider;
        mSupportedProjectTypes = mServiceProjects.getWorkspace().getProjectModelKinds();
        mPendingRefreshes = new ArrayList<>();
    }

    public ContextProvider getContextProvider() {
        return mContextProvider;
    }

    public ServiceProjects getServiceProjects() {
        return mServiceProjects;
    }

    /**
     * Registers a listener which is notified about started and finished refreshes and updated project lists.
     *
     * @param listener
     */
    public void addListener(ProjectDataSetSourceListener listener) {
        mListener.add(listener);
    }

    public void removeListener(ProjectDataSetSourceListener listener) {
        mListener.remove(listener);
    }

    /**
     * This runs on the main thread through the whenDone callback. The list is handed to listeners
     * as it is, not copied.
     */
    private void setLocal(int currentTag, List<DTO> result) {
        mLocalProjects = result;

        for (ProjectDataSetSourceListener l : mListener) {
            l.onUpdatedLocal(mLocalProjects);
        }
        checkStop(currentTag);
    }

    /**
     * The remote state is stored together with the list, so getRemoteState matches the last
     * delivered remote result.
     */
    private void setRemote(int currentTag, List<DTO> result, RemoteState state) {
        mRemoteProjects = result;
        mRemoteState = state;

        for (ProjectDataSetSourceListener l : mListener) {
            l.onUpdatedRemote(mRemoteProjects, state);
        }
        checkStop(currentTag);

    }

    /**
     * Each tag must be completed exactly once. An unknown tag raises a Panic. onUpdateStop fires
     * only when both tags of a refresh are done, and the entry is removed then, so a second
     * completion of the same tag would also Panic.
     */
    private void checkStop(int currentTag) {
        PendingRefresh pr = null;
        for (PendingRefresh r : mPendingRefreshes) {
            if (r.contains(currentTag)) {
                pr = r;
                break;
            }
        }

        if (pr != null) {
            pr.complete(currentTag);
        } else throw new Panic();

        if (pr.isComplete()) {
            mPendingRefreshes.remove(pr);
            for (ProjectDataSetSourceListener l : mListener) {
                l.onUpdateStop();
            }
        }
    }

    /**
     * Returns true, if the given project is known from the remote source.
     *
     * @param name
     * @return
     */
    public boolean isRemoteProject(String name) {
        for (DTO clouddto : mRemoteProjects) {
            // The remote DTOs are expected to carry a DTId. If one is missing, the lookup receives
            // null.
            if (name.equals(clouddto.get(DTId.class, null).getSegment(0))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Get all locally existing projects. Returned list is never null, but may be empty.
     *
     * @return
     */
    public List<DTO> getLocalProjects() {
        return mLocalProjects;
    }

    /**
     * Get all projects which are known from the remote source. Returned list is never null, but may be empty.
     *
     * @return
     */
    public List<DTO> getRemoteProjects() {
        return mRemoteProjects;
    }

    /**
     * Returns the projects state regarding remote connectivity.
     *
     * @return never null, but may indicate that the state has not been updated.
     */
    public RemoteState getRemoteState() {
        return mRemoteState;
    }

    /**
     * Delete the given project with the given name. Here, this is either the name you enter when creating a project or
     * in case of a remote project, it is the id (not titlename).
     *
     * @param nameOrId
     */
    public void delete(String nameOrId, boolean notifyOthers) {
        // names containing "-" are looked up among the local projects
        if (nameOrId.contains("-")) {
            for (DTO dto : mLocalProjects) {
                Id id = dto.get(DTId.class).get();
                if (id.getLastSegment().equals(nameOrId)) {
                    delete(id, notifyOthers);
                    return;
                }
            }
        } else {
            // tbd dont rely on id layout!
            for (DTO dto : mRemoteProjects) {
                Id id = dto.get(DTId.class).get();
                if (id.getSegment(0).equals(nameOrId)) {
                    delete(id, notifyOthers);
                    break;
                }
            }
        }


    }

    /**
     * Raw method to delete the project.
     *
     * @param id           really really must match and is not realized with substring matching
     * @param notifyOthers immediately notifies others if something has been removed
     */
    public void delete(Id id, boolean notifyOthers) {
        boolean removed = false;
        // Both lists are scanned, so a project present locally and remotely is removed from both.
        // The |= keeps removed true if either list changed.
        removed = Collections.removeIf(mLocalProjects, dto -> id.equals(dto.get(DTId.class, null)));
        removed |= Collections.removeIf(mRemoteProjects, dto -> id.equals(dto.get(DTId.class, null)));
        // Unlike refresh, this sends the full start, local, remote, stop sequence to each listener
        // in turn, without any tag bookkeeping.
        if (removed && notifyOthers) {
            for (ProjectDataSetSourceListener l : mListener) {
                l.onUpdateStart();
                l.onUpdatedLocal(mLocalProjects);
                l.onUpdatedRemote(mRemoteProjects, mRemoteState);
                l.onUpdateStop();
            }
        }
    }

    /**
     * Initiates a refresh of the local and the remote projects. Listeners are notified about the start
     * immediately and about the updated projects later.
     */
    public void refresh() {
        refresh(true, true);
    }


    public void refresh(boolean queryLocal, boolean queryRemote) {
        Log.d(getClass(), "refreshing data");
        for (ProjectDataSetSourceListener l : mListener) {
            l.onUpdateStart();
        }

        // Each refresh takes two consecutive tags: t0 for the local half and t1 for the remote
        // half. For example, with mLastTag at 4, t0 is 4, t1 is 5 and mLastTag ends at 6, so tags
        // are never shared between overlapping refreshes.
        int t0 = mLastTag++;
        int t1 = mLastTag++;

        // The pending entry must be registered before either half runs, because checkStop throws a
        // Panic when it finds no refresh holding the tag.
        mPendingRefreshes.add(new PendingRefresh(t0, t1));

        if (queryLocal && queryRemote) {
            refreshLocal(t0);
            refreshRemote(t1);

        } else {
            if (queryLocal) {
                refreshLocal(t0);
                // The skipped half is completed at once so that the pair can still become complete
                // and onUpdateStop is sent exactly once for this refresh.
                checkStop(t1);
            } else {
                checkStop(t0);
                refreshRemote(t1);
            }
        }
    }

    public Map<ProjectCategory, Integer> groupBy() {
        final Map<ProjectCategory, Integer> ret = new TreeMap<>();
        for (DTO dto : mLocalProjects) {
            inc(ret, dto);
        }

        for (DTO dto : mRemoteProjects) {
            inc(ret, dto);
        }
        return ret;
    }

    public Map<ProjectCategory, Integer> groupByLocal() {
        return groupByLocal(null);
    }

    public Map<ProjectCategory, Integer> groupByLocal(ProjectType[] filterByTypes) {
        final Map<ProjectCategory, Integer> ret = new TreeMap<>();
        for (DTO dto : mLocalProjects) {
            inc(ret, dto, filterByTypes);
        }
        return ret;
    }

    public Map<ProjectCategory, Integer> groupByRemote() {
        return groupByRemote(null);
    }


    public Map<ProjectCategory, Integer> groupByRemote(ProjectType[] filterByTypes) {
        final Map<ProjectCategory, Integer> ret = new TreeMap<>();
        for (DTO dto : mRemoteProjects) {
            inc(ret, dto, filterByTypes);
        }
        return ret;
    }

    /**
     * Every health status starts at 0, so statuses that never occur still appear. Only local
     * projects are counted.
     */
    public Map<DTProjectHealthStatus.ProjectHealthStatus, Integer> groupByHealth() {
        final Map<DTProjectHealthStatus.ProjectHealthStatus, Integer> ret = new TreeMap<>();
        for (DTProjectHealthStatus.ProjectHealthStatus s : DTProjectHealthStatus.ProjectHealthStatus.values()) {
            ret.put(s, 0);
        }
        for (DTO dto : mLocalProjects) {
            final DTProjectHealthStatus.ProjectHealthStatus status = dto.get(DTProjectHealthStatus.class, null);
            if (status != null) {
                Collections.incrementAndGet(ret, status);
            }
        }
        return ret;
    }

    private void inc(Map<ProjectCategory, Integer> map, DTO dto) {
        inc(map, dto, null);
    }

    /**
     * Projects whose type key is not among the workspace's model kinds are never counted. With
     * allowedTypes null, every supported type passes the filter.
     */
    private void inc(Map<ProjectCategory, Integer> map, DTO dto, ProjectType[] allowedTypes) {
        String projectType = dto.get(DTProjectType.class, "");
        if (!mSupportedProjectTypes.containsKey(projectType)) { // if the model is unknown, we dont even count it
            return;
        }

        Result abstraction = dto.getAbstraction(DTProjectHealthStatus.class);
        // A DAMAGED filter entry matches through the health status, not the type id, so a damaged
        // project of any supported kind counts for it.
        if (allowedTypes != null && !Arrays.any(allowedTypes, a -> {
            if (a == ProjectType.DAMAGED && abstraction.isOk()) {
                // special case: its broken regardless of model kind?
                return ((DTProjectHealthStatus) abstraction.get()).getValue() == DTProjectHealthStatus.ProjectHealthStatus.DAMAGED;
            }
            return a.getId().equals(projectType);
        })) {
            return;
        }

        ProjectType type = ProjectType.fromId(projectType);
        ProjectCategory category = ProjectCategory.fromType(type);
        // A project is counted only if its id maps to both a ProjectType and a ProjectCategory.
        if (type != null && category != null) {
            Collections.incrementAndGet(map, category);
        }
    }


    private void refreshRemote(int currentTag) {
        Optional<ISourceManager.ISource> source = SM.get().getSourceBySourceId("SourceCWCloud");
        if (!source.isPresent()) {
            LoggerFactory.getLogger(getClass()).warn("the source {} has not been configured", "SourceCWCloud");
            // Even without a configured cloud source the tag must complete, or the refresh would
            // never send onUpdateStop.
            checkStop(currentTag);
        } else {
            // A failed online check is treated as no Internet. A successful check that returns
            // false means reachable but not logged in. Either way the remote list is set empty, so
            // the tag still completes.
            source.get()
                    .isOnline(mContextProvider, true)
                    .whenDone(Exec.inMain(), result -> {
                        if (result.isOk()) {
                            if (!result.get()) {
                                setRemote(currentTag, new ArrayList<>(), RemoteState.NOT_LOGGED_IN);
                            } else {
                                queryOnline(currentTag);
                            }
                        } else {
                            setRemote(currentTag, new ArrayList<>(), RemoteState.NO_INTERNET);
                        }
                        return result;
                    });
        }
    }

    private void queryOnline(int currentTag) {
        mServiceProjects.listRemoteProjects().whenDone(Exec.inMain(), result -> {
            if (result.logErr().isOk()) {
                List<DTO> mClouds = new ArrayList<>(result.get().size());
                for (CMPProject p : result.get()) {
                    Optional<DTO> dto = CFWAClientMetaInfo.createOnlineDTO(p);
                    if (dto.isPresent()) {
                        Integer uploadpercent = p.getUploadPercent();
                        // Only fully uploaded projects (100%) are listed. A null percentage is
                        // skipped as well.
                        if (uploadpercent == null || uploadpercent != 100) {
                            LoggerFactory.getLogger(getClass()).info("ignoring {} @ {}%upload", p.getId(), uploadpercent);
                        } else {
                            mClouds.add(dto.get());
                        }
                    }
                }
                setRemote(currentTag, mClouds, RemoteState.LOGGED_IN);
            } else {
                // A listing failure is reported as NO_INTERNET with an empty list, which also
                // completes the tag.
                setRemote(currentTag, new ArrayList<>(), RemoteState.NO_INTERNET);
            }
            return result;
        }).logErr();
    }

    private void refreshLocal(int currentTag) {
        Task.create(Exec.inBackground(), () -> {
            Result<DataSource, DSErr> ids = mServiceProjects.getWorkspace().getIndex();
            if (ids.hasErr()) {
                return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Failed, ids.getErr()));
            }

            // Only projects with Normal status are listed. Damaged projects are fetched in a
            // second query and appended to this list.
            Result<List<DTO>, DSErr> res = DS.list(ids.get(), DSQuery.Query.create(
                    DSQuery.ProjectionBuilder.all(), DSQuery.FilterBuilder.declare().where(DTProjectStatus.class).is(DTProjectStatus.ProjectStatus.Normal).finish(), DSQuery.SortingBuilder.none()));
            if (res.hasErr()) {
                Log.d(getClass(), String.format("failed local update"), res.getErr().asException());
                return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Failed, res.getErr()));
            }


            Log.d(getClass(), String.format("%d local projects", res.get().size()));
            Result<List<DTO>, DSErr> damaged = DS.list(ids.get(), DSQuery.Query.create(
                    DSQuery.ProjectionBuilder.all(), DSQuery.FilterBuilder.declare().where(DTProjectHealthStatus.class).is(DTProjectHealthStatus.ProjectHealthStatus.DAMAGED).finish(), DSQuery.SortingBuilder.none()));
            // A failure of the damaged query is ignored, and the Normal list is still delivered.
            if (damaged.isOk()) {
                res.get().addAll(damaged.get()); // damaged may be not accessible atm
            }


            return Result.ok(res.get());
        }).assertOk()
                .whenDone(Exec.inMain(), (res) -> {
                    setLocal(currentTag, res.get());
                    return Result.none();
                });


    }


    /**
     * Tracks the two halves, local and remote, of one refresh by their tags.
     */
    private static class PendingRefresh {

        final int t0;
        final int t1;
        private boolean doneT0;
        private boolean doneT1;

        PendingRefresh(int t0, int t1) {
            this.t0 = t0;
            this.t1 = t1;
        }

        void complete(int tag) {
            if (tag == t0) {
                doneT0 = true;
            } else if (tag == t1) {
                doneT1 = true;
            } else {
                throw new Panic();
            }
        }

        boolean isComplete() {
            return doneT0 && doneT1;
        }

        boolean contains(int tag) {
            return t0 == tag || t1 == tag;
        }

    }
}

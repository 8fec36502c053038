/*
 * Turns project records pushed by a ProjectsDataSet into an ordered list of row models for an
 * Android list, and builds a row view for each one. The constructor registers a listener whose
 * callbacks store the latest local or remote records and call updateModel. updateModel filters by
 * visible type, sorts newest first, appends damaged projects, adds a cloud teaser row and, when
 * nothing else remains, an empty-state row, then notifies the list. getItemViewType picks a row's
 * view type from its record's data source id, and getView reuses or creates the matching view.
 * destroy must be called to unregister the listener from the data set.
 */
package de.brilaro.cewe.applib.core.ui.task.workspace;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import de.brilaro.android.core.ui.model.IAdapterViewSize;
import de.brilaro.android.sourcemanager.SM;
import de.brilaro.cewe.applib.core.analytics.AbsAnalyticsCewe;
import de.brilaro.cewe.applib.core.service.projects.ServiceProjects;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.ProjectType;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.core.collections.Collections;
import de.brilaro.projectmanager.meta.DTProjectHealthStatus;
import de.brilaro.projectmanager.meta.DTProjectType;

import java.util.ArrayList;
import java.util.List;

import std.Destroyable;
import std.Lang;
import std.Panic;
import std.concurrent.Exec;
import std.datasource.DTO;
import std.datasource.DTOBuilder;
import std.datasource.abstractions.dao.DTCount;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTLastMod;
import std.datasource.abstractions.dao.Id;

public class AdapterProjects extends BaseAdapter implements IAdapterViewSize, Destroyable {


    /**
     * Which projects are shown: local ones, online ones or both.
     */
    public enum ViewMode {
        ALL, LOCAL, ONLINE
    }


    public static final String CMP_DTO_ID_VIEW_LOGIN = "cmp-login";
    public static final String DTO_ID_VIEW_EMPTY = "no-projects";
    /**
     * View type values 0 to 3 must stay distinct and below getViewTypeCount, because the list uses
     * them as indexes into its view recycler.
     */
    private static final int VT_TEASER = 0;
    protected static final int VT_PROJECT_ONLINE = 1;
    protected static final int VT_PROJECT_OFFLINE = 2;
    protected static final int VT_PROJECTS_EMPTY = 3;

    /**
     * Latest records reported by the data set. The listener replaces them whole, and updateModel
     * rereads both lists on every rebuild.
     */
    private java.util.List<DTO> mAllProjectsLocal = Collections.emptyList();
    private java.util.List<DTO> mAllProjectsRemote = Collections.emptyList();

    /**
     * Defaults to LOCAL, so remote rows and the teaser appear only after setViewMode(ALL) or
     * setViewMode(ONLINE).
     */
    private ViewMode mViewMode = ViewMode.LOCAL;
    /**
     * Rows currently shown. updateModel replaces the whole list, and getCount, getItem and
     * getItemViewType all read it.
     */
    private List<ViewModel> mProjects;
    private final AbsAnalyticsCewe mAnalytics;
    private ViewModel.ViewModelMode mProjectViewModelMode;
    private Runnable mOnClickLogout;
    private final AdapterPageWorkspace.MobileWarningInfoProvider mMobileWarnerInfoProvider;
    private final ViewProjectsWithoutTabs.ListenerOnEmptyProjectsShown mListenerOnEmptyProjectsShown;
    private final ProjectsDataSet mProjectsDataSet;
    private ProjectType[] mVisibleTypes;
    private ProjectsDataSet.RemoteState mHeadlineState;
    private final ProjectsDataSet.ProjectDataSetSourceListener mDataSetListener;
    private final CWWorkspace mWorkspace;
    private final ServiceProjects mServiceProjects;


    public AdapterProjects(ProjectsDataSet projectsDataSet, AbsAnalyticsCewe analytics, AdapterPageWorkspace.MobileWarningInfoProvider
            mobileWarningInfoProvider,
                           ViewProjectsWithoutTabs.ListenerOnEmptyProjectsShown projectViewsListener,
                           ProjectType... projectTypes
    ) {
        mVisibleTypes = projectTypes;
        mProjects = new ArrayList<>();
        mProjectsDataSet = projectsDataSet;
        mProjectViewModelMode = ViewModel.ViewModelMode.NORMAL;
        mAnalytics = analytics;
        mHeadlineState = ProjectsDataSet.RemoteState.UNKOWN;
        mMobileWarnerInfoProvider = mobileWarningInfoProvider;
        mListenerOnEmptyProjectsShown = projectViewsListener;
        mWorkspace = projectsDataSet.getServiceProjects().getWorkspace();
        mServiceProjects = projectsDataSet.getServiceProjects();

        // updateModel asserts it runs on the main thread, so the data set must deliver these
        // callbacks there. Remote updates also carry the state shown in the teaser headline.
        mDataSetListener = new ProjectsDataSet.ProjectDataSetSourceListener() {
            @Override
            public void onUpdatedLocal(java.util.List<DTO> dtos) {
                mAllProjectsLocal = Collections.newList(dtos);
                updateModel();
            }

            @Override
            public void onUpdatedRemote(java.util.List<DTO> dtos, ProjectsDataSet.RemoteState remoteState) {
                mAllProjectsRemote = Collections.newList(dtos);
                mHeadlineState = remoteState;

                updateModel();
            }

            @Override
            public void onUpdateStart() {

            }

            @Override
            public void onUpdateStop() {

            }
        };

        mProjectsDataSet.addListener(mDataSetListener);
        // Replaces the UNKOWN set above with the data set's current state, so a teaser built
        // before the first remote callback shows it.
        mHeadlineState = mProjectsDataSet.getRemoteState();

        // Both record lists are still empty here, so the first layout shows only the empty-state
        // row until data arrives.
        updateModel();
    }

    public void refresh() {
        // The reset reaches the teaser only on the next updateModel, which runs when the data set
        // reports back, because refresh itself does not rebuild rows.
        mHeadlineState = ProjectsDataSet.RemoteState.UNKOWN;
        mProjectsDataSet.refresh();
    }

    public void refresh(boolean localOnly, boolean notForSale) {
        mHeadlineState = ProjectsDataSet.RemoteState.UNKOWN;
        mProjectsDataSet.refresh(localOnly, notForSale);
    }

    /**
     * Keeps the non-damaged records whose type id matches a visible type and sorts them newest
     * first. If DAMAGED is visible, it then appends every damaged record in source order, whatever
     * its type.
     */
    private List<ViewModel> filterViewModels(List<DTO> source) {
        List<ViewModel> modelList = new ArrayList<>(source.size());

        for (DTO dto : source) {
            String typeId = dto.get(DTProjectType.class, "");
            DTProjectHealthStatus.ProjectHealthStatus healthStatus = dto
                    .get(DTProjectHealthStatus.class, null);

            for (ProjectType t : mVisibleTypes) {
                if (typeId.equals(t.getId())) {
                    // A record without a health status reads as null here, so it counts as not
                    // damaged and is shown.
                    if (healthStatus != DTProjectHealthStatus.ProjectHealthStatus.DAMAGED) {
                        modelList.add(new ViewModel(dto, mProjectViewModelMode));
                    }
                }
            }
        }

        // compare(o2, o1) reverses the order: modification times 100, 300 and 200 come out as 300,
        // 200, 100. Records without DTLastMod use 0 and sort last.
        java.util.Collections.sort(modelList, (o1, o2) -> Lang
                .compare(o2.getDTO().get(DTLastMod.class, 0l),
                        o1.getDTO().get(DTLastMod.class, 0l)));

        for (ProjectType projType : mVisibleTypes) {
            if (projType == ProjectType.DAMAGED) {
                for (DTO dto : source) {
                    DTProjectHealthStatus.ProjectHealthStatus healthStatus = dto
                            .get(DTProjectHealthStatus.class, null);
                    if (healthStatus == DTProjectHealthStatus.ProjectHealthStatus.DAMAGED) {
                        modelList.add(new ViewModel(dto, mProjectViewModelMode));
                    }
                }
            }
        }

        return modelList;
    }

    public void setOnClickLogout(Runnable onClickLogout) {
        mOnClickLogout = onClickLogout;
    }

    public void updateModel() {
        Exec.assertMainThread();
        // Rows are appended in this order: local projects, then remote projects, then the teaser.
        List<ViewModel> models = new ArrayList<>();
        boolean hasCMP = false;
        if (mViewMode == ViewMode.ALL || mViewMode == ViewMode.LOCAL) {
            models.addAll(filterViewModels(mAllProjectsLocal));
        }

        // Remote rows and the teaser exist only while a source with id "SourceCWCloud" is
        // registered.
        if (SM.get().getSourceBySourceId("SourceCWCloud").isPresent()) {


            // For the filtering of projects we need a list of ViewModels
            List<ViewModel> onlineProjectsModels = filterViewModels(mAllProjectsRemote);

            // The teaser record carries the headline state and the number of remote rows left
            // after filtering, even when that number is zero.
            DTO cmp = DTOBuilder.define(CMP_DTO_ID_VIEW_LOGIN)
                    .put(DTId.class, new DTId(Id.createEmpty(CMP_DTO_ID_VIEW_LOGIN)))
                    .put(ViewCMP.DTHeadlineState.class, new ViewCMP.DTHeadlineState
                            (mHeadlineState))
                    .put(DTCount.class, new DTCount(Long.valueOf(onlineProjectsModels.size())))
                    .create();

            // The teaser is built in every mode but added only in ALL or ONLINE mode.
            if (mViewMode == ViewMode.ALL || mViewMode == ViewMode.ONLINE) {
                hasCMP = true;
                models.addAll(onlineProjectsModels);
                models.add(new ViewModel(cmp, mProjectViewModelMode));
            }
        }

        // && binds tighter than ||. Example: in ONLINE mode with no remote rows, models is
        // [teaser], its size is 1 and hasCMP is true, so the empty row is inserted before it,
        // giving [empty, teaser].
        if (models.isEmpty() || models.size() == 1 && hasCMP) {

            DTO empty = DTOBuilder.define(DTO_ID_VIEW_EMPTY)
                    .put(DTId.class, new DTId(Id.createEmpty(DTO_ID_VIEW_EMPTY)))
                    .create();

            models.add(0, new ViewModel(empty, mProjectViewModelMode));
        }

        mProjects = models;
        for (ViewModel vm : mProjects) {
            vm.setViewMode(mProjectViewModelMode);
        }
        notifyDataSetChanged();
    }

    private ServiceProjects getServiceProjects() {
        return mServiceProjects;
    }

    private CWWorkspace getWorkspace() {
        return mWorkspace;
    }


    public AbsAnalyticsCewe getAnalytics() {
        return mAnalytics;
    }


    @Override
    public void destroy() {
        // Without this call the data set keeps this adapter registered and keeps rebuilding its
        // rows.
        mProjectsDataSet.removeListener(mDataSetListener);
    }


    @Override
    public int getCount() {
        return mProjects.size();
    }

    @Override
    public ViewModel getItem(int position) {
        return mProjects.get(position);
    }

    @Override
    public long getItemId(int position) {
        ViewModel pm = getItem(position);
        return pm.getDTO().get(DTId.class, null).hashCode();
    }


    @Override
    public int getItemViewType(int position) {
        ViewModel project = mProjects.get(position);

        // The teaser and empty rows are recognized by the ids they were defined with in
        // updateModel. Records from "cmp-only-project" get the remote view, and every other source
        // gets the local view.
        if (project.getDTO().getDataSourceId().equals(AdapterProjects.CMP_DTO_ID_VIEW_LOGIN)) {
            return VT_TEASER;
        }
        if (project.getDTO().getDataSourceId().equals("cmp-only-project")) {
            return VT_PROJECT_ONLINE;
        }
        if (project.getDTO().getDataSourceId().equals(AdapterProjects.DTO_ID_VIEW_EMPTY)) {
            return VT_PROJECTS_EMPTY;
        }
        return VT_PROJECT_OFFLINE;
    }

    @Override
    public int getViewTypeCount() {
        // Must match the four VT_ constants returned by getItemViewType.
        return 4;
    }


    @Override
    public View getSize(int position, View convertView, ViewGroup parent) {
        switch (getItemViewType(position)) {
            case VT_PROJECTS_EMPTY:
                ViewProjectsEmpty viewProjectsEmpty = (ViewProjectsEmpty) convertView;
                if (viewProjectsEmpty == null) {
                    viewProjectsEmpty = new ViewProjectsEmpty(parent.getContext(), mViewMode);
                }
                return viewProjectsEmpty;
            case VT_PROJECT_OFFLINE:
                ViewProjectLocal viewProject = (ViewProjectLocal) convertView;
                if (viewProject == null) {
                    viewProject = new ViewProjectLocal(parent.getContext(), mAnalytics, getServiceProjects(), mMobileWarnerInfoProvider,
                            mProjectsDataSet);
                }
                return viewProject;
            case VT_PROJECT_ONLINE:
                ViewProjectRemote viewProjectRemote = (ViewProjectRemote) convertView;
                if (viewProjectRemote == null) {
                    viewProjectRemote = new ViewProjectRemote(parent.getContext(), mAnalytics,
                            getServiceProjects(),
                            mMobileWarnerInfoProvider, mProjectsDataSet);
                }

                return viewProjectRemote;
            case VT_TEASER:
                ViewCMP viewTeaser = (ViewCMP) convertView;
                if (viewTeaser == null) {
                    viewTeaser = new ViewCMP(mProjectsDataSet.getContextProvider(), this);
                }
                viewTeaser.setModel(getItem(position));

                return viewTeaser;
        }
        // Unreachable while getItemViewType returns only the four handled constants.
        throw new Panic();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewModel project = getItem(position);

        // The list hands back only a convertView of the same view type, so each cast matches the
        // case it is in.
        switch (getItemViewType(position)) {
            case VT_PROJECTS_EMPTY:
                ViewProjectsEmpty viewProjectsEmpty = (ViewProjectsEmpty) convertView;
                if (viewProjectsEmpty == null) {
                    viewProjectsEmpty = new ViewProjectsEmpty(parent.getContext(), mViewMode);
                }
                viewProjectsEmpty.setModel(project);
                // Fires every time the empty row is bound, which may happen several times while it
                // stays on screen.
                ViewProjectsWithoutTabs.ListenerOnEmptyProjectsShown listener = mListenerOnEmptyProjectsShown;
                if (listener != null) {
                    listener.onEmptyProjectsViewShown();
                }
                return viewProjectsEmpty;
            case VT_PROJECT_OFFLINE:
                ViewProjectLocal viewProject = (ViewProjectLocal) convertView;
                if (viewProject == null) {
                    viewProject = new ViewProjectLocal(parent.getContext(), mAnalytics, getServiceProjects(), mMobileWarnerInfoProvider,
                            mProjectsDataSet);
                }
                viewProject.setModel(project);
                viewProject.setTag(project);
                return viewProject;
            case VT_PROJECT_ONLINE:
                ViewProjectRemote viewProjectRemote = (ViewProjectRemote) convertView;
                if (viewProjectRemote == null) {
                    viewProjectRemote = new ViewProjectRemote(parent.getContext(), mAnalytics,
                            getServiceProjects(),
                            mMobileWarnerInfoProvider, mProjectsDataSet);
                }

                viewProjectRemote.setModel(project);
                return viewProjectRemote;
            case VT_TEASER:
                ViewCMP viewTeaser = (ViewCMP) convertView;
                if (viewTeaser == null) {
                    viewTeaser = new ViewCMP(mProjectsDataSet.getContextProvider(), this);
                }
                viewTeaser.setModel(getItem(position));
                // Reads mOnClickLogout at click time, so a callback set after binding still takes
                // effect. A null callback makes the click do nothing.
                viewTeaser.setOnClickLogout(() -> {
                    Runnable onClickLogout = mOnClickLogout;
                    if (onClickLogout != null) {
                        onClickLogout.run();
                    }
                });
                return viewTeaser;
        }
        throw new Panic();

    }

    public ViewModel.ViewModelMode getProjectViewModelMode() {
        return mProjectViewModelMode;
    }

    public void setProjectViewModelMode(ViewModel.ViewModelMode projectViewModelMode) {
        Exec.assertMainThread();
        mProjectViewModelMode = projectViewModelMode;
        // Rebuilds the rows so every one of them picks up the new mode.
        updateModel();
    }

    public void setViewMode(ViewMode viewMode) {
        mViewMode = viewMode;
        // updateModel asserts the main thread, so this setter must also be called there.
        updateModel();
    }

    public void setVisibleTypes(ProjectType[] visibleTypes) {
        // Does not rebuild the rows: the new types apply only at the next updateModel, which runs
        // on a data update, setViewMode or setProjectViewModelMode.
        mVisibleTypes = visibleTypes;
    }

    public ProjectType[] getVisibleTypes() {
        return mVisibleTypes;
    }
}

/*
 * A frame view that shows the project workspace. It waits until it is attached and visible on
 * screen, then builds a projects data set, subscribes to progress broadcasts from the project
 * service, and swaps its single child between a please-wait view and a project list view. Job
 * status changes, per project and on the import-all channel, trigger data set refreshes on the
 * main thread. When a refresh ends, checkProjects picks the view mode and updateUI shows it. A
 * static handler shared by all instances posts system notifications for finished upload and export
 * jobs, and the action bar's filter popup narrows mSupportedProjectTypes.
 */
package de.brilaro.cewe.applib.core.ui.task.workspace;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.app.NotificationCompat;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.layouts.LayoutFrame;
import de.brilaro.android.core.ui.lifecycle.ViewPleaseWait;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.analytics.AbsAnalyticsCewe;
import de.brilaro.cewe.applib.core.modules.CWMAnalytics;
import de.brilaro.cewe.applib.core.service.projects.ProjectJobImportAll;
import de.brilaro.cewe.applib.core.service.projects.QueueJobKind;
import de.brilaro.cewe.applib.core.service.projects.QueueJobStatus;
import de.brilaro.cewe.applib.core.service.projects.ServiceProjectProgress;
import de.brilaro.cewe.applib.core.service.projects.ServiceProjects;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.ProjectType;
import de.brilaro.cewe.applib.core.ui.views.IActionBarConfigurable;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.core.collections.Arrays;
import de.brilaro.core.log.Log;
import de.brilaro.core.mbus.MessageBusFactory;
import de.brilaro.projectmanager.meta.DTProjectHealthStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import std.Function;
import std.Panic;
import std.Result;
import std.concurrent.Exec;
import std.concurrent.Task;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.abstractions.dao.DTDisplayName;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.Id;

public class ViewWorkspace extends LayoutFrame implements IActionBarConfigurable {
    /**
     * Callback for the action bar's hierarchy-up action; setupActionBar ignores its boolean
     * result.
     */
    public interface IBackButtonClickListener {
        boolean onBackButtonClick();
    }

    /**
     * WAIT shows a please-wait view; SINGLE_LIST and NO_PROJECTS both show the same project list
     * view and differ only in how checkProjects chose them.
     */
    private enum WSViewMode {WAIT, SINGLE_LIST, NO_PROJECTS}

    private MenuItem mItemFilter;
    private MenuItem mItemRemoveFilter;
    /**
     * True while a category or damaged filter narrows mSupportedProjectTypes; it decides which of
     * the two filter menu items is visible and is cleared when the popup closes without a pick.
     */
    private boolean mFiltered = false;

    private ServiceProjects mServiceProjects;
    /**
     * Scratch rectangle for getGlobalVisibleRect; only that call's boolean result is used.
     */
    protected Rect mTrashRect = new Rect();

    /**
     * Static map of the notification handler's subscription handles, keyed by project id and
     * shared by every instance, so a project already subscribed by an earlier workspace view is
     * not subscribed again.
     */
    private static final TreeMap<String, Long>    mNotificationHandles = new TreeMap<>();
    /**
     * Per-instance handles of mProgressListener subscriptions, keyed by project id; an entry is
     * dropped after a successful, uncancelled delete job.
     */
    private final        TreeMap<String, Long>    mProgressHandles     = new TreeMap<>();
    private              ServiceProjectProgress   mProgressListener;
    /**
     * Static and created by the first init only; each later init re-points it to the current
     * activity through setContext.
     */
    private static       ProjectNotificationHandler mNotificationHandler;

    /**
     * Project types the list currently shows: all supported types, or the subset picked in the
     * filter popup, or the single DAMAGED type.
     */
    private ProjectType[] mSupportedProjectTypes;

    private UIController mController;

    /**
     * Set by enterActionMode and cleared by exitActionMode, which onDetachedFromWindow also calls
     * while this flag is set.
     */
    private boolean mIsActionModeActive;

    private WSViewMode mViewMode;

    /**
     * Set once init is posted; it stops the visibility polling and keeps init from being posted a
     * second time.
     */
    private boolean mConstructed = false;
    private IBackButtonClickListener mBackButtonClickListener;
    private ViewProjectsWithoutTabs mContentView;
    /**
     * Handle of the import-all subscription made in init and released in onDetachedFromWindow.
     */
    private long                    mImportAllSubscription;
    ImportAllListener mImportAll = new ImportAllListener();
    private ProjectsDataSet    mProjectsDataSet;
    /**
     * Whether any part of the view was on screen at the last visibility check; dispatchDraw draws
     * children only when true.
     */
    protected boolean mVisible         = false;
    protected boolean mAttachedToWindow = false;
    private   AbsAnalyticsCewe mAnalyticsCewe;

    /**
     * Only starts visibility polling; the data set, listeners and content view are built later in
     * init.
     */
    public ViewWorkspace(UIController controller, ServiceProjects serviceProjects
            , IBackButtonClickListener backButtonListener) {
        super(controller.getContext());
        mController = controller;
        mServiceProjects = serviceProjects;
        mBackButtonClickListener = backButtonListener;
        Log.d(getClass(), String.format("constructed"));
        checkVisibilityAndStartLoading();
    }

    /**
     * mVisible changes only in checkVisibilityAndStartLoading, which calls invalidate on each
     * change so this method runs again with the new value.
     */
    @Override protected void dispatchDraw(Canvas canvas) {
        if(mVisible) {
            super.dispatchDraw(canvas);
        }
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mAttachedToWindow = true;
    }

    /**
     * Ends action mode before detaching and drops the import-all subscription.
     */
    @Override protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if(mIsActionModeActive) {
            exitActionMode();
        }
        MessageBusFactory.getStandardBroadcastingBus().unsubscribe(mImportAllSubscription);
        mAttachedToWindow = false;
    }

    /**
     * Samples on-screen visibility and redraws when it flips. When visible and attached it posts
     * init once. While not visible and not yet constructed it re-posts itself every 50 ms, so a
     * view that stays off screen for 200 ms is checked about four more times.
     */
    protected synchronized void checkVisibilityAndStartLoading() {
        boolean isVisible = getGlobalVisibleRect(mTrashRect);
        if(isVisible != mVisible) {
            invalidate();
        }
        mVisible = isVisible;

        if(mVisible && !mConstructed) {
            if(mAttachedToWindow) {
                // The flag is set before posting, so a call that runs before init does cannot post
                // init a second time.
                mConstructed = true;
                mController.post(this::init);
            }
        } else if(!mConstructed) {
            // poll again until the view becomes visible
            mController.postDelayed(this::checkVisibilityAndStartLoading, 50);
        }
    }

    /**
     * Runs once on the controller's thread. It registers the data set listener, the import-all
     * subscription and mProgressListener, shows the wait view, and only then starts the first
     * refresh. setupHandler subscribes whatever mProgressListener holds when deltas arrive, so
     * mProgressListener must be assigned before that refresh.
     */
    private void init() {
        Log.d(getClass(), "became visible - initialzing...");
        if(mNotificationHandler == null) {
            mNotificationHandler = new ProjectNotificationHandler(mController.getActivity()
                    , mServiceProjects);
        }
        // The handler is static, so it is pointed at the current activity even when an earlier
        // instance created it.
        mNotificationHandler.setContext(mController.getActivity());

        final int backgroundColor = getContext().getResources().getColor(R.color.background);
        setBackgroundColor(backgroundColor);
        // Starting in WAIT makes the updateUI call below show the please-wait view until the first
        // refresh stops.
        mViewMode = WSViewMode.WAIT;

        mAnalyticsCewe = mController.getCEWE().getModule(CWMAnalytics.class).getAnalytics();
        mSupportedProjectTypes = getSupportedProjectTypes(getContext(), mServiceProjects);
        mProjectsDataSet = new ProjectsDataSet(mServiceProjects, mController);
        mProjectsDataSet.addListener(new ProjectsDataSet.ProjectDataSetSourceListener() {
            @Override public void onUpdateStart() {
                if(mContentView != null) {
                    mContentView.setBusy(true);
                }
            }

            // Subscribes both mProgressListener and the shared notification handler to the
            // project's broadcast channel, each at most once per id, using the handle maps as
            // guards.
            void setupHandler(String id) {
                if(mProgressHandles.get(id) == null) {
                    final long l = MessageBusFactory.getStandardBroadcastingBus()
                            .subscribeWeakly(mServiceProjects.getBroadcastingId(id)
                                    , ServiceProjectProgress.class, mProgressListener);
                    mProgressHandles.put(id, l);
                }
                if(mNotificationHandles.get(id) == null) {
                    final long l = MessageBusFactory.getStandardBroadcastingBus()
                            .subscribeWeakly(mServiceProjects.getBroadcastingId(id)
                                    , ServiceProjectProgress.class, mNotificationHandler);
                    mNotificationHandles.put(id, l);
                }
            }

            @Override public void onUpdatedLocal(List<DTO> deltas) {
                for(DTO dto : deltas) {
                    // Local deltas take the last segment of the DTO id as the project id, while
                    // remote deltas below take the first segment.
                    String id = dto.get(DTId.class).get().getLastSegment();
                    setupHandler(id);
                }
            }

            @Override public void onUpdatedRemote(List<DTO> deltas, ProjectsDataSet.RemoteState remoteState) {
                for(DTO dto : deltas) {
                    String id = dto.get(DTId.class).get().getSegment(0);
                    setupHandler(id);
                }
            }

            // Passing true means an empty data set now counts as loaded and becomes NO_PROJECTS
            // instead of staying in WAIT.
            @Override public void onUpdateStop() {
                if(mContentView != null) {
                    mContentView.setBusy(false);
                }
                checkProjects(true);
            }
        });

        // Import-all progress is broadcast on the channel keyed by
        // ProjectJobImportAll.DUMMY_PROJECT_ID rather than on a real project's channel.
        mImportAllSubscription = MessageBusFactory.getStandardBroadcastingBus()
                .subscribeWeakly(mServiceProjects.getBroadcastingId(ProjectJobImportAll.DUMMY_PROJECT_ID)
                        , ServiceProjectProgress.class, mImportAll);

        // Counts status changes. A delete passes true to delete() only if no other change arrived
        // before its main-thread task ran; for example, two quick changes get seq 1 and 2, so the
        // first task sees a counter of 2 and passes false.
        AtomicInteger refreshSeq = new AtomicInteger();
        mProgressListener = new ServiceProjectProgress() {
            // Ids whose DELETE job was cancelled. A later successful DELETE for such an id is
            // skipped once and the id removed.
            private Set<String> mCancelledProjects = new TreeSet<>();

            @Override
            public void onProgress(String projectId, QueueJobKind jobKind, float progress) {
            }

            @Override
            public void onStatusChanged(String projectId, final QueueJobKind jobKind
                    , final QueueJobStatus newStatus) {
                final int seq = refreshSeq.incrementAndGet();

                if(newStatus == QueueJobStatus.CANCELLED && jobKind == QueueJobKind.DELETE) {
                    mCancelledProjects.add(projectId);
                }

                if(newStatus == QueueJobStatus.SUCCESS) {
                    boolean affectLocalMaster = false;
                    boolean affectRemoteMaster = false;
                    // Ids containing a hyphen are handled as remote team projects: a successful
                    // delete of one refreshes only the local side.
                    final boolean remoteTeamProject = projectId.contains("-");

                    // Maps the finished job kind to the sides to refresh. EXPORT, TERMINATE and
                    // UNKOWN leave both false but still reach refresh(false, false); any kind not
                    // listed throws Panic.
                    switch(jobKind) {
                        case IMPORT_ALL:
                        case RESTORE:
                        case CLONE:
                        case RENAME:
                        case PULL:
                            affectLocalMaster = true;
                            affectRemoteMaster = false;
                            break;
                        case PUSH:
                        case MERGE:
                            affectLocalMaster = true;
                            affectRemoteMaster = true;
                            break;
                        case DELETE:
                            affectLocalMaster = true;
                            if(!remoteTeamProject) {
                                affectRemoteMaster = true;
                            }
                            break;
                        case EXPORT:
                            break;
                        case TERMINATE:
                        case UNKOWN:
                            break;
                        default:
                            throw new Panic();
                    }

                    final boolean affectLocal = affectLocalMaster;
                    final boolean affectRemote = affectRemoteMaster;
                    // Data set changes run on the main thread; logErr logs a failed task result
                    // instead of throwing it.
                    Task.create(Exec.inMain(), () -> {
                        if(jobKind == QueueJobKind.DELETE) {
                            if (mCancelledProjects.contains(projectId)) {
                                // we cancelled that in the meantime
                                mCancelledProjects.remove(projectId);
                            } else {
                                mProjectsDataSet.delete(projectId, seq == refreshSeq.get());
                                mProgressHandles.remove(projectId);
                            }
                        }

                        mProjectsDataSet.refresh(affectLocal, affectRemote);
                        return Result.none();
                    }).logErr();
                }
            }
        };

        updateUI();

        mProjectsDataSet.refresh(true, false);
        // Starts service work whose progress comes back through the subscriptions registered
        // above.
        mServiceProjects.importAll();
        mServiceProjects.retryAll();
    }



    /**
     * Static nested class, so it holds no reference to any workspace view. It reacts only to
     * SUCCESS or FAILED of PUSH and EXPORT jobs.
     */
    private static class ProjectNotificationHandler implements ServiceProjectProgress {

        Context mContext;
        private ServiceProjects mServiceProjects;
        /**
         * Static counter, so each notification gets a new id and none replaces an earlier one.
         */
        static AtomicInteger mSeq = new AtomicInteger();

        public ProjectNotificationHandler(Context context, ServiceProjects serviceProjects) {
            mContext = context;
            mServiceProjects = serviceProjects;
        }

        @Override public void onProgress(String projectId, QueueJobKind jobKind, float progress) {

        }

        @Override
        public void onStatusChanged(String projectId, QueueJobKind jobKind, QueueJobStatus newStatus) {
            if((jobKind == QueueJobKind.PUSH || jobKind == QueueJobKind.EXPORT) ){
                switch(newStatus) {
                    case SUCCESS:
                    case FAILED:
                        notifyComplete(projectId, jobKind == QueueJobKind.PUSH, newStatus == QueueJobStatus.SUCCESS);
                        break;
                }
            }
        }

        /**
         * Returns without notifying while the workspace screen is current, or when the index or
         * the project's entry cannot be read. Icon and title depend on push versus export and on
         * success. The text is the project's display name, defaulting to an empty string, and
         * tapping opens the controller's activity class.
         */
        protected void notifyComplete(final String projectId, boolean isPush, boolean success) {
            if(UIController.getInstance(mContext).getCurrentUIS() instanceof UIS_Workspace) {
                return;
            }

            Result<DataSource, DSErr> dataSourceDSErrResult = mServiceProjects.getWorkspace().getIndex();
            if(dataSourceDSErrResult.hasErr()) {
                return;
            }

            Result<DTO, DSErr> result = DS.get(dataSourceDSErrResult.get(), Id.create(dataSourceDSErrResult.get()
                    .getId(), projectId));
            if(result.hasErr()) {
                return;
            }

            NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext)
                    .setColor(mContext.getResources().getColor(R.color.cd_main))
                    .setAutoCancel(true);

            if(isPush) {
                builder.setSmallIcon(R.drawable.ic_notification_cmp_upload);
                if(!success) {
                    builder.setContentTitle(mContext.getResources().getString(R.string.error_projects_online_upload_project));
                } else {
                    builder.setContentTitle(
                            mContext.getResources().getString(R.string.success_projects_online_upload_project));
                }
            } else {
                builder.setSmallIcon(R.drawable.ic_file_download_black);
                if(success) {
                    builder.setContentTitle(mContext.getResources().getString(R.string.export_success));
                } else {
                    builder.setContentTitle(mContext.getResources().getString(R.string.error_projects_export_project));
                }
            }

            builder.setContentText(result.get().get(DTDisplayName.class
                    , ""));


            Intent resultIntent = new Intent(mContext, UIController.getInstance(mContext).getActivity().getClass());
            // All notifications share request code 0, so FLAG_UPDATE_CURRENT updates one shared
            // PendingIntent; FLAG_ONE_SHOT lets it fire only once.
            PendingIntent resultPendingIntent = PendingIntent.getActivity(
                    mContext,
                    0,
                    resultIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT |
                            PendingIntent.FLAG_ONE_SHOT
            );
            builder.setContentIntent(resultPendingIntent);

            Notification notification = builder.build();

            NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.notify(mSeq.incrementAndGet(), notification);
        }

        public void setContext(Context context) {
            mContext = context;
        }
    }

    /**
     * Supplies the list view with scroll views bound to this workspace and its project service.
     */
    private class MyScrollViewFactory implements ProjectScrollViewFactory {
        @Override
        public AbsProjectScrollView create() {
            return new ProjectScrollView(mController
                    , ViewWorkspace.this
                    , mServiceProjects);
        }
    }

    /**
     * Non-empty grouping gives SINGLE_LIST; if it is empty, loaded picks NO_PROJECTS over WAIT.
     * For example, zero groups after onUpdateStop, which passes true, gives NO_PROJECTS.
     */
    private void checkProjects(boolean loaded) {
        if(mProjectsDataSet.groupBy().size() != 0) {
            mViewMode = WSViewMode.SINGLE_LIST;
        } else {
            if(loaded) {
                mViewMode = WSViewMode.NO_PROJECTS;
            } else {
                mViewMode = WSViewMode.WAIT;
            }
        }

        updateUI();
    }

    private void refresh() {
        mProjectsDataSet.refresh();
    }

    /**
     * Creates the list view once and reuses it, carrying its local/remote mode across calls;
     * before it exists the mode defaults to local. Each call reapplies mSupportedProjectTypes, so
     * filter changes take effect here.
     */
    private void updateUI() {
        updateFilterIcons();

        boolean localMode = mContentView != null ? mContentView.isLocalMode() : true;

        mServiceProjects.getWorkspace().getProjectModelKinds();
        new TreeSet<>(mProjectsDataSet.groupBy().keySet());

        switch(mViewMode) {
            case WAIT:
                setContentView(new ViewPleaseWait(getContext()));
                break;
            case NO_PROJECTS:
            case SINGLE_LIST:
                if(mContentView == null) {
                    mContentView = new ViewProjectsWithoutTabs(
                            getContext()
                            , new MyScrollViewFactory()
                            , mProjectsDataSet
                            , mAnalyticsCewe
                            , mSupportedProjectTypes
                            , localMode) {
                        @Override protected void onChangeViewMode(boolean isGridMode) {
                            updateFilterIcons();
                        }

                        @Override protected void onEmptyProjectsViewShown() {
                            updateFilterIcons();
                        }
                    };
                }
                mContentView.setVisibleTypes(mSupportedProjectTypes);
                if(mContentView.isLocalMode() != localMode) {
                    mContentView.setLocalMode(localMode);
                }

                setContentView(mContentView);
                break;
            default:
                throw new Panic();
        }
    }

    /**
     * Replaces the child with v, sized to fill this frame.
     */
    public void setContentView(View v) {
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        switchView(v, lp, false);
    }


    /**
     * Label for a filter menu entry. Several types share one label, such as WALLDECO, POSTER and
     * PHOTOSCREEN. A null type gets its own label, and any type not listed, DAMAGED included,
     * throws.
     */
    static String getProjectTypeName(Context context, ProjectType projectType) {
        if(projectType != null) {
            switch(projectType) {
                case PHOTOBOOK:
                    return context.getString(R.string.pl_product_photobook);
                case PUREBOOK:
                    return context.getString(R.string.pl_product_photobook_pure);
                case PRINT_CREATIVE:
                case PHOTODESK_XTCI:
                case PHOTODESK_OMS:
                    return context.getString(R.string.fotos);
                case WALLDECO:
                case POSTER:
                case PHOTOSCREEN:
                    return context.getString(R.string.st_tile_title_photoscreens);
                case CARD:
                    return context.getString(R.string.nav_cards);
                case POSTCARD:
                    return context.getString(R.string.postcard);
                case ADVENT_CALENDAR:
                case CALENDAR:
                    return context.getString(R.string.calendars);
                case MOBILECASE:
                    return context.getString(R.string.st_subtop_mobilecase);
                default:
                    throw new RuntimeException("unknown project type: " + projectType);


            }
        } else {
            return context.getString(R.string.editor_layout_imagecountall);
        }
    }

    /**
     * One type per project model kind id of the workspace, in the key order of that map.
     * PHOTODESK_OMS is skipped when no article has the InstantPrint category, so kinds A,
     * PHOTODESK_OMS and B with no such article give [A, B].
     */
    public static ProjectType[] getSupportedProjectTypes(Context context, ServiceProjects serviceProjects) {
        CWResources cewe = AbsApplicationCewe.getCeweResourcesInMain(context);
        ArrayList<String> ignore = new ArrayList<>();
        if(!cewe.getArticleProvider().hasArticleWithCategories(ArticleCategory.InstantPrint)) {
            ignore.add(ProjectType.PHOTODESK_OMS.getId());
        }

        ArrayList<ProjectType> arrayList = new ArrayList<>(serviceProjects.getWorkspace().getProjectModelKinds().size());
        for(String id : serviceProjects.getWorkspace().getProjectModelKinds().keySet()) {
            if(!ignore.contains(id)) {
                arrayList.add(ProjectType.fromId(id));
            }
        }
        return arrayList.toArray(new ProjectType[arrayList.size()]);
    }


    @Override
    public void enterActionMode() {
        mIsActionModeActive = true;
        setupActionBar();
    }

    public boolean isActionModeActive() {
        return mIsActionModeActive;
    }

    /**
     * Counts projects per category from the remote grouping while the list shows remote projects,
     * otherwise from the local grouping.
     */
    private Map<ProjectCategory, Integer> getProjectsCountByCategory(ProjectType[] supportedProjectTypes) {

        if(mContentView != null && !mContentView.isLocalMode() ) {
            return mProjectsDataSet.groupByRemote(supportedProjectTypes);
        }
        return mProjectsDataSet.groupByLocal(supportedProjectTypes);
    }

    /**
     * Registers the back, filter and remove-filter actions and a menu-creation callback, then
     * applies them. The callback keeps the two filter items so updateFilterIcons can toggle them.
     */
    public void setupActionBar() {
        if(mController == null) {
            return;
        }

        if(mBackButtonClickListener != null) {
            mController.getActionbarConfigurator().setHierarchyUpAction(R.string.nav_open,item -> {
                if(mBackButtonClickListener != null) {
                    mBackButtonClickListener.onBackButtonClick();
                }
            });
        }

        mController.getActionbarConfigurator().setActionbarMenu(R.menu.workspace);

        mController.getActionbarConfigurator().addAction(R.id.action_filter, item -> {
            // Popup-Menu
            AtomicBoolean itemSelected = new AtomicBoolean(false);
            final PopupMenu popup = new PopupMenu(getContext(), getRootView().findViewById(R.id.action_filter));

            // Closing the popup without picking an entry clears mFiltered; the click handlers set
            // itemSelected to prevent that.
            popup.setOnDismissListener(menu -> {
                if(!itemSelected.get()) {
                    mFiltered = false;
                }
            });

            // Adds an entry labelled with the first type's name and the category's project count,
            // and skips categories with zero projects. Clicking it narrows mSupportedProjectTypes
            // to the given types; for example, two projects in the category give "label (2)".
            Function<MenuItem, ProjectType[]> createMenuItem = (f) -> {
                Menu menu = popup.getMenu();
                Map<ProjectCategory, Integer> projectsByCategory = getProjectsCountByCategory(mSupportedProjectTypes);
                ProjectCategory category = ProjectCategory.fromType(f[0]);
                Integer projectCount = f != null && projectsByCategory.get(category) != null
                        ? projectsByCategory.get(category)
                        : 0;
                if(projectCount == 0) {
                    return null;
                }
                MenuItem menu_item = menu.add(ViewWorkspace.getProjectTypeName(getContext(), f != null ? f[0] : null)
                        + " (" + projectCount + ")");
                menu_item.setOnMenuItemClickListener(menuItem -> {
                    itemSelected.set(true);
                    if (f != null) {
                        mSupportedProjectTypes = f;
                    } else {
                        mSupportedProjectTypes = getSupportedProjectTypes(getContext(), mServiceProjects);
                    }
                    mFiltered = true;
                    updateUI();

                    return true;
                });
                return menu_item;
            };

            // Add own categories
            for(ProjectCategory category : ProjectCategory.values()) {
                // One candidate entry per category that has at least one type in the current
                // selection.
                ProjectType[] types = category.getTypes();

                ArrayList<ProjectType> project_types = new ArrayList<>();
                for(ProjectType projectType : types) {
                    if(Arrays.contains(mSupportedProjectTypes, projectType)) {
                        project_types.add(projectType);
                    }
                }
                if(project_types.size() > 0) {
                    createMenuItem.apply(project_types.toArray(new ProjectType[project_types.size()]));
                }
            }

            // The damaged entry appears only with a positive count; picking it shows only the
            // DAMAGED pseudo-type.
            Map<DTProjectHealthStatus.ProjectHealthStatus, Integer> projectsByHealth = mProjectsDataSet.groupByHealth();
            Integer projectCount = projectsByHealth.get(DTProjectHealthStatus.ProjectHealthStatus.DAMAGED);
            if(projectCount > 0) {
                popup.getMenu()
                        .add(getContext().getString(R.string.pm_filter_damaged_projects, Integer.toString(projectCount)))
                        .setOnMenuItemClickListener(menuItem -> {
                            itemSelected.set(true);
                            mSupportedProjectTypes = new ProjectType[]{ProjectType.DAMAGED};
                            mFiltered = true;
                            updateUI();

                            return true;
                        });
            }

            popup.show();
        });

        // Restores every supported type and hides the remove-filter item.
        mController.getActionbarConfigurator().addAction(R.id.action_remove_filter, item -> {
            resetFilter();
            updateUI();
        });

        mController.getActionbarConfigurator().setListenerOnCreateOptionsMenu(menu -> {
            mItemFilter = menu.findItem(R.id.action_filter);
            mItemRemoveFilter = menu.findItem(R.id.action_remove_filter);
            updateFilterIcons();
        });
        mController.getActionbarConfigurator().apply();
    }

    @Override
    public void exitActionMode() {
        mIsActionModeActive = false;
        if(mContentView != null) {
            mContentView.exitActionMode();
        }
    }

    /**
     * Does nothing until the options menu has supplied both items. If a filter now matches no
     * category, the filter resets itself. Otherwise the filter button is shown only when
     * unfiltered and the supported types span more than one category; for example, types in the
     * photobook and calendar categories count 2, so it shows.
     */
    protected void updateFilterIcons() {
        if(mItemFilter == null || mItemRemoveFilter == null) {
            return;
        }
        if(mFiltered && mProjectsDataSet != null &&
                getProjectsCountByCategory(mSupportedProjectTypes).keySet().isEmpty()) {
            resetFilter();
            updateUI();

            return;
        }

        ProjectType[] supportedProjectTypes = getSupportedProjectTypes(getContext(), mServiceProjects);

        // Counts categories, not types: the break stops at the first supported type of each
        // category.
        int supportedTypes = 0;
        ProjectCategory[] values = ProjectCategory.values();
        for(ProjectCategory value : values) {
            ProjectType[] types = value.getTypes();
            for(ProjectType type : types) {
                if(Arrays.contains(supportedProjectTypes, type)) {
                    supportedTypes++;
                    break;
                }
            }
        }

        if(mFiltered) {
            mItemFilter.setVisible(false);
            mItemRemoveFilter.setVisible(true);
        } else {
            mItemRemoveFilter.setVisible(false);
            if(supportedTypes > 1) {
                mItemFilter.setVisible(true);
            } else {
                mItemFilter.setVisible(false);
            }
        }
    }

    /**
     * Restores every supported type; the caller must call updateUI to show the change.
     */
    private void resetFilter() {
        mSupportedProjectTypes = getSupportedProjectTypes(getContext(), mServiceProjects);
        mFiltered = false;
        updateFilterIcons();
    }


    /**
     * Reloads the list when the activity resumes; it is skipped if init has not run yet.
     */
    public void activityOnResume() {
        if(mProjectsDataSet != null) {
            mProjectsDataSet.refresh();
        }
    }

    /**
     * Drops the workspace's index cache while the activity is paused.
     */
    public void activityOnPause() {
        mServiceProjects.getWorkspace().clearIndexCache();
    }


    /**
     * Any status change on the import-all channel, whatever its kind or status, triggers a
     * local-only refresh on the main thread.
     */
    class ImportAllListener implements ServiceProjectProgress {
        @Override
        public void onProgress(String projectId, QueueJobKind jobKind, float progress) {
        }

        @Override
        public void onStatusChanged(String projectId, QueueJobKind queueJobKind, QueueJobStatus queueJobStatus) {
            main.run(() -> {
                mProjectsDataSet.refresh(true, false);
            });
        }
    }

}

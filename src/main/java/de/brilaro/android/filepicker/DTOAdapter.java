/*
 * Shows the children of one parent id from a data source as a paged list adapter, with rows filled
 * as pages arrive from an AsyncDTOIterator. The constructor builds one of six child queries from
 * the mime filter and the sort order, then registers an observer whose handler turns each iterator
 * event into adapter state. Pages are first run through prepareEntries on a background executor,
 * then copied on the main thread by updateAllEntries into mAllEntries, a sparse array sized to the
 * iterator's estimated total. getCount, getItem and getView read that array, and a LoadingPage row
 * asks the iterator for the next page. Callers are expected to call refresh to start loading and
 * destroy on the main thread to end it, after which most accessors throw IllegalStateException.
 */
package de.brilaro.android.filepicker;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import de.brilaro.android.core.app2.service.ServicePermissions;
import de.brilaro.android.core.ui.model.IAdapterPageable;
import de.brilaro.android.core.ui.model.IAdapterViewSize;
import de.brilaro.android.core.ui.mvw.model.MVAbsAdapter;
import de.brilaro.android.core.utils.Destroyables;
import de.brilaro.android.datasourceviewgetter.IDataSourceViewGetter;
import de.brilaro.android.datasourceviewgetter.Utils;
import de.brilaro.android.sourcemanager.ContextProvider;
import de.brilaro.android.sourcemanager.ISourceManager;
import de.brilaro.core.concurrent.ListeningExecutorService;
import de.brilaro.core.concurrent.MoreExecutors;
import de.brilaro.core.concurrent.NamedThreadFactory;
import de.brilaro.core.log.Log;

import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;

import org.slf4j.LoggerFactory;

import std.Destroyable;
import std.Err;
import std.Lang;
import std.None;
import std.Panic;
import std.Result;
import std.concurrent.AsyncErr;
import std.concurrent.Exec;
import std.concurrent.Executor;
import std.concurrent.ExecutorService;
import std.concurrent.Scope;
import std.concurrent.Scopes;
import std.concurrent.Task;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.abstractions.dao.DTEntryType;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTMimeType;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.ds.DSQuery;
import std.datasource.cts.queries.Queries;
import std.datasource.cts.queries.QueryByFilterIdChildren;
import std.datasource.cts.queries.QueryByFilterIdChildrenMimeType;
import std.datasource.cts.queries.QueryByFilterIdChildrenMimeTypeSortLastModAsc;
import std.datasource.cts.queries.QueryByFilterIdChildrenMimeTypeSortLastModDsc;
import std.datasource.cts.queries.QueryByFilterIdChildrenSortLastModAsc;
import std.datasource.cts.queries.QueryByFilterIdChildrenSortLastModDsc;

class DTOAdapter extends MVAbsAdapter implements Destroyable, IAdapterPageable, IAdapterId, IAdapterViewSize {
    /**
     * Runs the iterator's page loads; built here as a single-thread pool when the caller passes
     * none.
     */
    private final ExecutorService mExec;
    /**
     * True only when mExec was created by this adapter, so destroy shuts down only executors it
     * owns and leaves shared ones running.
     */
    private final boolean mDoDestroyExecs;

    private ListeningExecutorService mVideoExecutorService;
    private final boolean mDoDestroyVideoExecutorService;

    /**
     * Entered in the constructor and left at the end of destroy; mExecScopedMain is tied to it.
     */
    private final Scope mScope;
    /**
     * Main-thread executor built with WhenOutOfScope.Ignore over mScope; login and permission
     * callbacks run through it.
     */
    private final Executor mExecScopedMain;
    private final Destroyables mDestroyables;
    /**
     * Holds only the latest page delivered by the iterator; updateAllEntries copies it into
     * mAllEntries and then clears it.
     */
    private List<DTO> mEntries;
    private final ISourceManager.ISource mSourceOfParentId;
    private final IDataSourceViewGetter<?, ?, ?, ?, ?, Object, Object> mViewGetter;
    private Handler mHandler;
    private final Id mParentId;
    private final IFilePickerLoadingViewControl mLoadingView;
    private final DataSourceAdapterListener mListener;
    private ContextProvider mContextProvider;
    private Object[] mPreparedObjects;

    static final boolean DEBUG_PAGING = false;
    /**
     * Pages through the query built in the constructor; every data change reaches this adapter
     * through its registered observer.
     */
    private final AsyncDTOIterator mIterator;

    /**
     * A random suffix makes the tag unique per instance, so two adapters sharing one loading view
     * do not enable or disable each other's loading state.
     */
    private final String REFRESH_DATA_TAG = "REFRESH_DATA_"+ UUID.randomUUID().toString();
    /**
     * Sparse window over the whole result: length is the iterator's estimated total, and slots no
     * page has filled yet stay null.
     */
    private DTO[] mAllEntries;
    private Object[] mAllPreparedObjects;
    /**
     * Starts true so getView sends no page request before the first data event; the observer
     * resets it to false on every event.
     */
    private boolean mIsRequestingNext = true;
    private boolean mIsDestroyed = false;
    private long mTimeLastRefresh;
    /**
     * One-shot callback run after the next data event and then set back to null; refresh replaces
     * it only with a non-null value.
     */
    private RunAfterNextDataEvent mRunAfterNextDataEvent;
    private ServicePermissions<?> mServicePermissions;
    private ServicePermissions.Feature[] mPermissions;
    private boolean mPrepareViewsEnabled = false;
    private static final boolean DEBUG = false;
    private String mDebugTag = "DTOAdapter";

    /**
     * Logs seconds since the last refresh with two decimals; for example, 1234 ms gives 1.23.
     */
    private void logTimer(String tag) {
        long t = System.currentTimeMillis();
        long millis = t - mTimeLastRefresh;
        String sec = String.format("%.2f", (millis / 1000f));
        Log.d(getClass(), "### DTOAdatper Time " + tag + " after last refresh: " + sec);
    }

    /**
     * Receives the signal type of the data event it ran after.
     */
    public interface RunAfterNextDataEvent {
        void run(IAsyncDTOIterator.DataSetChangedSignal signal);
    }

    private OnHasFilesChangedListener mOnHasFilesChangedListener;
    /**
     * Null until the first report, so the first updateAllEntries call with a listener set always
     * notifies it.
     */
    private Boolean mHasFiles;

    public void setDebugTag(String mDebugTag) {
        this.mDebugTag = mDebugTag;
    }

    public interface OnHasFilesChangedListener {
        void onHasFilesChanged(boolean hasFiles);
    }

    public interface DataSourceAdapterListener {
        void onError(DTOAdapter adapter, Err<?> err);
    }

    /**
     * Passes null for both executors, so the adapter creates and later shuts down its own.
     */
    public DTOAdapter(ContextProvider contextProvider, ISourceManager.ISource sourceOfParentId, IDataSourceViewGetter<View, ?, ?, ?, ?, Object, Object> viewGetter, Id parentId, IFilePickerLoadingViewControl loadingView, DataSourceAdapterListener listener, DTMimeType.MimeType.Filter filterMime, FilePickerSettings.Sorting sorting) {
        this(contextProvider, sourceOfParentId, viewGetter, parentId, loadingView, listener, filterMime, null, null, sorting);
    }

    public DTOAdapter(ContextProvider contextProvider, ISourceManager.ISource sourceOfParentId, IDataSourceViewGetter<?, ?, ?, ?, ?, Object, Object> viewGetter, Id parentId, IFilePickerLoadingViewControl loadingView, DataSourceAdapterListener listener, DTMimeType.MimeType.Filter filterMime, ExecutorService exec, ListeningExecutorService videoExecutorService, FilePickerSettings.Sorting sorting) {
        synchronized (this)  {
            // A null exec means the adapter owns the executor, which is recorded in
            // mDoDestroyExecs.
            if (exec == null) {
               mExec = Exec.newFixedThreadPool(1, "Loading Pages", 1);
               mDoDestroyExecs = true;
            } else {
                mExec = exec;
                mDoDestroyExecs = false;
            }

            if (videoExecutorService == null) {
                // Uses half the available processors, with a minimum of one thread; for example, 8
                // cores give 4 threads and 3 cores give 1.
                mVideoExecutorService = MoreExecutors.listeningDecorator(Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors() > 1 ? Runtime.getRuntime().availableProcessors() / 2 : 1, new NamedThreadFactory("viewVideoThread", 1, false)));
                mDoDestroyVideoExecutorService = true;
            } else {
                mVideoExecutorService = videoExecutorService;
                mDoDestroyVideoExecutorService = false;
            }

            // The scope must exist before mExecScopedMain is built on it.
            mScope = Scopes.enter(this);
            mExecScopedMain = Exec.inScope(Exec.inMain(), Exec.WhenOutOfScope.Ignore, mScope);
            mDestroyables = new Destroyables();
            mSourceOfParentId = sourceOfParentId;
            mViewGetter = viewGetter;

            //it is allowed to have no parent. If this is the root dataSource, then parent id is null
            mEntries = Collections.emptyList();
            mIsRequestingNext = true;
            mHandler = new Handler(Looper.getMainLooper());
            mParentId = parentId;
            mLoadingView = loadingView;
            mListener = listener;
            mContextProvider = contextProvider;



            // prepare filtering filter by the given filterMime
            if (filterMime == null) {
                // no filter given, use the filter of the source if it has one
                if (sourceOfParentId.getFilterMimeType().isPresent()) {
                    // With no explicit filter the source's own mime filter is used, if it has one;
                    // if neither exists, filterMime stays null.
                    filterMime = sourceOfParentId.getFilterMimeType().get();
                }
            } else {
                // combine the given filter with the filter of the source
                if (sourceOfParentId.getFilterMimeType().isPresent()) {
                    // When both exist they are combined with and, so an entry must pass both
                    // filters.
                    filterMime = filterMime.and(sourceOfParentId.getFilterMimeType().get());
                }
            }


            // attention: if filter is null, we also cannot filter
            DTMimeType.MimeType mimeType = filterMime != null ? filterMime.getMimeType() : null;

            // A non-null filter selects a mime-type query and null selects a plain child query. In
            // either case LastModifiedAscedning picks ascending order, DoNotSortByLastModified
            // picks unsorted, and any other value, including null, picks descending.
            DSQuery.Query query = filterMime != null
                    ? (sorting == FilePickerSettings.Sorting.LastModifiedAscedning ? Queries.getMaster(QueryByFilterIdChildrenMimeTypeSortLastModAsc.class).create(DSQuery.ProjectionBuilder.all(), parentId, mimeType) : (sorting == FilePickerSettings.Sorting.DoNotSortByLastModified ? Queries.getMaster(QueryByFilterIdChildrenMimeType.class).create(DSQuery.ProjectionBuilder.all(), parentId, mimeType) : Queries.getMaster(QueryByFilterIdChildrenMimeTypeSortLastModDsc.class).create(DSQuery.ProjectionBuilder.all(), parentId, mimeType)))
                    : (sorting == FilePickerSettings.Sorting.LastModifiedAscedning ? Queries.getMaster(QueryByFilterIdChildrenSortLastModAsc.class).create(DSQuery.ProjectionBuilder.all(), parentId) : (sorting == FilePickerSettings.Sorting.DoNotSortByLastModified ? Queries.getMaster(QueryByFilterIdChildren.class).create(DSQuery.ProjectionBuilder.all(), parentId) : Queries.getMaster(QueryByFilterIdChildrenSortLastModDsc.class).create(DSQuery.ProjectionBuilder.all(), parentId)));

            // Pages are loaded on mExec, which is either the caller's executor or the
            // single-thread pool created above.
            mIterator = new AsyncDTOIterator(mExec, sourceOfParentId.getDataSource(), query);
            // Asks for 100 entries per additional page; a data source that rejects this gets its
            // stack trace printed, and construction continues with the iterator's default.
            try {
                mIterator.setRequestAdditionalSize(100);
            } catch (IAsyncDTOIterator.UnsupportedByDataSourceException e) {
                e.printStackTrace();
            }
            // Progress arrives off the main thread, so it is posted to the main handler and shown
            // only while this adapter's loading state is still enabled.
            mIterator.setProgressCallback((progress, processedDTOs) -> {
                synchronized (DTOAdapter.this) {
                    if (mLoadingView != null) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (mLoadingView.isLoadingEnabled(REFRESH_DATA_TAG)) {
                                    mLoadingView.setProgress(REFRESH_DATA_TAG, progress,processedDTOs);
                                }
                            }
                        });
                    }
                }
            });
            // All data events run under the adapter lock, so state changes here do not interleave
            // with getView or refresh.
            mIterator.registerDataSetObserver(event -> {
                synchronized (DTOAdapter.this) {
                    // After destroy only the loading indicator is cleared, and no entries or
                    // callbacks are touched.
                    if (mIsDestroyed) {
                        mHandler.post(new Runnable() {
                                          @Override
                                          public void run() {
                                              synchronized (DTOAdapter.this) {
                                                  if (mLoadingView.isLoadingEnabled(REFRESH_DATA_TAG)) {
                                                      mLoadingView.disableLoading(REFRESH_DATA_TAG);
                                                  }
                                              }
                                          }

                                      }
                        );
                        return;
                    }
                    // Any event ends the outstanding page request, which lets the next LoadingPage
                    // row in getView request another page.
                    mIsRequestingNext = false;
                    switch (event.getType()) {
                        // Authentication and permission errors trigger a login through the source
                        // before anything is reported; any other failure is sent straight to the
                        // listener.
                        case Failed:
                            // we try login by alternative way. If login fails,
                            // then dispatch error to Listener
                            if (event.getEntries().getErr().getType() == DSErr.DSErrType.AuthenticationDenied || event.getEntries().getErr().getType() == DSErr.DSErrType.PermissionDenied) {
                                // The login task is registered in mDestroyables so destroy reaches
                                // it, and its result is handled on the scoped main executor.
                                mDestroyables.addTask(sourceOfParentId.login(mContextProvider)).whenDone(mExecScopedMain, result -> {
                                    synchronized (DTOAdapter.this) {
                                        if (result.hasErr()) {
                                            //error by login, so show first error
                                            Lang.matchTrace(result.getErr(), Lang.unmatched(value -> dispatchErrListener(result.getErr())), Lang.isInterrupt(value -> dispatchErrListener(new DSErr(DSErr.DSErrType.AuthenticationDenied, result.getErr()))));
                                            // A failed login ends this data cycle, so the pending
                                            // callback runs now with the Failed signal.
                                            if (mRunAfterNextDataEvent != null) {
                                                mRunAfterNextDataEvent.run(event.getType());
                                                mRunAfterNextDataEvent = null;
                                            }
                                        } else {
                                            // login with no error, so check error after first refresh
                                            if (event.getEntries().getErr().getType() == DSErr.DSErrType.PermissionDenied) {
                                                // Logging in does not cure PermissionDenied, so the
                                                // original error is reported. For
                                                // AuthenticationDenied the else branch calls refresh
                                                // instead and keeps the pending callback for the
                                                // retried load.
                                                dispatchErrListener(event.getEntries().getErr());
                                                if (mRunAfterNextDataEvent != null) {
                                                    mRunAfterNextDataEvent.run(event.getType());
                                                    mRunAfterNextDataEvent = null;
                                                }
                                            } else {
                                                // login with no error, no permission denied, so we make a refresh and then check errors
                                                refresh(mRunAfterNextDataEvent);
                                            }
                                        }
                                        // Returns Result.none so the whenDone chain has a value;
                                        // logErr reports any error the chain produces.
                                        return Result.none();
                                    }
                                }).logErr();
                            } else {
                                // neither AuthenticationDenied nor PermissionDenied, so we show the error
                                dispatchErrListener(event.getEntries().getErr());
                                if (mRunAfterNextDataEvent != null) {
                                    mRunAfterNextDataEvent.run(event.getType());
                                    mRunAfterNextDataEvent = null;
                                }
                            }
                            // Runs on both failure paths, including while a login is still
                            // pending.
                            mHandler.post(() -> {
                                synchronized (DTOAdapter.this) {
                                    if (mLoadingView.isLoadingEnabled(REFRESH_DATA_TAG)) {
                                        mLoadingView.disableLoading(REFRESH_DATA_TAG);
                                    }
                                }
                            });
                            break;
                        // A refresh that changed nothing still has to stop the spinner and release
                        // the pending callback.
                        case NoChanges:
                            // no new data, so we stop the loading view and run the pending callback
                            mHandler.post(() -> {
                                synchronized (DTOAdapter.this) {
                                    if (mLoadingView.isLoadingEnabled(REFRESH_DATA_TAG)) {
                                        mLoadingView.disableLoading(REFRESH_DATA_TAG);
                                    }
                                    if (mIsDestroyed) {
                                        return;
                                    }
                                    if (mRunAfterNextDataEvent != null) {
                                        mRunAfterNextDataEvent.run(event.getType());
                                        mRunAfterNextDataEvent = null;
                                    }
                                }
                            });

                            break;
                        case Invalidated:
                            // Invalidated replaces the visible data: after preparation, the page
                            // is merged and notifyDataSetChanged redraws the list. The
                            // continuation uses the plain main executor, so it checks mIsDestroyed
                            // itself.
                            prepareEntries(event.getEntries().get()).whenDone(Exec.inMain(), result -> {
                                synchronized (DTOAdapter.this) {
                                    logTimer("invalidated");
                                    if (mLoadingView.isLoadingEnabled(REFRESH_DATA_TAG)) {
                                        mLoadingView.disableLoading(REFRESH_DATA_TAG);
                                    }
                                    if (mIsDestroyed) {
                                        return Result.none();
                                    }
                                    if (result.isOk()) {
                                        // If preparation failed or was interrupted,
                                        // mPreparedObjects keeps its previous value.
                                        mPreparedObjects = result.get();
                                    }
                                    mEntries = event.getEntries().get();
                                    updateAllEntries();
                                    notifyDataSetChanged();
                                    if (mRunAfterNextDataEvent != null) {
                                        mRunAfterNextDataEvent.run(event.getType());
                                        mRunAfterNextDataEvent = null;
                                    }
                                    return Result.none();
                                }
                            });
                            break;
                        case Appended:
                            // Same steps as Invalidated, but it calls notifyDataSetAdded to signal
                            // that rows were added.
                            prepareEntries(event.getEntries().get()).whenDone(Exec.inMain(), result -> {
                                synchronized (DTOAdapter.this) {
                                    logTimer("appended");
                                    if (mLoadingView.isLoadingEnabled(REFRESH_DATA_TAG)) {
                                        mLoadingView.disableLoading(REFRESH_DATA_TAG);
                                    }
                                    if (mIsDestroyed) {
                                        return Result.none();
                                    }
                                    // only by this type of notification entries will be appended
                                    if (result.isOk()) {
                                        mPreparedObjects = result.get();
                                    }
                                    mEntries = event.getEntries().get();
                                    updateAllEntries();
                                    notifyDataSetAdded();
                                    if (mRunAfterNextDataEvent != null) {
                                        mRunAfterNextDataEvent.run(event.getType());
                                        mRunAfterNextDataEvent = null;
                                    }
                                    return Result.none();
                                }
                            });
                            break;
                        // Any signal type not handled above is treated as a programming error and
                        // throws Panic on the observer's thread.
                        default:
                            throw new Panic("implement me " + event.getType());
                    }
                }
            });
        }
    }

    /**
     * Builds an array the size of the page in which index i holds the prepared object for
     * entries.get(i). Slots stay null when preparation is disabled, for entries that are neither
     * Image nor Video, and for entries whose preparation threw.
     */
    private Task<Object[]> prepareEntries(List<DTO> entries) {
        // Runs on the limited background executor; mPrepareViewsEnabled is read when the task
        // runs, not when it is created.
        return Task.create(Exec.inLimitedBackground(), () -> {
            Object[]  preparedObjects = new Object[entries.size()];
            if (mPrepareViewsEnabled) {
                for (int i = 0; i < entries.size(); i++) {
                    // Interruption is checked once per entry and ends the task with an Interrupted
                    // error, which leaves the adapter's prepared objects unchanged.
                    if (Thread.interrupted()) {
                        return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Interrupted));
                    }
                    DTO item = entries.get(i);
                    IDataSourceViewGetter.ViewType type = Utils.getItemViewTypeEnum(item);
                    try {
                        if (type == IDataSourceViewGetter.ViewType.Image) {
                            preparedObjects[i] = mViewGetter.prepareImageObject(i, item);
                        } else if (type == IDataSourceViewGetter.ViewType.Video) {
                            preparedObjects[i] = mViewGetter.prepareVideoObject(i, item);
                        }
                    } catch (Throwable e) {
                        // One failing entry is logged and skipped, so the rest of the page is
                        // still prepared.
                        Log.e(getClass(), "Error during preparing entity: " + item.toString(), e);
                    }
                }
            }
            return Result.ok(preparedObjects);
        }).logErr();
    }

    /**
     * Returns None.NIL so it can serve as a value-returning handler inside Lang.matchTrace.
     */
    private synchronized None dispatchErrListener(Err<?> error) {
        mListener.onError(DTOAdapter.this, error);
        return None.NIL;
    }

    public synchronized Id getParentId() {
        return mParentId;
    }

    public ISourceManager.ISource getSourceOfParentId() {
        return mSourceOfParentId;
    }

    /**
     * Main thread only. The page is written starting at the iterator's count of entries before the
     * first loaded one; for example, with a total of 250 and 100 before the first, a page of 100
     * fills slots 100 to 199.
     */
    private synchronized void updateAllEntries() {
        Exec.assertMainThread();
        int index = (int) mIterator.getEstimatedSizeTillFirst();
        int length = (int) mIterator.getEstimatedSizeTotal();
        // If the estimated total changed, both arrays are reallocated and the page is written from
        // slot 0, which drops all earlier pages.
        if (mAllEntries == null || length != mAllEntries.length) {
            mAllEntries = new DTO[length];
            mAllPreparedObjects = new Object[length];
            index = 0;
        }

        boolean hasFiles = false;

        // mPreparedObjects must be at least as long as mEntries, which holds when both come from
        // the same page.
        for (int i = 0; i < mEntries.size(); i++) {
            DTO item = mEntries.get(i);
            mAllEntries[index] = item;
            mAllPreparedObjects[index] = mPreparedObjects[i];
            index++;
        }
        // Both page buffers are emptied once they are copied, so the next event starts fresh.
        mEntries.clear();
        mPreparedObjects = null;
        if (mOnHasFilesChangedListener != null) {
            // Every filled slot in mAllEntries is read here; slots that no page has filled yet are skipped.
            // The listener fires only when the value differs from the last one reported; the first
            // call (mHasFiles null) always fires.
            for (DTO entry : mAllEntries) {
                if (entry != null && entry.get(DTEntryType.class).get() == DTEntryType.EntryType.Regular) {
                    hasFiles = true;
                    break;
                }
            }
            if (mHasFiles != null && mHasFiles == hasFiles) {
                return;
            }
            mHasFiles = hasFiles;
            mOnHasFilesChangedListener.onHasFilesChanged(hasFiles);
        }
    }

    public synchronized void requireFeatures(ServicePermissions<?> servicePermissions, ServicePermissions.Feature... permissions) {
        mServicePermissions = servicePermissions;
        mPermissions = permissions;
    }


    /**
     * Enables the loading indicator and starts a reload. A null callback leaves any earlier
     * pending callback in place.
     */
    public synchronized void refresh(RunAfterNextDataEvent runAfterNextDataEvent) {
        mTimeLastRefresh = System.currentTimeMillis();

        (new Handler(Looper.getMainLooper())).post(() -> {
            // The enable step is posted to the main thread, so it can run after the data event has
            // already been handled.
            if (!mLoadingView.isLoadingEnabled(REFRESH_DATA_TAG)) {
                mLoadingView.enabledLoading(REFRESH_DATA_TAG, true, true);
            }
        });
        // Refresh can be called repeatedly; only the most recent non-null callback is kept.
        if (runAfterNextDataEvent != null) {
            mRunAfterNextDataEvent = runAfterNextDataEvent;
        }
        // if features are required, refresh only once each permission is granted
        if (mServicePermissions != null) {
            // Each requested feature is checked separately, and each one that is granted calls
            // requestRefresh on its own. A denied feature is only logged.
            for (ServicePermissions.Feature permission : mPermissions) {
                mDestroyables.addTask(mServicePermissions.request(permission)).whenDone(mExecScopedMain, result -> {
                    synchronized (DTOAdapter.this) {
                        if (result.isOk()) {
                            mIterator.requestRefresh();
                        } else {
                            LoggerFactory.getLogger(getClass()).warn("permissions denied by user or system " + permission);
                        }
                    }
                    return Result.none();
                });
            }
        } else {
            // With no required features the reload starts at once.
            mIterator.requestRefresh();
        }
    }

    @Override
    public synchronized int getCount() {
        // Returns 0 before the first page is merged and after destroy. Otherwise it returns the
        // estimated total, including slots not yet loaded.
        if (mAllEntries == null) {
            return 0;
        }
        return mAllEntries.length;
    }


    @Override
    public synchronized DTO getItem(final int index) {
        // Throws after destroy, and returns null for slots no page has filled yet.
        checkDestroyed();
        return mAllEntries[index];
    }

    private synchronized Object getPreparedObject(final int index) {
        return mAllPreparedObjects[index];
    }

    @Override
    public synchronized long getItemId(final int index) {
        // Unfilled slots get -index, while filled slots add the count before the first loaded
        // entry; for example, index 5 with 100 before the first gives 105.
        if (getItem(index) == null) {
            return -index;
        }
        return index + mIterator.getEstimatedSizeTillFirst();
    }

    @Override
    public synchronized View getView(final int index, View reuse, ViewGroup parent) {
        checkDestroyed();

        IDataSourceViewGetter.ViewType itemViewTypeEnum = getItemViewTypeEnum(index);

        DTO item = getItem(index);

        Object preparedObject = getPreparedObject(index);

        if (itemViewTypeEnum == IDataSourceViewGetter.ViewType.LoadingPage) {
            // The flag stays true until the next data event, so repeated getView calls on loading
            // rows send only one requestNext.
            if (!mIsRequestingNext) {
                mIsRequestingNext = true;
                mHandler.post(() -> {
                    mIterator.requestNext();
                });
            }
            return mViewGetter.getViewLoadingPage(reuse, parent, false);
        }
        View view = null;
        switch (itemViewTypeEnum) {
            case Folder:
                view = mViewGetter.getViewDirectory(index, item, reuse, parent, false, mVideoExecutorService);
                break;
            case Image:
                // Images are wrapped with DTOContainer.CreateOk, while folders and videos also get
                // the video executor.
                view = mViewGetter.getViewImage(index, DTOContainer.CreateOk(item), reuse, parent, false, preparedObject);
                break;
            case Video:
                view = mViewGetter.getViewVideo(index, item, reuse, parent, false, mVideoExecutorService, preparedObject);
                break;
            default:
                view = mViewGetter.getViewRegular(index, item, reuse, parent, false);
                break;
        }
        return view;
    }

    /**
     * Mirrors getView but passes true where getView passes false, and never requests a page.
     */
    @Override
    public synchronized View getSize(int index, View reuse, ViewGroup parent) {
        checkDestroyed();
        IDataSourceViewGetter.ViewType itemViewTypeEnum = getItemViewTypeEnum(index);
        Object preparedObject = getPreparedObject(index);

        View view = null;
        switch (itemViewTypeEnum) {
            case Image:
                view = mViewGetter.getViewImage(index, DTOContainer.CreateOk(getItem(index)), reuse, parent, true, preparedObject);
                break;
            case Video:
                view = mViewGetter.getViewVideo(index, getItem(index), reuse, parent, true, mVideoExecutorService, preparedObject);
                break;
            case Folder:
                view = mViewGetter.getViewDirectory(index, getItem(index), reuse, parent, true, mVideoExecutorService);
                break;

            case LoadingPage:
                view = mViewGetter.getViewLoadingPage(reuse, parent, true);
                break;
            default:
                view = mViewGetter.getViewRegular(index, getItem(index), reuse, parent, true);
                break;
        }
        return view;
    }


    @Override
    public synchronized int getItemViewType(final int index) {
        checkDestroyed();

        // Returns -1 for indexes past the end and for loading rows, keeping those values outside
        // the ordinals 0 to getViewTypeCount minus 1.
        if (index >= getCount()) {
            return -1;
        }

        IDataSourceViewGetter.ViewType itemViewTypeEnum = getItemViewTypeEnum(index);

        if (itemViewTypeEnum == IDataSourceViewGetter.ViewType.LoadingPage) {
            return -1;
        }

        return itemViewTypeEnum.ordinal();
    }

    private synchronized IDataSourceViewGetter.ViewType getItemViewTypeEnum(final int index) {
        final DTO entity = getItem(index);
        return Utils.getItemViewTypeEnum(entity);
    }

    @Override
    public synchronized int getViewTypeCount() {
        // Counts every ViewType constant, so any ordinal returned by getItemViewType fits in the
        // range.
        return IDataSourceViewGetter.ViewType.values().length;
    }

    @Override
    protected void finalize() throws Throwable {
        // Only logs a missed destroy; no resources are released here.
        if (!mIsDestroyed) {
            Log.d(getClass(), "I'm being finalized and was not destroy'd properly!!!");
        }
        super.finalize();
    }

    synchronized void checkDestroyed() {
        if (mIsDestroyed) {
            throw new IllegalStateException("Already destroyed");
        }
    }

    @Override
    public synchronized void destroy() {
        Exec.assertMainThread();

        // A second call does nothing.
        if (mIsDestroyed) {
            return;
        }
        // Set first, so callbacks already queued on the plain main executor see it and return
        // early.
        mIsDestroyed = true;
        mDestroyables.destroy();
        mIterator.destroy();
        mEntries.clear();
        if (mLoadingView.isLoadingEnabled(REFRESH_DATA_TAG)) {
            mLoadingView.disableLoading(REFRESH_DATA_TAG);
        }
        mAllEntries = null;
        // Executors passed in by the caller stay running; only the ones created in the constructor
        // are shut down.
        if (mDoDestroyExecs) {
            mExec.shutdown();
        }
        if (mDoDestroyVideoExecutorService) {
            mVideoExecutorService.shutdown();
        }
        // Leaving the scope comes last, so mExecScopedMain handles no more login or permission
        // results after destroy.
        Scopes.leave(mScope);
    }

    // paging support

    @Override
    public boolean isPagingEnabled() {
        return true;
    }

    @Override
    public synchronized Boolean pagingGotoNext(int currentPosition, int pageSize) {
        // Returns false without a request when the iterator reports no next page.
        if (!mIterator.hasNext()) {
            return false;
        }
        mIterator.requestNext();
        return true;
    }

    @Override
    public synchronized Boolean pagingGotoPrevious(int currentPosition, int pageSize) {
        if (!mIterator.hasPrevious()) {
            return false;
        }
        // Returns false when the data source cannot page backwards.
        try {
            mIterator.requestPrevious();
        } catch (IAsyncDTOIterator.UnsupportedByDataSourceException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    public synchronized Boolean pagingGotoLast() {
        if (!mIterator.hasNext()) {
            return false;
        }
        try {
            mIterator.requestLast();
        } catch (IAsyncDTOIterator.UnsupportedByDataSourceException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    public Boolean pagingGotoSpecific(int position, int pageSize) {
        // jumping to a specific position is not supported
        return null;
    }

    @Override
    public synchronized Result<Id, DSErr> getId(int index) {
        // An unfilled slot yields a ResourceNotFound error instead of an id.
        if (getItem(index) == null) {
            return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound));
        }
        return getItem(index).get(DTId.class);
    }

    public synchronized void setOnHasFilesChangedListener(OnHasFilesChangedListener onHasFilesChangedListener) {
        mOnHasFilesChangedListener = onHasFilesChangedListener;
    }

    public synchronized void setPrepareViewsEnabled(boolean prepareViewsEnabled) {
        mPrepareViewsEnabled = prepareViewsEnabled;
    }
}

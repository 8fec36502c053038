/*
 * Shows the files of several data sources as one flat list adapter, with an optional header view
 * at position 0. The constructor builds one AsyncDTOIterator per source, choosing its query from
 * the source's mime-type filter and the configured sorting. refresh() asks for the required
 * permissions, then triggers requestRefresh on every iterator. The iterator observer posts result
 * events to the main looper, where it replaces that source's entries, rebuilds the joined
 * mAllEntries and notifies the list. A one-shot RunAfterNextDataEvent callback runs after the next
 * such event, and destroy() releases the iterators, pending tasks and any executor the adapter
 * created.
 */
package de.brilaro.android.filepicker;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import de.brilaro.android.core.app2.service.ServicePermissions;
import de.brilaro.android.core.ui.model.IAdapterViewSize;
import de.brilaro.android.core.ui.mvw.model.MVAbsAdapter;
import de.brilaro.android.core.utils.Destroyables;
import de.brilaro.android.datasourceviewgetter.IDataSourceViewGetter;
import de.brilaro.android.fileselection.IFileSelection;
import de.brilaro.android.sourcemanager.ContextProvider;
import de.brilaro.android.sourcemanager.ISourceManager;
import de.brilaro.android.sourcemanager.SM;
import de.brilaro.core.lang.Destroyable;
import de.brilaro.core.log.Log;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.LoggerFactory;

import std.Err;
import std.Lang;
import std.None;
import std.Optional;
import std.Panic;
import std.Result;
import std.concurrent.Exec;
import std.concurrent.Executor;
import std.concurrent.ExecutorService;
import std.concurrent.Scope;
import std.concurrent.Scopes;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.abstractions.dao.DTEntryType;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTMimeType;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.ds.DSQuery;
import std.datasource.cts.queries.Queries;
import std.datasource.cts.queries.QueryByFilterIdChildrenEntryType;
import std.datasource.cts.queries.QueryByFilterIdChildrenMimeType;
import std.datasource.cts.queries.QueryByFilterIdChildrenMimeTypeSortLastModAsc;
import std.datasource.cts.queries.QueryByFilterIdChildrenMimeTypeSortLastModDsc;
import std.datasource.cts.queries.QueryByFilterIdChildrenSortLastModAsc;
import std.datasource.cts.queries.QueryByFilterIdChildrenSortLastModDsc;

/**
 * An Adapter which requests for permission using the given service and loads asynchronously
 * all files of the selected list of sources.
 * It uses {@link AsyncDTOIterator}s for all given sources.
 */
class FlattenOutAdapter2 extends MVAbsAdapter implements IAdapterViewSize, Destroyable, IAdapterId {

    /**
     * Set once by destroy(); getItem then throws, and iterator events are dropped from that point
     * on.
     */
    private boolean mIsDestroyed = false;

    /**
     * The joined list of the entries of all sources
     */
    private List<Item> mAllEntries = new ArrayList<>();

    /**
     * The iterator and the loaded entries of each source
     */
    private final List<SourceMetaData> mSourceMetaDatas = new ArrayList<>();
    /**
     * Passed to each created folder view and to the source login when an authentication or
     * permission error occurs.
     */
    private final ContextProvider mContextProvider;
    private ServicePermissions<?> mServicePermissions;
    private JoinedErrorQueue mJoinedErrorQueue;
    private IFileSelection mFileSelection;
    private final FilePickerSettings.VTR_FlattenOut mViewTypeRoot;
    private final FilePickerSettings.ViewTypeFiles mViewTypeFiles;
    private IDataSourceViewGetter mViewGetter;
    private final FlattenOutAdapterListener mListener;
    private final Scope mScopeMain;
    private final Executor mExecScopedMain;
    private final Handler mHandler;
    private final Destroyables mDestroyables;
    /**
     * True only when the constructor created mExec itself, so destroy() shuts down only that pool
     * and leaves a caller-supplied executor running.
     */
    private final boolean mDoDestroyExecs;

    /**
     * The shared Exec used to load remote data sources etc
     */
    private final ExecutorService mExec;
    private Integer mLoadingViewsColor;
    private View mHeaderView;
    /**
     * One-shot callback, run and cleared by the first Failed, Appended, Invalidated or NoChanges
     * handling that finds it set.
     */
    private RunAfterNextDataEvent mRunAfterNextDataEvent;
    /**
     * The features requested on every refresh; the constructor sets this to ReadExternalStorage
     * only.
     */
    private ServicePermissions.Feature[] mPermissions;
    private OnClickedFileListener mOnClickedFile;
    private OnLongPressFileListener mOnLongPressFileListener;
    /**
     * Start time that logTimer measures against, reset by each refresh().
     */
    private long mTimeLastRefresh;

    /**
     * @param permSvc      may be null but recommended to handle permission denials
     */
    FlattenOutAdapter2(ContextProvider contextProvider, ServicePermissions<?> permSvc,
                       ExecutorService sourceExec,
                       IFileSelection fileSelection,
                       FilePickerSettings.VTR_FlattenOut vtrFlattenOut,
                       FilePickerSettings.ViewTypeFiles vtf,
                       IDataSourceViewGetter viewGetter,
                       FlattenOutAdapterListener errorHandler,
                       JoinedErrorQueue joinedErrorQueue) {
        mContextProvider = contextProvider;
        mServicePermissions = permSvc;
        mJoinedErrorQueue = joinedErrorQueue;
        mFileSelection = fileSelection;
        mViewTypeRoot = vtrFlattenOut;
        mViewTypeFiles = vtf;
        mViewGetter = viewGetter;
        mListener = errorHandler;

        // Stores the permission service and feature list that refresh() later uses to request
        // permissions.
        requireFeatures(mServicePermissions, ServicePermissions.Feature.ReadExternalStorage);

        // Ties the main scope to this adapter; destroy() leaves it again.
        mScopeMain = Scopes.enter(this);
        mExecScopedMain = Exec.inMain();
        mHandler = new Handler(Looper.getMainLooper());
        mDestroyables = new Destroyables();
        if (sourceExec == null) {
            // With no shared executor, all sources load on this single-thread pool.
            mExec = Exec.newFixedThreadPool(1, "Loading Pages", 1);
            mDoDestroyExecs = true;
        } else {
            mExec = sourceExec;
            mDoDestroyExecs = false;
        }
        FilePickerSettings.Sorting sorting = mViewTypeRoot.mSorting;

        // When custom source ids are configured, only those ids are used; an id the source manager
        // does not know is skipped without an error.
        if (mViewTypeRoot.mCustomSources != null) {
            for (String id : mViewTypeRoot.mCustomSources) {
                Optional<ISourceManager.ISource> src = SM.get().getSourceBySourceId(id);
                if (src.isPresent()) {
                    mSourceMetaDatas.add(initSource(src.get(), src.get().getRootDirectory(), sorting, null));
                }
            }
        } else {
            for (ISourceManager.ISource src : SM.get().getSources()) {
                mSourceMetaDatas.add(initSource(src, src.getRootDirectory(), sorting, null));
            }
        }

        // Fails construction if no iterator was created, e.g. when every custom source id was
        // unknown or the source manager has no sources.
        if (mSourceMetaDatas.size() < 1) {
            throw new IllegalStateException("No sources defined!");
        }
    }

    /**
     * Linear scan over adapter positions, so the result already includes the header offset. With a
     * header, a null id matches position 0; otherwise it returns -1 when nothing matches.
     */
    public int getItemPosition(Id item) {
        for (int i = 0; i < getCount(); i++) {
            Item iAti = getItem(i);
            if (iAti != null && iAti.getDTO().get(DTId.class).get().equals(item) || (item == null && iAti == null)) {
                return i;
            }
        }
        return -1;
    }

    public void setLoadingViewsColor(int color) {
        mLoadingViewsColor = color;
    }

    public void setHeaderView(View view) {
        mHeaderView = view;
    }

    @Override
    public Result<Id, DSErr> getId(int position) {
        FlattenOutAdapter2.Item entry = getItem(position);
        // Uses the same position mapping as getItem, so the header position yields a null item.
        return entry.getDTO().get(DTId.class);
    }

    @Override
    public int getCount() {
        // The header takes one extra slot, e.g. 3 joined entries plus a header give a count of 4.
        if (mHeaderView != null) {
            return mAllEntries.size() + 1;
        }
        return mAllEntries.size();
    }

    @Override
    public Item getItem(int i) {
        if (mIsDestroyed) {
            throw new IllegalStateException("Already destroyed");
        }

        if (mHeaderView != null) {
            if (i == 0) {
                return null;
            }

            // Positions shift down by one under a header: with a header, position 2 maps to
            // mAllEntries index 1.
            return mAllEntries.get(i - 1);
        } else {
            return mAllEntries.get(i);
        }
    }

    @Override
    public long getItemId(int i) {
        // The id is the position itself, so it changes whenever entries are inserted before it.
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup parent) {
        return getView(i, convertView, parent, false);
    }

    @Override
    public View getSize(int i, View oldConvertView, ViewGroup parent) {
        // Passes isSize true, so the view is created or reused but not bound to an item.
        return getView(i, oldConvertView, parent, true);
    }

    private void requireFeatures(ServicePermissions<?> permSvc, ServicePermissions.Feature... features) {
        mServicePermissions = permSvc;
        mPermissions = features;
    }

    /**
     * Requests the required permissions (if a permission service is given) and launches
     * refresh requests on all iterators
     */
    public void refresh(RunAfterNextDataEvent handler) {
        mTimeLastRefresh = System.currentTimeMillis();

        // A null handler keeps any callback that is still pending, so a refresh without one does
        // not drop an earlier request.
        if (handler != null) {
            mRunAfterNextDataEvent = handler;
        }

        if (mServicePermissions != null) {
            for (final ServicePermissions.Feature feature : mPermissions) {
                // Each permission request is registered with mDestroyables, so destroy() can
                // release it, and its result is handled on the main executor.
                mDestroyables.addTask(mServicePermissions.request(feature))
                        .whenDone(mExecScopedMain, r2 -> {
                            if (r2.isOk()) {
                                // Runs once for each granted feature; with the single default
                                // feature, every iterator refreshes once.
                                for (SourceMetaData smd : mSourceMetaDatas) {
                                    smd.iterator.requestRefresh();
                                }
                            } else {
                                LoggerFactory.getLogger(getClass()).warn("permissions denied by user or system " + feature);
                            }
                            return Result.none();
                        });
            }
        } else {
            for (SourceMetaData smd : mSourceMetaDatas) {
                smd.iterator.requestRefresh();
            }
        }
    }

    /**
     * Creates the iterator for the given source and handles its events.
     * <ul>
     * <li>on an error other than an authentication or permission error, the error listener is notified</li>
     * <li>on an authentication or permission error, we log in to the source; if that fails or the error was
     * a permission error, the error listener is notified, otherwise the adapter is refreshed</li>
     * </ul>
     */
    private SourceMetaData initSource(final ISourceManager.ISource src,
                                      Id sourceRootDir, FilePickerSettings.Sorting sorting,
                                      @Nullable DTMimeType.MimeType.Filter additionalMimeTypeFilter) {
        DTMimeType.MimeType.Filter mimeTypeFilter;
        // Combines the filters: both present are joined with and, only the source's filter is used
        // as is, otherwise the additional filter, possibly null, is used. The constructor always
        // passes null, so the result is the source filter or null.
        if (additionalMimeTypeFilter == null && src.getFilterMimeType().isPresent()) {
            mimeTypeFilter = src.getFilterMimeType().get();
        } else if (additionalMimeTypeFilter != null && src.getFilterMimeType().isPresent()) {
            mimeTypeFilter = additionalMimeTypeFilter.and(src.getFilterMimeType().get());
        } else {
            mimeTypeFilter = additionalMimeTypeFilter;
        }

        DTMimeType.MimeType filterMT;
        if (mimeTypeFilter != null) {
            filterMT = mimeTypeFilter.getMimeType();
        } else {
            filterMT = null;
        }

        final SourceMetaData smd = new SourceMetaData();
        smd.src = src;


        DSQuery.Query query;
        if (mimeTypeFilter != null) {
            // Ascending sorting picks the ascending query, DoNotSortByLastModified the unsorted
            // one, and any other value the descending query.
            if (sorting == FilePickerSettings.Sorting.LastModifiedAscedning) {
                query = Queries.getMaster(QueryByFilterIdChildrenMimeTypeSortLastModAsc.class).create(DSQuery.ProjectionBuilder.all(), sourceRootDir, filterMT);
            } else {
                if (sorting == FilePickerSettings.Sorting.DoNotSortByLastModified) {
                    query = Queries.getMaster(QueryByFilterIdChildrenMimeType.class).create(DSQuery.ProjectionBuilder.all(), sourceRootDir, filterMT);
                } else {
                    query = Queries.getMaster(QueryByFilterIdChildrenMimeTypeSortLastModDsc.class).create(DSQuery.ProjectionBuilder.all(), sourceRootDir, filterMT);
                }
            }
        } else {
            if (sorting == FilePickerSettings.Sorting.LastModifiedAscedning) {
                query = Queries.getMaster(QueryByFilterIdChildrenSortLastModAsc.class).create(DSQuery.ProjectionBuilder.all(), sourceRootDir);
            } else {
                if (sorting == FilePickerSettings.Sorting.DoNotSortByLastModified) {
                    // Without a mime filter and without sorting, the query filters the root's
                    // children by the Directory entry type.
                    query = Queries.getMaster(QueryByFilterIdChildrenEntryType.class).create(DSQuery.ProjectionBuilder.all(), sourceRootDir, DTEntryType.EntryType.Directory);
                } else {
                    query = Queries.getMaster(QueryByFilterIdChildrenSortLastModDsc.class).create(DSQuery.ProjectionBuilder.all(), sourceRootDir);
                }
            }
        }
        // The iterator loads on mExec, the executor shared by all sources and folder views.
        smd.iterator = new AsyncDTOIterator(mExec, src.getDataSource(), query);

        try {
            // According to the iterator contract, requestFirst then loads up to 100 more entries;
            // if the data source does not support this, the trace is printed and the iterator is
            // used with its default.
            smd.iterator.setRequestAdditionalSize(100);
        } catch (IAsyncDTOIterator.UnsupportedByDataSourceException e) {
            e.printStackTrace();
        }


        // we need an asynchronous non-blocking update scheme
        smd.iterator.registerDataSetObserver(event -> {
            // Drops every event that arrives after destroy().
            if (mIsDestroyed) {
                return;
            }

            switch (event.getType()) {
                case Failed:
                    // Authentication and permission errors first trigger a login to the source;
                    // the login task is registered with mDestroyables and its result is handled on
                    // the main executor.
                    if (event.getEntries().getErr().getType()==DSErr.DSErrType.AuthenticationDenied||event.getEntries().getErr().getType()==DSErr.DSErrType.PermissionDenied) {
                        mDestroyables.addTask(src.login(mContextProvider)).whenDone(mExecScopedMain, r -> {
                            // Holds the same monitor as the synchronized dispatchErrListener.
                            synchronized (this) {
                                if (r.hasErr()) {
                                    // An error matched by the interrupt case is reported wrapped
                                    // as AuthenticationDenied; any other login error is reported
                                    // as it is.
                                    Lang.matchTrace(r.getErr(), Lang.unmatched(e -> {
                                        dispatchErrListener(r.getErr(), src);
                                        return null;
                                    }), Lang.isInterrupt(e -> {
                                        dispatchErrListener(new DSErr(DSErr.DSErrType.AuthenticationDenied, r.getErr()), src);
                                        return null;
                                    }));
                                    if (mRunAfterNextDataEvent != null) {
                                        mRunAfterNextDataEvent.run(event.getType());
                                        mRunAfterNextDataEvent = null;
                                    }
                                } else {
                                    // The login succeeded, but a PermissionDenied error is still
                                    // reported to the listener and no refresh is done.
                                    if (event.getEntries().getErr().getType() == DSErr.DSErrType.PermissionDenied) {
                                        dispatchErrListener(event.getEntries().getErr(), src);
                                        if (mRunAfterNextDataEvent != null) {
                                            mRunAfterNextDataEvent.run(event.getType());
                                            mRunAfterNextDataEvent = null;
                                        }
                                    } else {
                                        // A successful login after AuthenticationDenied refreshes
                                        // every source again and passes the pending callback on,
                                        // so it runs after the next event.
                                        refresh(mRunAfterNextDataEvent);
                                    }
                                }
                                return Result.none();
                            }
                        }).logErr();
                    } else {
                        // Other failures go to the listener directly and finish the pending
                        // callback with Failed.
                        dispatchErrListener(event.getEntries().getErr(), src);

                        if (mRunAfterNextDataEvent != null) {
                            mRunAfterNextDataEvent.run(event.getType());
                            mRunAfterNextDataEvent = null;
                        }

                    }
                    mHandler.post(() -> {
                    });
                    break;
                case Appended:
                    // Entry updates run on the main looper, so mAllEntries only changes on the
                    // thread that reads it through getCount and getItem.
                    mHandler.post(() -> {
                        logTimer("appended");
                        if (mIsDestroyed) {
                            return;
                        }

                        // The event carries this source's full list, not a delta, so the entries
                        // are replaced rather than appended.
                        smd.entries = event.getEntries().get();
                        updateAllEntries();
                        // Appended only adds rows, while Invalidated below uses
                        // notifyDataSetChanged so the list redraws everything.
                        notifyDataSetAdded();
                        if (mRunAfterNextDataEvent != null) {
                            mRunAfterNextDataEvent.run(event.getType());
                            mRunAfterNextDataEvent = null;
                        }
                    });
                    break;
                case Invalidated:
                    mHandler.post(() -> {
                        logTimer("invalidated");
                        if (mIsDestroyed) {
                            return;
                        }
                        smd.entries = event.getEntries().get();
                        updateAllEntries();
                        notifyDataSetChanged();
                        if (mRunAfterNextDataEvent != null) {
                            mRunAfterNextDataEvent.run(event.getType());
                            mRunAfterNextDataEvent = null;
                        }
                    });
                    break;
                case NoChanges:
                    // No data changed, so only the pending callback runs.
                    mHandler.post(() -> {
                        if (mIsDestroyed) {
                            return;
                        }
                        if (mRunAfterNextDataEvent != null) {
                            mRunAfterNextDataEvent.run(event.getType());
                            mRunAfterNextDataEvent = null;
                        }
                    });
                    break;
                default:
                    // Any signal added to DataSetChangedSignal without a case here fails at
                    // runtime.
                    throw new Panic("implement me " + event.getType());
            }
        });

        return smd;
    }

    /**
     * Synchronized on the adapter, so error callbacks do not overlap with login result handling.
     */
    private synchronized None dispatchErrListener(Err<?> err, ISourceManager.ISource source) {
        mListener.onError(this, err, source);
        return None.NIL;
    }


    private void logTimer(String s) {

        // Elapsed seconds with two decimals, e.g. 1534 ms after the last refresh gives "1.53".
        String time = String.format("%.2f", (System.currentTimeMillis() - mTimeLastRefresh) / 1000f);
        Log.d(getClass(), "### FlattenOutAdapter2 Time " + s + " after last refresh: " + time);
    }

    /**
     * Rebuilds the {@link #mAllEntries} from the current iterator order
     */
    private void updateAllEntries() {
        // Order follows mSourceMetaDatas, then each source's iterator order: source A with 2
        // entries and B with 3 gives A0, A1, B0, B1, B2. Sources with no result yet (entries null)
        // add nothing.
        final List<Item> joined = new ArrayList<>();
        for (SourceMetaData smd : mSourceMetaDatas) {
            if (smd.entries != null) {
                for (DTO dto : smd.entries) {
                    joined.add(new Item(smd.src, dto));
                }
            }
        }

        // just atomic assignment
        mAllEntries = joined;
    }

    /**
     * isSize true skips binding, so a measured view keeps whatever folder it showed before.
     */
    public View getView(int i, View convertView, ViewGroup parent, boolean isSize) {
        View render;
        if (mHeaderView != null && i == 0) {
            render = mHeaderView;
        } else {
            ViewFolderFlattenOut folderView;
            if (convertView == null) {
                folderView = new ViewFolderFlattenOut(mContextProvider,
                        mServicePermissions, mExec, null,
                        mFileSelection, mViewTypeFiles, mViewGetter, mJoinedErrorQueue);
                folderView.setViewLoadingColor(mLoadingViewsColor);
                folderView.setHeightScrollViewPx(mViewTypeRoot.mHeightScrollViewPx);
            } else {
                // Reuse relies on getItemViewType: a non-header position gets only convertViews of
                // type 1, which are always ViewFolderFlattenOut.
                folderView = (ViewFolderFlattenOut) convertView;
            }
            render = folderView;

            if (!isSize) {
                final Item item = getItem(i);
                // Listeners are rebound on every call and capture this item, so a reused view
                // reports the source of the item it shows now.
                folderView.setFolder(item.getSrc(), item.getDTO());

                if (mOnClickedFile != null) {
                    folderView.setOnClickedFileListener((view, dto) -> {
                        // Checked again at click time because destroy() or a setter may have
                        // cleared the listener after binding.
                        if (mOnClickedFile != null) {
                            mOnClickedFile.onClickedFile(view, item.getSrc(), dto);
                        }
                    });
                }

                if (mOnLongPressFileListener != null) {
                    folderView.setOnLongPressFileListener(new ViewFolderFlattenOut.OnLongPressFileListener() {
                        @Override
                        public void onLongPressedFile(View view, DTO dto) {
                            if (mOnLongPressFileListener != null) {
                                mOnLongPressFileListener.onLongPressedFile(view, item.getSrc(), dto);
                            }
                        }

                        @Override
                        public void onLongPressReleaseFile(View view, DTO dto) {
                            if (mOnLongPressFileListener != null) {
                                mOnLongPressFileListener.onLongPressReleaseFile(view, item.getSrc(), dto);
                            }
                        }
                    });
                }
            }
        }

        return render;

    }

    @Override
    public int getItemViewType(int i) {
        // Type 0 is the header and type 1 a folder view; getViewTypeCount reports 2 only when a
        // header is set.
        if (mHeaderView != null && i == 0) {
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public int getViewTypeCount() {
        if (mHeaderView != null) {
            return 2;
        } else {
            return 1;
        }
    }

    @Override
    public void destroy() {
        // Must run on the main thread; a second call throws instead of being ignored.
        Exec.assertMainThread();

        if (mIsDestroyed) {
            throw new IllegalStateException("Already destroyed");
        }

        mIsDestroyed = true;

        // Releases the permission and login tasks registered through mDestroyables before the
        // iterators are destroyed.
        mDestroyables.destroy();
        Scopes.leave(mScopeMain);

        for (SourceMetaData smd : mSourceMetaDatas) {
            smd.iterator.destroy();
            if (smd.entries != null) {
                smd.entries.clear(); // not strictly required
            }
        }
        mAllEntries.clear(); // not strictly required

        // Only the executor created in the constructor is shut down.
        if (mDoDestroyExecs) {
            mExec.shutdown();
        }
        // Cleared so bound views stop forwarding clicks, because their lambdas check these fields.
        mOnClickedFile = null;
        mOnLongPressFileListener = null;
    }

    @Override
    public boolean isDestroyed() {
        return mIsDestroyed;
    }

    public void setOnClickedFileListener(OnClickedFileListener listener) {
        mOnClickedFile = listener;
    }

    public void setOnLongPressFileListener(OnLongPressFileListener listener) {
        mOnLongPressFileListener = listener;
    }

    /**
     * Pairs one entry with the source it came from, so callbacks can tell which source a file
     * belongs to.
     */
    public static class Item {
        private ISourceManager.ISource src;
        private DTO dto;

        public Item(ISourceManager.ISource src, DTO dto) {
            this.src = src;
            this.dto = dto;
        }

        public DTO getDTO() {
            return dto;
        }

        public ISourceManager.ISource getSrc() {
            return src;
        }

    }

    public interface OnClickedFileListener {
        void onClickedFile(View view, ISourceManager.ISource src, DTO dto);
    }

    public interface OnLongPressFileListener {
        void onLongPressedFile(View view, ISourceManager.ISource src, DTO dto);

        void onLongPressReleaseFile(View view, ISourceManager.ISource src, DTO dto);
    }

    /**
     * Per-source state; entries stays null until the first Appended or Invalidated event and is
     * then replaced by each later one.
     */
    private class SourceMetaData {
        ISourceManager.ISource src;
        AsyncDTOIterator iterator;
        List<DTO> entries;

    }

    /**
     * Receives the signal of the event that finished a refresh; it is called at most once per
     * registration.
     */
    public interface RunAfterNextDataEvent {
        void run(IAsyncDTOIterator.DataSetChangedSignal signal);
    }

    /**
     * Called for load and login failures, with the source whose iterator failed.
     */
    public interface FlattenOutAdapterListener {
        void onError(FlattenOutAdapter2 adapter, Err<?> error, ISourceManager.ISource src);
    }

}

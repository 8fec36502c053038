/*
 * Implements the file picker as one container view that holds a swappable content frame with a
 * loading overlay on top, and switches it between a root view listing sources and a files view
 * listing a location's contents. load must be called after construction; if it has not been
 * called, a delayed check throws after 5000 ms. Each switch sets mViewNext to the target view,
 * loads that view, and on success calls switchView on the main thread, which makes it mViewActive
 * and shows its returned View. Events from both child views are forwarded to the registered
 * listener lists by the dispatch methods. destroy tears down the views, the selection, the
 * listeners and the threads that onOpenDirectory forks.
 */
package de.brilaro.android.filepicker;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.brilaro.android.core.app2.service.ServicePermissions;
import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.layouts.LayoutFrame;
import de.brilaro.android.core.ui.layouts.LayoutLinear;
import de.brilaro.android.core.ui.mvw.widgets.MVW_BasicScrollList;
import de.brilaro.android.fileselection.FileSelection;
import de.brilaro.android.fileselection.IFileSelection;
import de.brilaro.android.sourcemanager.ContextProvider;
import de.brilaro.android.sourcemanager.ISourceManager;
import de.brilaro.android.sourcemanager.SM;
import de.brilaro.android.views.IBitmapInfoProvider;
import de.brilaro.core.concurrent.ConditionalBoolean;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.concurrent.Interrupt;
import de.brilaro.core.concurrent.MoreExecutors;
import de.brilaro.core.concurrent.NamedThreadFactory;
import de.brilaro.core.concurrent.ThreadUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;

import std.Err;
import std.None;
import std.Optional;
import std.Result;
import std.concurrent.Exec;
import std.concurrent.Executor;
import std.concurrent.Scope;
import std.concurrent.Scopes;
import std.concurrent.Task;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTMimeType;
import std.datasource.abstractions.dao.Id;

/**
 * Owns two child views, created once in the constructor and reused for every switch, plus the
 * selection they share.
 */
class ImplFilePickerBasic implements IFilePicker {
    /** Key used to reference the initial loading state in {@link ViewFilePickerLoading} */
    private final String LV_LOAD_FP = "LV_LOAD_FP_" + UUID.randomUUID().toString();
    /**
     * Main-thread executor bound to mScope; work submitted after the scope is left is ignored.
     */
    private final Executor mScopedMain;
    /**
     * Limited background executor bound to mScope; its work is interrupted when the scope is left.
     */
    private final Executor mScopedLimited;
    private final ContextProvider mContextProvider;
    /**
     * Frame whose single child switchView replaces on every view change.
     */
    private final LayoutFrame mViewContent;
    /**
     * Root view returned by getView; mViewContent is added first and mLoadingView second, so the
     * overlay draws above the content.
     */
    private final FrameLayout mViewContainer;
    private final IFileSelection mSelection;
    /**
     * Registered with SM so that a fixed data-source error invalidates the shown data; destroy
     * unregisters it.
     */
    private final ISourceManager.OnErrFixedListener mOnErrFixedListenerListener;
    /**
     * Overlay shared with the child views; the initial state is tracked under LV_LOAD_FP.
     */
    private final ViewFilePickerLoading mLoadingView;
    private final ServicePermissions<?> mServicePermissions;
    /**
     * Scope entered in the constructor and left in destroy; both scoped executors depend on it.
     */
    private final Scope mScope;

    /**
     * Contract that both the sources view and the files view fulfil so the picker can treat them
     * alike.
     */
    interface IFilePickerView {
        View getView();

        Task<None> goUp();

        void onViewRemove();

        /**
         * Resolves to the View that switchView should show; switchToViewSources passes null here.
         */
        Task<View> load(@Nullable LocationSettings locationSettings);

        Optional<LocationSettings> getLocation();

        void setFilterMimeType(DTMimeType.MimeType.Filter filter);

        void setOnChangeIdListener(OnChangeIdListener onChangeIdListener);

        void setOnChangeLocNameListener(OnChangeLocNameListener onChangeLocNameListener);

        void setLongPressListener(OnLongPressListener onLongPressListener);

        void setDoubleClickListener(OnDoubleClickListener onDoubleClickListener);

        void setOnClickListener(OnClickListener onClickListener);

        void setOnHasFilesChangedListener(OnHasFilesChangedListener onHasFilesChangedListener);

        void clearErrorQueue();

        void destroy();

        /**
         * Set this true or false to enable/disable the posibility to preview a certain SourceId. Idea is to generate a prefix (e.g.
         * "[DropBox]") to denote the source.
         */
        public void useSourcePrefixForLocName(boolean enable);

        void notifyDataSetInvalidated();

        void notifyDataSetChanged();

        void setSelectionStartMode(SelectionStartMode selectionStartMode);

        /**
         * Empty when the view currently shows no location.
         */
        Optional<Id> getCurrentLocation();

        void setCustomRootId(@Nullable Id id);

        void setContentPadding(int left, int top, int right, int bottom);

        MVW_BasicScrollList getScrollListForDnD();

        public void addBitmapInfoProvider(List<IBitmapInfoProvider> mBitmapInfoProviders);

        public interface OnGoUpListener {
            void onGoUp();
        }

        void setOnGoUpListener(IFilePickerView.OnGoUpListener onGoUpListener);

    }

    private String mMostReadablePathOfRootDirectory;
    /**
     * View currently shown; it is assigned only in switchView, so it stays null until the first
     * switch completes.
     */
    private IFilePickerView mViewActive;

    /**
     * The last view requested for next view. May be used in progress indicator, if a caller invokes a goUp during transition
     */
    private IFilePickerView mViewNext;
    /**
     * Listener lists are iterated directly by the dispatch methods in registration order.
     */
    private List<OnChangeIdListener> mListenerOnChangeId = new ArrayList<>();
    private List<OnChangeLocNameListener> mListenerOnChangeLocName = new ArrayList<>();
    private List<OnLongPressListener> mListenerOnLongPress = new ArrayList<>();
    private List<OnClickListener> mListenerOnClickListener = new ArrayList<>();
    private List<OnDoubleClickListener> mListenerOnDoubleClickListener = new ArrayList<>();
    private List<OnHasFilesChangedListener> mListenerOnHasFilesChangedListener = new ArrayList<>();

    /**
     * Set by load and read by the delayed check scheduled in the constructor.
     */
    private boolean mLoaded = false;
    /**
     * Set at the end of destroy so that the delayed check does not throw for a destroyed picker.
     */
    private boolean mDestroyed = false;
    /**
     * Applied to the root view on every switchToViewSources, and only when that view is a
     * FilePickerViewSources.
     */
    private boolean mGrayOutOfflineSources = false;
    /**
     * Used to manage any registered threads to prevent them life after destroy.
     */
    private ThreadGroup mThreads = new ThreadGroup(ThreadUtils.getUppermostThreadGroup(), getClass().getName());

    private IFilePickerView mViewRoot;
    private IFilePickerView mViewFiles;
    private FilePickerSettings.ViewTypeFiles mViewTypeFiles;
    /**
     * Cached by dispatchOnHasFilesChanged and returned by currentLocationHasFiles.
     */
    private boolean mCurrentLocationHasFiles = false;

    /**
     * The order of steps matters: the scope exists before the scoped executors are built, and
     * mSelection, mLoadingView and mViewTypeFiles are set before initViewRoot and initViewFiles,
     * because both pass those fields to the views they create.
     */
    ImplFilePickerBasic(@NonNull final ContextProvider contextProvider, @NonNull final ServicePermissions<?> servicePermissions,
                        @NonNull final FilePickerSettings.ViewTypeRoot viewTypeRoot, @NonNull final FilePickerSettings.ViewTypeFiles viewTypeFiles) {
        mContextProvider = contextProvider;
        mScope = Scopes.enter(this);
        mScopedMain = Exec.inScope(Exec.inMain(), Exec.WhenOutOfScope.Ignore, mScope);
        mScopedLimited = Exec.inScope(Exec.inLimitedBackground(), Exec.WhenOutOfScope.Interrupt, mScope);

        mServicePermissions = servicePermissions;
        mViewContent = new LayoutFrame(contextProvider.getContext());
        mViewContainer = new FrameLayout(contextProvider.getContext());
        // -1 is MATCH_PARENT for both width and height.
        mViewContainer.addView(mViewContent, -1, -1);
        final Executor preventThreadStarvation;
        {
            // Each of the two executors passed to FileSelection runs on its own single named
            // non-daemon thread.
            preventThreadStarvation = Exec.from(MoreExecutors.listeningDecorator(
                    Executors.newFixedThreadPool(1,
                            new NamedThreadFactory("fileSelectionAddThread", Thread.NORM_PRIORITY, false))));
        }
        final Executor toggleMore;
        {
            toggleMore = Exec.from(MoreExecutors.listeningDecorator(
                    Executors.newFixedThreadPool(1,
                            new NamedThreadFactory("fileSelectionRemoveThread", Thread.NORM_PRIORITY, false))));
        }
        mSelection = new FileSelection(SM.getDSP(), preventThreadStarvation, toggleMore);
        mViewContainer.setMinimumHeight(10);
        // Data is invalidated through getFPView, so the refresh reaches the view being loaded if a
        // switch is in progress.
        mOnErrFixedListenerListener = SM.get().registerOnDSErrFixed((id, dto, err) -> notifyDataSetInvalidated());
        mLoadingView = new ViewFilePickerLoading(mContextProvider.getContext());
        mViewContainer.addView(mLoadingView, -1, -1);
        mViewTypeFiles = viewTypeFiles;
        mViewRoot = initViewRoot(contextProvider, viewTypeRoot);
        mViewFiles = initViewFiles(contextProvider, viewTypeFiles);
        // Loading stays on under LV_LOAD_FP until one of the callbacks in load disables it.
        mLoadingView.enabledLoadingTimeout(LV_LOAD_FP, true, false);

        {
            // Runs on the UI thread 5000 ms later; throwing there crashes the app, so a picker
            // that is neither loaded nor destroyed by then fails loudly.
            mViewContainer.postDelayed(() -> {
                if (mDestroyed) return;
                if ( ! mLoaded ) throw new IllegalStateException("You have to call load(@Nullable LocationSettings settings), otherwise the file picker won't appear");
            }, 5000);
        }
    }

    @Override
    public void setGrayoutOfflineSources(boolean grayoutOfflineSources) {
        mGrayOutOfflineSources = grayoutOfflineSources;
    }

    @Override
    public boolean isGrayoutOfflineSources() {
        return mGrayOutOfflineSources;
    }

    /**
     * FlattenOut opens directories in place through onOpenDirectory, while ScrollListHorz and
     * CenteredGrid switch to the files view when a source is opened; any other type throws.
     */
    private IFilePickerView initViewRoot(@NonNull final ContextProvider contextProvider, @NonNull final FilePickerSettings.ViewTypeRoot viewTypeRoot) {
        final IFilePickerView view;
        switch (viewTypeRoot.getType()) {
            case FlattenOut:
                FilePickerSettings.VTR_FlattenOut flattenOutViewType = (FilePickerSettings.VTR_FlattenOut) viewTypeRoot;
                final FilePickerViewSourcesFlattenOut filePickerViewSourcesFlattenOut = new FilePickerViewSourcesFlattenOut<>(
                        contextProvider, mServicePermissions, mLoadingView, mSelection, flattenOutViewType, mViewTypeFiles);
                filePickerViewSourcesFlattenOut.setOnOpenDirectoryListener(this::onOpenDirectory);
                view = filePickerViewSourcesFlattenOut;
                break;
            case ScrollListHorz:
            case CenteredGrid:
                final FilePickerViewSources filePickerViewSources = new FilePickerViewSources(mContextProvider, viewTypeRoot, mSelection);
                view = filePickerViewSources;
                filePickerViewSources.setOnOpenSourceListener(this::switchToViewFiles);
                break;
            default:
                throw new IllegalStateException();
        }
        // Listeners that both root variants share are wired here; the root view gets no go-up
        // listener.
        view.setOnChangeIdListener(this::dispatchOnChangeId);
        view.setOnChangeLocNameListener(this::dispatchOnChangeLocName);
        view.setOnHasFilesChangedListener(this::dispatchOnHasFilesChanged);
        view.setOnClickListener(this::dispatchOnClickListener);
        return view;
    }

    /**
     * Runs on a thread inside mThreads, so destroy can kill it, because it blocks on the switch
     * and on the user's answer to the error dialog. On success, the opened directory's id becomes
     * the files view's custom root. On failure, the error dialog is shown on the main thread: the
     * fix callback sets cb to true and the loop retries; a dismissal first sets it to false and
     * the loop ends. cb.get blocks until either happens, and an interrupt also ends the loop.
     */
    protected void onOpenDirectory(ISourceManager.ISource source, DTO dto, View view) {
        Forked.forkInto(mThreads, () -> {
            while (true) {
                try {
                    switchToViewFiles(source, dto).await().get();
                    mViewFiles.setCustomRootId(dto.get(DTId.class).get());
                    break;
                } catch (Throwable e) {
                    final ConditionalBoolean cb = new ConditionalBoolean();
                    main.run(() -> Dlg.fixShowError(mContextProvider.getContext(), DSErr.auto(e), () -> cb.set(true), ignore -> {
                        // A dismissal that follows a fix must not overwrite the true already
                        // stored.
                        if (!cb.isSet()) cb.set(false);
                    }, Optional.none()));
                    try {
                        if (!cb.get()) {
                            break;
                        }
                    } catch (InterruptedException ignore) {
                        // ok
                        break;
                    }
                }
            }
        });
    }

    /**
     * Listeners are called synchronously on whatever thread the child view reports from.
     */
    private void dispatchOnChangeId(final ISourceManager.ISource source, final Optional<Id> locId) {
        for (final OnChangeIdListener onChangeIdListener : mListenerOnChangeId) {
            onChangeIdListener.onHasChangedId(source, locId);
        }
    }

    private void dispatchOnChangeLocName(final @NonNull Optional<String> locName) {
        for (final OnChangeLocNameListener onChangeLocNameListener : mListenerOnChangeLocName) {
            onChangeLocNameListener.onHasChangedLocName(locName);
        }
    }

    /**
     * The value is stored before notifying, so a listener that calls currentLocationHasFiles sees
     * the new value.
     */
    private void dispatchOnHasFilesChanged(boolean hasFiles) {
        mCurrentLocationHasFiles = hasFiles;
        for (final OnHasFilesChangedListener onHasFilesChangedListener : mListenerOnHasFilesChangedListener) {
            onHasFilesChangedListener.onHasFilesChanged(hasFiles);
        }
    }

    /**
     * The files view gets the scoped executors, so its work stops once the picker's scope is left;
     * going up from its top returns to the sources view.
     */
    private IFilePickerView initViewFiles(@NonNull final ContextProvider contextProvider, @NonNull final FilePickerSettings.ViewTypeFiles viewType) {
        final FilePickerViewFiles filePickerViewFiles = new FilePickerViewFiles(contextProvider, viewType, mScopedMain,
                mScopedLimited, mLoadingView, mSelection, mServicePermissions);
        filePickerViewFiles.setOnGoUpListener(this::switchToViewSources);
        filePickerViewFiles.setOnChangeIdListener(this::dispatchOnChangeId);
        filePickerViewFiles.setOnChangeLocNameListener(this::dispatchOnChangeLocName);
        filePickerViewFiles.setOnHasFilesChangedListener(this::dispatchOnHasFilesChanged);
        filePickerViewFiles.setOnClickListener(this::dispatchOnClickListener);
        return filePickerViewFiles;
    }

    /**
     * Only the files view receives bitmap info providers.
     */
    void addBitmapInfoProvider(List<IBitmapInfoProvider> bitmapInfoProviders) {
        mViewFiles.addBitmapInfoProvider(bitmapInfoProviders);
    }

    /**
     * Prefers the view that a switch is loading, so calls made during a transition reach the
     * target view; the result is null before the first switch starts.
     */
    private IFilePickerView getFPView() {
        final IFilePickerView viewNext = mViewNext;
        return viewNext == null ? mViewActive : viewNext;
    }

    @Override
    public View getView() {
        return mViewContainer;
    }

    @Override
    public Task<None> goUp() {
        return getFPView().goUp();
    }

    /**
     * Example: while a switch to the files view is pending, mViewNext is mViewFiles, which is not
     * mViewRoot, so the method returns true even though mViewActive may still be the root.
     */
    @Override
    public boolean canGoUp() {
        if (getFPView() == null) return false;
        final IFilePickerView viewNext = mViewNext;
        return viewNext != null ? viewNext != mViewRoot : mViewActive != mViewRoot;
    }

    @Override
    public boolean isWorkInProgress() {
        // True while the overlay has any loading key enabled, including the initial LV_LOAD_FP.
        return mLoadingView.isLoadingEnabled();
    }

    /**
     * The views and the selection are destroyed before the listener lists are cleared. Killing
     * mThreads can block, so it runs on a forked thread instead of the caller's.
     */
    @Override
    public void destroy() {
        Scopes.leave(this);
        mViewFiles.destroy();
        mViewRoot.destroy();
        mSelection.destroy();
        mListenerOnChangeId.clear();
        mListenerOnLongPress.clear();
        mListenerOnChangeLocName.clear();
        mListenerOnClickListener.clear();
        mListenerOnDoubleClickListener.clear();
        Forked.fork(() -> {
            try {
                Interrupt.killThreadGroup(mThreads);
            } catch (InterruptedException ignore) {
                // fine
            }
        });
        SM.get().unregisterListener(mOnErrFixedListenerListener);
        Scopes.leave(mScope);
        // Set last, after all teardown calls have returned.
        mDestroyed = true;
    }

    @Override
    public IFileSelection getSelection() {
        return mSelection;
    }

    @Override
    public void setLoadingColor(int color) {
        mLoadingView.setBackgroundColor(color);
    }

    @Override
    public void setLoadingDrawable(Drawable drawable) {
        mLoadingView.setBackgroundDrawable(drawable);
    }

    @Override
    public void setLoadingAlpha(float alpha) {
        mLoadingView.setAlpha(alpha);
    }

    @Override
    public Optional<Id> getCurrentLocation() {
        // Yields none before any view has been targeted.
        return getFPView() == null ? Optional.none() : getFPView().getCurrentLocation();
    }

    /**
     * When there is no current location, the result is a completed task holding an empty list, and
     * the selection is left untouched.
     */
    @Override
    public Task<List<DTOContainer>> selectAllInCurrentLocation() {
        final Optional<Id> currentLocation = getCurrentLocation();
        if (currentLocation.isPresent()) return mSelection.select(currentLocation.get());
        return Task.create(Result.ok(new ArrayList<>()));
    }

    @Override
    public Task<List<DTOContainer>> deselectAllInCurrentLocation() {
        final Optional<Id> currentLocation = getCurrentLocation();
        if (currentLocation.isPresent()) return mSelection.deselect(currentLocation.get());
        return Task.create(Result.ok(new ArrayList<>()));
    }

    @Override
    public void deselectAll() {
        mSelection.deselectAll();
    }

    /**
     * Null settings or settings for the sources location show the sources view; for explicit
     * sources settings, the root view is loaded once more with them after the switch. Otherwise
     * the files view is loaded, and if that fails the picker falls back to the sources view. Every
     * path disables the LV_LOAD_FP overlay only after its last switch finishes.
     */
    @Override
    public void load(@Nullable final LocationSettings locationSettings) {
        mLoaded = true;
        if (locationSettings == null || locationSettings.isSourcesLocation()) {
            switchToViewSources().whenDone(Exec.inMain(), result -> {
                if (result.isOk()) {
                    if (locationSettings != null && locationSettings.isSourcesLocation()) {
                        mViewRoot.load(locationSettings);
                    }
                } else {
                    result.logErr();
                }
                mLoadingView.disableLoading(LV_LOAD_FP);
                return Result.none();
            });
        } else {
            // The custom root must be set before the files view loads, so that the first listing
            // already uses it.
            if (locationSettings.isSetAsRoot().isPresent() && locationSettings.isSetAsRoot().get()) {
                mViewFiles.setCustomRootId(locationSettings.getDirectory().get());
            }
            switchToViewFiles(locationSettings).whenDone(Exec.inMain(), result -> {
                if (result.isOk()) {
                    mLoadingView.disableLoading(LV_LOAD_FP);
                } else {
                    result.logErr();
                    switchToViewSources().whenDone(Exec.inMain(), res -> {
                        mLoadingView.disableLoading(LV_LOAD_FP);
                        return Result.none();
                    });
                }
                return Result.none();
            });
        }
    }

    /**
     * mViewNext is set before loading, so goUp and canGoUp refer to the root while it loads;
     * gray-out and the cleared error queue are applied before load as well.
     */
    private Task<None> switchToViewSources() {
        mViewNext = mViewRoot;
        if (mViewRoot instanceof FilePickerViewSources) {
            ((FilePickerViewSources) mViewRoot).setGrayoutOfflineSources(mGrayOutOfflineSources);
        }
        mViewRoot.clearErrorQueue();
        // The switch happens on the main thread because it changes the view hierarchy; a failure
        // is logged and passed on as the task's error.
        return mViewRoot.load(null).whenDone(Exec.inMain(), result -> {
            if (result.isOk()) {
                return switchView(mViewRoot, result.get());
            } else {
                result.logErr();
                return Result.err(result.getErr());
            }
        });
    }

    private Task<None> switchToViewFiles(ISourceManager.ISource source, final Id id) {
        return switchToViewFiles(new LocationSettings(source, id, null, null));
    }

    /**
     * Only the DTO's id is used, and get assumes the DTO carries a DTId.
     */
    private Task<None> switchToViewFiles(ISourceManager.ISource source, final DTO dto) {
        return switchToViewFiles(new LocationSettings(source, dto.get(DTId.class).get(), null, null));
    }

    /**
     * Same sequence as switchToViewSources, but the files view is loaded with the given settings.
     */
    private Task<None> switchToViewFiles(final LocationSettings locationSettings) {
        mViewNext = mViewFiles;
        mViewFiles.clearErrorQueue();
        return mViewFiles.load(locationSettings).whenDone(Exec.inMain(), result -> {
            if (result.isOk()) {
                return switchView(mViewFiles, result.get());
            } else {
                result.logErr();
                return Result.err(result.getErr());
            }
        });
    }

    /**
     * Synchronized because it reads and writes mViewNext and mViewActive together. onViewRemove
     * runs only when the active view changes, so reloading the same view does not tell it that it
     * was removed.
     */
    private synchronized Result<None, Err<?>> switchView(IFilePickerView filePickerView, View view) {
        mViewNext = null;
        if (mViewActive != null && mViewActive != filePickerView) {
            mViewActive.onViewRemove();
        }
        mViewActive = filePickerView;
        mViewContent.switchView(true, view, new LayoutLinear.LayoutParams(LayoutLinear.LayoutParams.MATCH_PARENT, LayoutLinear.LayoutParams.MATCH_PARENT), false);
        return Result.none();
    }

    /**
     * Calls onHasLongPressed only for a long press with at least one listener; otherwise each
     * listener gets onUpAfterLongPress, and with an empty list nothing is called.
     */
    private void dispatchOnLongPressListener(ISourceManager.ISource source, DTO dto, View view, boolean longPressed) {
        if (longPressed && mListenerOnLongPress.size() > 0) {
            for (OnLongPressListener onLongPressListener : mListenerOnLongPress) {
                onLongPressListener.onHasLongPressed(source, dto, view);
            }
        } else {
            for (OnLongPressListener onLongPressListener : mListenerOnLongPress) {
                onLongPressListener.onUpAfterLongPress(source, dto, view);
            }
        }
    }

    /**
     * Returns true only when at least one listener was notified.
     */
    private boolean dispatchOnClickListener(ISourceManager.ISource source, DTO dto, View view) {
        if (mListenerOnClickListener.size() < 1) {
            return false;
        }
        for (OnClickListener onClickListener : mListenerOnClickListener) {
            onClickListener.onHasClickedFile(source, dto, view);
        }
        return true;
    }

    private boolean dispatchOnDoubleClickListener(ISourceManager.ISource source, DTO dto, View view) {
        if (mListenerOnDoubleClickListener.size() < 1) {
            return false;
        }
        for (OnDoubleClickListener onDoubleClickListener : mListenerOnDoubleClickListener) {
            onDoubleClickListener.onDoubleClick(source, dto, view);
        }
        return true;
    }

    @Override
    public OnChangeIdListener registerOnChangeIdListener(OnChangeIdListener onChangeIdListener) {
        mListenerOnChangeId.add(onChangeIdListener);
        return onChangeIdListener;
    }

    @Override
    public boolean unregisterOnChangeIdListener(OnChangeIdListener onChangeIdListener) {
        return mListenerOnChangeId.remove(onChangeIdListener);
    }

    /**
     * A single forwarding listener is attached to the files view on the first registration; later
     * registrations only grow the list. The root view never receives it.
     */
    @Override
    public OnLongPressListener registerOnLongPressListener(OnLongPressListener onLongPressListener) {
        if (mListenerOnLongPress.size() < 1) {
            mViewFiles.setLongPressListener(new OnLongPressListener() {
                @Override
                public void onHasLongPressed(ISourceManager.ISource source, DTO dto, View view) {
                    dispatchOnLongPressListener(source, dto, view, true);
                }

                @Override
                public void onUpAfterLongPress(ISourceManager.ISource source, DTO dto, View view) {
                    dispatchOnLongPressListener(source, dto, view, false);
                }
            });
        }
        mListenerOnLongPress.add(onLongPressListener);
        return onLongPressListener;
    }

    @Override
    public boolean unregisterOnLongPressListener(OnLongPressListener onLongPressListener) {
        // After removal, an empty list detaches the forwarder from the files view, so the next
        // registration attaches it again.
        final boolean b = mListenerOnLongPress.remove(onLongPressListener);
        if (mListenerOnLongPress.size() < 1) {
            mViewFiles.setLongPressListener(null);
        }
        return b;
    }

    /**
     * Follows the same attach-on-first pattern as long press, using a method reference as the
     * forwarder.
     */
    @Override
    public OnDoubleClickListener registerOnDoubleClickListener(OnDoubleClickListener onDoubleClickListener) {
        if (mListenerOnDoubleClickListener.size() < 1) {
            mViewFiles.setDoubleClickListener(this::dispatchOnDoubleClickListener);
        }
        mListenerOnDoubleClickListener.add(onDoubleClickListener);
        return onDoubleClickListener;
    }

    @Override
    public boolean unregisterOnDoubleClickListener(OnDoubleClickListener onDoubleClickListener) {
        // The forwarder is detached once the list is empty.
        final boolean b = mListenerOnDoubleClickListener.remove(onDoubleClickListener);
        if (mListenerOnDoubleClickListener.size() < 1) {
            mViewFiles.setDoubleClickListener(null);
        }
        return b;
    }

    @Override
    public void useSourcePrefixForLocName(final boolean use) {
        mViewFiles.useSourcePrefixForLocName(use);
    }

    @Override
    public OnChangeLocNameListener registerOnChangeLocNameListener(OnChangeLocNameListener onChangeLocNameListener) {
        mListenerOnChangeLocName.add(onChangeLocNameListener);
        return onChangeLocNameListener;
    }

    @Override
    public boolean unregisterOnChangeLocNameListener(OnChangeLocNameListener onChangeLocNameListener) {
        return mListenerOnChangeLocName.remove(onChangeLocNameListener);
    }

    @Override
    public OnClickListener registerOnClickListener(OnClickListener onClickListener) {
        mListenerOnClickListener.add(onClickListener);
        return onClickListener;
    }

    @Override
    public boolean unregisterOnClickListener(final OnClickListener onClickListener) {
        return mListenerOnClickListener.remove(onClickListener);
    }

    @Override
    public OnHasFilesChangedListener registerOnHasFilesChangedListener(OnHasFilesChangedListener onHasFilesChangedListener) {
        mListenerOnHasFilesChangedListener.add(onHasFilesChangedListener);
        return onHasFilesChangedListener;
    }

    /**
     * Removes a has-files listener; returns false if it was not registered.
     */
    @Override
    public boolean unregisterListener(OnHasFilesChangedListener onHasFilesChangedListener) {
        return mListenerOnHasFilesChangedListener.remove(onHasFilesChangedListener);
    }

    @Override
    public void notifyDataSetInvalidated() {
        // Goes to the pending view if a switch is in progress, otherwise to the active one.
        getFPView().notifyDataSetInvalidated();
    }

    @Override
    public void notifyDataSetChanged() {
        getFPView().notifyDataSetChanged();
    }

    /**
     * The filter is applied to both views and to the selection, so whichever view is shown later
     * lists and selects the same mime types.
     */
    @Override
    public void setFilterMimeType(DTMimeType.MimeType.Filter mimeTypeFilter) {
        mViewRoot.setFilterMimeType(mimeTypeFilter);
        mViewFiles.setFilterMimeType(mimeTypeFilter);
        mSelection.setFilterMimeType(mimeTypeFilter);
    }

    @Override
    public Optional<LocationSettings> getLocationSettings() {
        // Yields none before any view has been targeted.
        return getFPView() == null ? Optional.none() : getFPView().getLocation();
    }

    /**
     * Padding is applied to both views, so switching between them keeps the same insets.
     */
    @Override
    public void setContentPadding(int left, int top, int right, int bottom) {
        mViewRoot.setContentPadding(left, top, right, bottom);
        mViewFiles.setContentPadding(left, top, right, bottom);
    }

    @Override
    public void setSelectionStartMode(SelectionStartMode selectionStartMode) {
        // Both views get the mode, so it survives a switch between views.
        mViewRoot.setSelectionStartMode(selectionStartMode);
        mViewFiles.setSelectionStartMode(selectionStartMode);
    }

    @Override
    public MVW_BasicScrollList getScrollListForDnD() {
        // Returns the list of the pending or active view, so drag and drop follows a switch in
        // progress.
        return getFPView().getScrollListForDnD();
    }

    @Override
    public boolean currentLocationHasFiles() {
        return mCurrentLocationHasFiles;
    }

    static class NotDeterminateProgress extends Exception {
        // NOP
    }

}

/*
 * Shows the file picker's sources as one flattened vertical scroll list, backed by a
 * FlattenOutAdapter2 that is built off the main thread and then wired up on it. load builds or
 * reuses the adapter, restores the first visible file and resolves with the list view. Item clicks
 * and long presses go through doClickFile and doLongPress, which either forward to the click
 * listener or change the shared IFileSelection, depending on the selection start mode. Per-source
 * load errors reported by the adapter are queued in a JoinedErrorQueue, and a confirmed dialog
 * triggers refreshAdapter. All adapter and view access is expected on the main thread.
 */
package de.brilaro.android.filepicker;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.annotation.Nullable;

import de.brilaro.android.core.app2.service.ServicePermissions;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.mvw.widgets.MVW_BasicScrollList;
import de.brilaro.android.core.ui.mvw.widgets.MVW_ScrollListVert;
import de.brilaro.android.datasourceviewgetter.IDataSourceViewGetter;
import de.brilaro.android.datasourceviewgetter.ImplDataSourceViewGetter;
import de.brilaro.android.fileselection.IFileSelection;
import de.brilaro.android.sourcemanager.ContextProvider;
import de.brilaro.android.sourcemanager.DefaultSourceNameProvider;
import de.brilaro.android.sourcemanager.ISourceManager;
import de.brilaro.android.sourcemanager.SM;
import de.brilaro.android.views.IBitmapInfoProvider;
import de.brilaro.android.views.ViewImage2;
import de.brilaro.android.views.ViewVideo;
import de.brilaro.core.lang.NotYetImplementedException;

import java.util.List;
import java.util.UUID;

import std.Err;
import std.Lang;
import std.None;
import std.Optional;
import std.Result;
import std.concurrent.Exec;
import std.concurrent.ExecutorService;
import std.concurrent.Task;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.abstractions.dao.DTEntryType;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTMimeType;
import std.datasource.abstractions.dao.Id;

class FilePickerViewSourcesFlattenOut<ImageView extends ViewImage2>
		implements
		ImplFilePickerBasic.IFilePickerView {

	private final ContextProvider mContextProvider;
	private final ServicePermissions<?> mServicePermissions;
	/**
	 * The random UUID suffix makes the loading keys unique per instance, so enabling and disabling
	 * the loading view here cannot clash with another picker that shares the same
	 * ViewFilePickerLoading.
	 */
	private final String LV_SET_ADAPTER =
			"SET_FLATTENOUT_ADAPTER_" + UUID.randomUUID().toString();
	private final String LV_REFRESH_ADAPTER =
			"REFRESH_FLATTENOUT_ADAPTER_" + UUID.randomUUID().toString();
	private final ViewFilePickerLoading mLoadingView;
	private final IFileSelection mSelection;
	private final ExecutorService mExec;
	/**
	 * Root settings that supply the reload flag, header view, loading color and optional
	 * view-created listener used when the adapter is built.
	 */
	private final FilePickerSettings.VTR_FlattenOut mViewTypeRoot;
	private final FilePickerSettings.ViewTypeFiles mViewTypeFiles;
	private final ImplDataSourceViewGetter mViewGetter;
	// listeners
	private OnOpenDirectoryListener mOnOpenDirectoryListener;
	private IFilePicker.OnClickListener mOnClickListener;
	private IFilePicker.OnChangeIdListener mOnChangeIdListener;
	private IFilePicker.OnChangeLocNameListener mOnChangeLocNameListener;
	/**
	 * With NONE, clicks on files go straight to mOnClickListener and nothing is ever selected.
	 */
	private IFilePicker.SelectionStartMode mSelectionStartMode = IFilePicker.SelectionStartMode.NONE;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * The same queue is given to every adapter built here, so errors from all sources are shown
	 * one after another and retried together.
	 */
	private JoinedErrorQueue mErrorQueue = new JoinedErrorQueue();
	private MVW_ScrollListVert<FlattenOutAdapter2> mViewFlattenOut;

	/**
	 * Id of the entry to scroll back to after each adapter refresh; while it is null,
	 * loadViewLocFlattenOut scrolls nowhere.
	 */
	private Id mViewLocFlattenOut;

	FilePickerViewSourcesFlattenOut(ContextProvider contextProvider,
			ServicePermissions<?> servicePermissions,
			ViewFilePickerLoading loadingView,
			IFileSelection selection,
			FilePickerSettings.VTR_FlattenOut viewTypeRoot,
			FilePickerSettings.ViewTypeFiles viewTypeFiles) {

		mContextProvider = contextProvider;
		mServicePermissions = servicePermissions;
		mLoadingView = loadingView;
		mSelection = selection;
		mViewTypeRoot = viewTypeRoot;
		mViewTypeFiles = viewTypeFiles;
		mViewGetter = new ImplDataSourceViewGetter(
				mContextProvider.getContext(),
				SM.getDSP());
		// This must follow the creation of mViewGetter, because setOnViewCreatedListener registers
		// on it.
		if (mViewTypeRoot.mListenerViewCreated != null) {
			setOnViewCreatedListener(mViewTypeRoot.mListenerViewCreated);
		}
		// A single-thread pool that is handed to each FlattenOutAdapter2 and shut down in destroy.
		mExec = Exec.newFixedThreadPool(1, "loading flatten out", 1);
		mViewFlattenOut = new MVW_ScrollListVert<>(mContextProvider.getContext());
		mViewFlattenOut.setInterceptForwardTouchEvents(true);
		mViewFlattenOut.getModview().setNumberOfViewsToKeepInRecycler(20);
		// A click on a list item passes the item's source and DTO to the open-directory listener;
		// null items and a missing listener are ignored.
		mViewFlattenOut.getClickedHandler().registerListner((view, listViewItemID) -> {
			try {
				FlattenOutAdapter2.Item item = mViewFlattenOut
						.getAdapter()
						.getItem(listViewItemID);

				if (mOnOpenDirectoryListener != null && item != null) {
					mOnOpenDirectoryListener.onOpenDirectory(
							item.getSrc(), item.getDTO(), view);
				}
			} catch (Throwable t) {
				// Any failure in the listener is caught and shown as an error dialog rather than
				// propagating into the list's click handling.
				Dlg.fixShowError(mContextProvider.getContext(), t,
						Optional.some(new DefaultSourceNameProvider()));
			}
		});
	}

	/**
	 * Location is made out by the item of the first visible child of the scroll list.
	 */
	@Override
	public Optional<IFilePicker.LocationSettings> getLocation() {
		if (mViewFlattenOut != null
				&& mViewFlattenOut.getModview() != null
				&& mViewFlattenOut.getModview().getFirstChild() != null) {
			// The child's view id is used as the adapter item index.
			int childId  = mViewFlattenOut.getModview().getFirstChild().getId();
			FlattenOutAdapter2.Item item = mViewFlattenOut.getAdapter().getItem(childId);
			IFilePicker.LocationSettings locationSettings = null;

			// The location carries only the source id and the full Id of the top item, flagged as
			// a sources location; with no item or DTO, the returned Optional is some but wraps
			// null.
			if (item != null && item.getDTO() != null) {
				Id dataSourceFullId = item.getDTO().get(DTId.class).get();
				String srcUuid = dataSourceFullId.getDataSourceId();
				locationSettings = new IFilePicker.LocationSettings(srcUuid, null, dataSourceFullId, null);
				locationSettings.setSourcesLocation(true);
			}
			return Optional.some(locationSettings);
		}
		return Optional.none();
	}

	/**
	 * Resolves with the list view once the adapter is ready, or with the adapter's error; the
	 * callback runs on the main thread, so the view can be touched there.
	 */
	@Override
	public Task<View> load(IFilePicker.LocationSettings locationSettings) {
		// The loading view is disabled with the same key in every completion path of the callback
		// below.
		mLoadingView.enabledLoadingTimeout(LV_SET_ADAPTER, true, false);

		Task.SettableTask<View> viewTask = Task.SettableTask.create();
		setFlattenOutAdapter().whenDone(Exec.inMain(), result -> {
			mLoadingView.disableLoading(LV_SET_ADAPTER);
			if (!result.isOk()) {
				viewTask.set(Result.err(result.getErr()));
			} else {
				// The first visible file is mapped to an adapter position through getItemPosition
				// and scrolled to without animation.
				if (locationSettings != null && locationSettings.getFirstVisibleFile().isPresent()) {
					mViewFlattenOut.scrollToItemByPosition(
							mViewFlattenOut.getAdapter().getItemPosition(locationSettings.getFirstVisibleFile().get()), false);
				}
				viewTask.set(Result.ok(getView()));
			}
			return Result.none();
		});
		return viewTask;
	}

	/**
	 * Completes only after the new adapter has finished its first refresh and the saved location
	 * has been restored, or immediately when the existing adapter is kept.
	 */
	private Task<None> setFlattenOutAdapter() {
		Task.SettableTask<None> work = Task.SettableTask.create();
		// Reading and setting the list's adapter happen here, so callers must be on the main
		// thread.
		Exec.assertMainThread();
		// A new adapter is built when the settings ask for a reload or when the list has no
		// FlattenOutAdapter2 yet; otherwise the current one is reused as is.
		if (mViewTypeRoot.getReloadAdapter() ||
				!(mViewFlattenOut.getAdapter() instanceof FlattenOutAdapter2)) {
		// Only the construction runs on a low-priority thread; all wiring to the view happens in
		// the main-thread callback.
		Task.create(Exec.inLowPriority(), () -> Result.ok(new FlattenOutAdapter2(mContextProvider,
					mServicePermissions,
					mExec,
					mSelection,
					mViewTypeRoot,
					mViewTypeFiles,
					mViewGetter,
					// unknown, permission and availability errors are queued for the user, the rest is ignored
					(adapter1, err, source) ->
							Lang.matchTrace(err,
									Lang.unmatched(e -> {
										postUnknownError(source, err);
										return Result.none();
									}),

									Lang.isInterrupt(e -> Result.none()),

									Lang.is(DSErr.class, DSErr.DSErrType.AuthenticationDenied, e -> Result.none()),
									Lang.is(DSErr.class, DSErr.DSErrType.PermissionDenied, e -> {
										postUnknownError(source, err);
										return Result.none();
									}),
									Lang.is(DSErr.class, DSErr.DSErrType.AccountExpired, e -> Result.none()),

									Lang.is(DSErr.class, DSErr.DSErrType.ResourceNotFound, e -> Result.none()),
									Lang.is(DSErr.DSDownErr.class, DSErr.DSDownErrType.Throttle, e -> Result.none()),

									Lang.is(DSErr.class, DSErr.DSErrType.ServiceUnavailable, e -> {
										postUnknownError(source, err);
										return Result.none();
									})
							),
					mErrorQueue))).whenDone(Exec.inMain(), result -> {
			// Listeners, header and color are set before setAdapter, so the list never shows an
			// adapter that is not wired up.
			if (result.isOk()) {
				result.get().setOnClickedFileListener((view, src, dto) -> doClickFile(src, dto, view));
				// The long-press listener is attached only if the mode was LONG_PRESS when the
				// adapter was built; changing the mode later has no effect on an existing adapter.
				if (mSelectionStartMode == IFilePicker.SelectionStartMode.LONG_PRESS) {
					result.get().setOnLongPressFileListener(new FlattenOutAdapter2.OnLongPressFileListener() {
						@Override
						public void onLongPressReleaseFile(View view, ISourceManager.ISource src, DTO dto) {}

						@Override
						public void onLongPressedFile(View view, ISourceManager.ISource src, DTO dto) {
							doLongPress(src, dto, view);
						}
					});
				}
				result.get().setHeaderView(mViewTypeRoot.mHeaderView);
				if (mViewTypeRoot.mLoadingViewsColor != null) {
					result.get().setLoadingViewsColor(mViewTypeRoot.mLoadingViewsColor);
				}
				mViewFlattenOut.setAdapter(result.get());
				// The task completes inside the refresh callback, so callers of load see the items
				// only after loading and scroll restoration.
				result.get().refresh(signal -> {
					loadViewLocFlattenOut();
					work.set(Result.none());
				});
				// The flattened view has no single current directory, so listeners receive a null
				// id and an empty location name.
				if (mOnChangeIdListener != null) {
					mOnChangeIdListener.onHasChangedId(null, null);
				}
				if (mOnChangeLocNameListener != null) {
					mOnChangeLocNameListener.onHasChangedLocName(Optional.none());
				}
			} else {
				work.set(Result.err(result.getErr()));
			}
			return Result.none();
		}).logErr();
		} else {
			// The same listener notifications are made when the adapter is reused, so callers see
			// identical behaviour in both branches.
			if (mOnChangeIdListener != null) {
				mOnChangeIdListener.onHasChangedId(null, null);
			}
			if (mOnChangeLocNameListener != null) {
				mOnChangeLocNameListener.onHasChangedLocName(Optional.none());
			}
			work.set(Result.none());
		}
		return work;
	}

	/**
	 * Queues the error with a dialog whose retry button calls doRetry on the queue; the queue's
	 * completion callback refreshes the adapter only when ok is true.
	 */
	private void postUnknownError(ISourceManager.ISource src, Err<?> err) {
		mErrorQueue.enqueue(err.asException(), () -> Dlg.fixShowError(
				mContextProvider.getContext(),
				"Unbekannter Fehler mit folgender Quelle: "
						+ mContextProvider.getContext().getText(src.getResIdName()),
				err,
				() -> mErrorQueue.doRetry(),
				ok -> {
				},
				Optional.some(new DefaultSourceNameProvider())), (e, ok) -> {
			if (ok) {
				// This uses its own loading key, so a refresh never clears the indicator of a
				// running load.
				mLoadingView.enabledLoadingTimeout(LV_REFRESH_ADAPTER, true, false);
				refreshAdapter().whenDone(Exec.inMain(), result -> {
					mLoadingView.disableLoading(LV_REFRESH_ADAPTER);
					return Result.none();
				});
			}
		});
	}

	/**
	 * Reloads the current adapter in place; the returned task completes after the refresh signal
	 * and the scroll restoration.
	 */
	private Task<None> refreshAdapter() {
		Task.SettableTask<None> work = Task.SettableTask.create();
		mViewFlattenOut.getAdapter().refresh(signal -> {
			loadViewLocFlattenOut();
			work.set(Result.none());
		});
		return work;
	}

	/**
	 * Restores the scroll position by searching the adapter for the item whose DTO id equals
	 * mViewLocFlattenOut.
	 */
	private void loadViewLocFlattenOut() {
		if (mViewFlattenOut.getAdapter() == null) {
			return;
		}
		FlattenOutAdapter2 adapter = mViewFlattenOut.getAdapter();
		FlattenOutAdapter2.Item item;
		int cnt = adapter.getCount();

		Integer id = null;
		if (mViewLocFlattenOut != null) {
			// A linear search in which items without a DTO are skipped; with five items and a
			// match at index 3, the loop breaks and the list is forced to position 3.
			for (int i = 0; i < cnt; i++) {
				item = adapter.getItem(i);
				DTO entry = item.getDTO();
				if (entry != null) {
					if (entry.get(DTId.class).get().equals(mViewLocFlattenOut)) {
						id = i;
						break;
					}
				}
			}
		}
		// When nothing matches, the scroll position is left unchanged.
		if(id != null) {
			mViewFlattenOut.forceScrollToItemByPosition(id);
		}
	}

	/**
	 * Chooses between forwarding the click and changing the selection, based on
	 * mSelectionStartMode.
	 */
	private void doClickFile(ISourceManager.ISource src, DTO dto, View view) {
		if (dto.get(DTEntryType.class).get() == DTEntryType.EntryType.Directory) {
			throw new NotYetImplementedException();
		}
		switch (mSelectionStartMode) {
			case NONE:
				if (mOnClickListener != null) {
					mOnClickListener.onHasClickedFile(src, dto, view);
				}
				break;
			case SINGLE_CLICK:
				doSelect(dto);
				break;
			// In LONG_PRESS mode, once a long press has selected something, plain clicks keep
			// selecting until the selection is empty again; after that, clicks go back to the
			// listener.
			case LONG_PRESS:
				if (!mSelection.isEmpty()) {
					doSelect(dto);
				} else {
					if (mOnClickListener != null) {
						mOnClickListener.onHasClickedFile(src, dto, view);
					}
				}
				break;
		}
	}

	/**
	 * An already selected id is deselected only for single selection; in every other case select
	 * is called, leaving the behaviour for an id that is already selected to IFileSelection.
	 */
	private void doSelect(DTO dto) {
		Id id = dto.get(DTId.class).get();

		if (mSelection.has(id) &&
				mSelection.getSelectionType() == IFileSelection.SelectionType.Single) {
			mSelection.deselect(id);
		} else {
			mSelection.select(id);
		}
	}

	/**
	 * A long press starts the selection only in LONG_PRESS mode and only while nothing is
	 * selected; otherwise it does nothing, and later items are added through doClickFile.
	 */
	final void doLongPress(ISourceManager.ISource src, DTO dto, View view) {
		switch (mSelectionStartMode) {
			case LONG_PRESS:
				if (mSelection.isEmpty()) {
					doSelect(dto);
				}
				break;
		}
	}

	/**
	 * Stops the loader thread, destroys the shared selection and detaches the view-created
	 * listener; the instance cannot load again after this call.
	 */
	@Override
	public void destroy() {
		mExec.shutdown();
		mSelection.destroy();
		mViewGetter.clearListener();
		getView().setScrollContainer(false);
	}

	@Override
	public View getView() {
		return mViewFlattenOut;
	}

	@Override
	public void notifyDataSetInvalidated() {
		mViewFlattenOut.getAdapter().notifyDataSetInvalidated();
	}

	@Override
	public void notifyDataSetChanged() {
		mViewFlattenOut.getAdapter().notifyDataSetChanged();
	}

	@Override
	public void clearErrorQueue() {
		mErrorQueue.clear();
	}

	/**
	 * Flattened sources have no parent level, so this completes at once without moving.
	 */
	@Override
	public Task<None> goUp() {
		return Task.create(Result.none());
	}

	/**
	 * Reports no current location, because the list spans all sources at once.
	 */
	@Override
	public Optional<Id> getCurrentLocation() {
		return Optional.none();
	}

	@Override
	public void useSourcePrefixForLocName(boolean flag) {
		// TODO: implement me
	}

	@Override
	public void setCustomRootId(@Nullable Id customRootId) {
		// TODO: implement me
	}

	@Override
	public void setDoubleClickListener(IFilePicker.OnDoubleClickListener onDoubleClickListener) {
		throw new NotYetImplementedException();
	}

	@Override
	public void setLongPressListener(IFilePicker.OnLongPressListener longPressListener) {
		throw new NotYetImplementedException();
	}

	@Override
	public void setFilterMimeType(DTMimeType.MimeType.Filter filter) {
		throw new NotYetImplementedException();
	}

	@Override
	public void setOnHasFilesChangedListener(IFilePicker.OnHasFilesChangedListener onHasFilesChangedListener) {
		// TODO: implement me
	}

	@Override
	public void addBitmapInfoProvider(List<IBitmapInfoProvider> providers) {
		// TODO: implement me
	}

	/**
	 * Drag and drop works on the same list instance that getView returns.
	 */
	@Override
	public MVW_BasicScrollList getScrollListForDnD() {
		return mViewFlattenOut;
	}

	@Override
	public void setContentPadding(int left, int top, int right, int bottom) {
		mViewFlattenOut.setPaddingLayout(left, top, right, bottom);
	}

	@Override
	public void onViewRemove() {
	}

	@Override
	public void setOnChangeIdListener(IFilePicker.OnChangeIdListener onChangeIdListener) {
		mOnChangeIdListener = onChangeIdListener;
	}

	@Override
	public void setOnChangeLocNameListener(IFilePicker.OnChangeLocNameListener onChangeLocNameListener) {
		mOnChangeLocNameListener = onChangeLocNameListener;
	}

	@Override
	public void setOnGoUpListener(ImplFilePickerBasic.IFilePickerView.OnGoUpListener onGoUpListener) {
		throw new NotYetImplementedException();
	}

	@Override
	public void setSelectionStartMode(IFilePicker.SelectionStartMode selectionStartMode) {
		mSelectionStartMode = selectionStartMode;
	}

	@Override
	public void setOnClickListener(IFilePicker.OnClickListener onClickListener) {
		mOnClickListener = onClickListener;
	}

	void setOnOpenDirectoryListener(OnOpenDirectoryListener onOpenDirectoryListener) {
		mOnOpenDirectoryListener = onOpenDirectoryListener;
	}

	/**
	 * Only image creation and image reuse are forwarded to the settings listener; every other view
	 * kind is ignored, and the cast to ImageView relies on the getter's type parameters.
	 */
	@SuppressWarnings("unchecked")
	void setOnViewCreatedListener(FilePickerSettings.VTR_FlattenOut.OnViewCreatedListener<ImageView> l) {
		mViewGetter.registerListener(new IDataSourceViewGetter.OnViewCreatedListener<View, View, View, ImageView, ViewVideo>() {
			@Override
			public void onCreatedViewDirectory(View view, int pos, DTO item, boolean isReuse) {

			}

			@Override
			public void onCreatedViewImage(ImageView view, int pos, Optional<DTO> dtoOptional, boolean isReuse) {
				l.onCreatedViewImage(view, pos, dtoOptional, isReuse);
			}

			@Override
			public void onReusingViewImage(ImageView view, int pos, Optional<DTO> dtoOptional, boolean isReuse) {
				l.onReusingViewImage(view, pos, dtoOptional, isReuse);
			}

			@Override
			public void onCreatedViewRegular(View view, int pos, DTO entry, boolean isReuse) {

			}

			@Override
			public void onCreatedViewVideo(ViewVideo view, int pos, DTO entry, boolean isReuse) {

			}

			@Override
			public void onCreatedViewLoadingPage(View view, boolean isReuse) {

			}
		});
	}

	/**
	 * Called by the list's click handler with the clicked item's source and DTO.
	 */
	interface OnOpenDirectoryListener {
		void onOpenDirectory(ISourceManager.ISource src, DTO dto, View view);
	}
}

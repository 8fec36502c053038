/*
 * Shows the files of one directory of a file picker in one of three scroll list widgets, chosen
 * from the settings, and handles moving between directories. Each time the directory changes, a
 * new DTOAdapter is built for that source and directory and its contents are refreshed. Clicks
 * either open a directory, report a file to the click listener, or select the file, depending on
 * the selection start mode. Several pieces of state are kept across adapters: a stack of locations
 * that loaded without error, used to recover from failures; a map that remembers the scroll
 * position for each directory; and a sequence counter that drops stale lookups. The
 * adapter-building overload of setDataSourceAdapter asserts that it runs on the main thread, so
 * every path into it runs on the main executor.
 */
package de.brilaro.android.filepicker;

import android.content.Context;
import android.view.Gravity;
import android.view.View;

import androidx.annotation.Nullable;

import de.brilaro.android.core.app2.service.ServicePermissions;
import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.mvw.modstate.MCSHLongPressed;
import de.brilaro.android.core.ui.mvw.widgets.MVW_BasicScrollList;
import de.brilaro.android.core.ui.mvw.widgets.MVW_ExperienceVert;
import de.brilaro.android.core.ui.mvw.widgets.MVW_GridVertFixedSize;
import de.brilaro.android.core.ui.mvw.widgets.MVW_ScrollListHorz;
import de.brilaro.android.datasourceviewgetter.IDataSourceViewGetter;
import de.brilaro.android.datasourceviewgetter.ImplDataSourceViewGetter;
import de.brilaro.android.fileselection.IFileSelection;
import de.brilaro.android.sourcemanager.ContextProvider;
import de.brilaro.android.sourcemanager.DefaultSourceNameProvider;
import de.brilaro.android.sourcemanager.ISourceManager;
import de.brilaro.android.sourcemanager.SM;
import de.brilaro.android.sourcemanager.SourceManager;
import de.brilaro.android.views.IBitmapInfoProvider;
import de.brilaro.android.views.ViewImage2;
import de.brilaro.core.concurrent.Interrupt;
import de.brilaro.core.log.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Stack;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import std.Destroyable;
import std.Err;
import std.Lang;
import std.None;
import std.Optional;
import std.Result;
import std.annotations.InMain;
import std.concurrent.AsyncErr;
import std.concurrent.Exec;
import std.concurrent.Executor;
import std.concurrent.Task;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.abstractions.dao.DTEntryType;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTMimeType;
import std.datasource.abstractions.dao.DTParentId;
import std.datasource.abstractions.dao.Id;

/**
 * The view keeps one widget for its whole lifetime. Only the adapter behind that widget is
 * replaced when the picker moves to another directory, goes up, or recovers from an error.
 */
class FilePickerViewFiles implements ImplFilePickerBasic.IFilePickerView
{

	private final ContextProvider mContextProvider;
	private final Executor mScopedMain;
	private final Executor mScopedLimited;
	private final ViewFilePickerLoading mLoadingView;
	private final IFileSelection mSelection;
	private final FilePickerSettings.ViewTypeFiles mViewType;
	private final ServicePermissions<?> mServicePermissions;
	/**
	 * A random suffix makes this tag unique to each instance. Each method adds its own prefix to
	 * it, so loading-indicator tags from two pickers, or from two operations, never collide.
	 */
	private final String LV_SET_ADAPTER = "SET_DTO_ADAPTER_" + UUID.randomUUID().toString();

	/**
	 * Every lookup of a directory other than the root increments this counter and captures its
	 * value. When a lookup result comes back and the counter has moved on, the result is
	 * discarded. Example: request A takes 1 and request B takes 2; when A finishes later, it sees
	 * 2 and returns without loading anything.
	 */
	private final AtomicInteger mSequenceNumberSetDataSourceAdapter = new AtomicInteger(0);
	/**
	 * Cleared when an adapter is built while no adapter exists. dispatchOnChangeId fills it lazily
	 * and strips it out of location names.
	 */
	private String mMostReadablePathOfRootDirectory;

	private MVW_BasicScrollList<DTOAdapter> mFPView;
	private IDataSourceViewGetter mViewGetter;
	private MCSHFileSelection mMCSHFileSelection;

	private ImplFilePickerBasic.IFilePickerView.OnGoUpListener mOnGoUpListener;
	private IFilePicker.OnClickListener mOnClickListener;
	private IFilePicker.OnHasFilesChangedListener mOnHasFilesChangedListener;
	private IFilePicker.OnChangeIdListener mOnChangeIdListener;
	private IFilePicker.OnChangeLocNameListener mOnChangeLocNameListener;
	/**
	 * If you only want to get a subset of files from your file picker, set this filter
	 */
	private DTMimeType.MimeType.Filter mMimeTypeFilter = null;

	/**
	 * Holds only locations whose refresh did not fail. Entries are pushed in the refresh callback,
	 * popped by goToLastWorkingId and cleared by setRootAdapter.
	 */
	private Stack<LastWorkingLocation> mLastWorkingIds = new Stack<>();
	/**
	 * Directory of the adapter built most recently. A request for the same directory skips
	 * rebuilding unless the view type asks for a reload.
	 */
	private Id mLastDirectoryId;

	/**
	 * Maps a directory id to the id of its first visible item. saveViewLocation writes it before
	 * an adapter is replaced, and loadViewLocation reads it after a refresh.
	 */
	private HashMap<Id, Id> mViewLocationStore = new HashMap<>();

	private IFilePicker.SelectionStartMode mSelectionStartMode = IFilePicker.SelectionStartMode.NONE;

	// by default list supports only quads views for preview
	private boolean mNonQuadSizeSupported = false;
	private boolean mUsePrefixLocName = true;
	/**
	 * Becomes null once an error dialog is dismissed as fixed. From then on postError drops every
	 * error until clearErrorQueue installs a new queue.
	 */
	private JoinedErrorQueue mErrorQueue = new JoinedErrorQueue();
	/**
	 * When set, goUp treats this id like the root directory of the source and stops there.
	 */
	private Id mCustomRootId;

	/**
	 * Builds the widget that matches viewType.getType(). Any other type throws
	 * IllegalStateException, so mFPView is always assigned after construction.
	 */
	FilePickerViewFiles(ContextProvider contextProvider, FilePickerSettings.ViewTypeFiles viewType, Executor scopedMain, Executor scopedLimited,
					ViewFilePickerLoading loadingView, IFileSelection selection, ServicePermissions<?> servicePermissions)
	{
		mContextProvider = contextProvider;
		mScopedMain = scopedMain;
		mScopedLimited = scopedLimited;
		mLoadingView = loadingView;
		mSelection = selection;
		mServicePermissions = servicePermissions;
		mViewType = viewType;
		Context ctx = contextProvider.getContext();


		// This single view getter is handed to every adapter created later, so listeners
		// registered here apply to all directories.
		mViewGetter = new ImplDataSourceViewGetter<>(ctx, SM.getDSP());

		switch (viewType.getType())
		{
			case ScrollListHorz:
				MVW_ScrollListHorz<DTOAdapter> mvw_scrollListHorz = new MVW_ScrollListHorz<>(ctx);
				mvw_scrollListHorz.setPaddingBetweenChildreen(UIProperties.dipToPix(1));
				mvw_scrollListHorz.setBackgroundColor(ctx.getResources().getColor(R.color.filepicker_background_color));
				mvw_scrollListHorz.setPaddingLayout(UIProperties.dipToPix(1), 0, UIProperties.dipToPix(1), 0);
				// Each widget keeps up to 100 views in its recycler.
				mvw_scrollListHorz.getModview().setNumberOfViewsToKeepInRecycler(100);
				mvw_scrollListHorz.setGravity(Gravity.FILL);
				mFPView = mvw_scrollListHorz;

				mViewGetter.setPaddingTop(0);
				// The cast relies on the type ScrollListHorz being paired with a
				// VTF_ScrollListHorz settings object. The other two cases make the same assumption
				// for their own types.
				FilePickerSettings.VTF_ScrollListHorz scrollType = (FilePickerSettings.VTF_ScrollListHorz) viewType;
				if (scrollType.mSourceViewGetterListener != null)
					mViewGetter.registerListener(scrollType.mSourceViewGetterListener);

				mNonQuadSizeSupported = true;
				break;
			case GridVertFixedSize:
				FilePickerSettings.VTF_GridVertFixedSize vertFixedSize = (FilePickerSettings.VTF_GridVertFixedSize) viewType;

				MVW_GridVertFixedSize<DTOAdapter> scrollGrid = new MVW_GridVertFixedSize<>(ctx);
				// An aspect ratio of 1 makes each cell square, with columns of the desired width.
				scrollGrid.setDesiredColumnWidthAndAspectRatio(vertFixedSize.mDesiredSize, 1);
				scrollGrid.setPaddingBetweenChildreen(UIProperties.dipToPix(1));
				scrollGrid.setBackgroundColor(ctx.getResources().getColor(R.color.filepicker_background_color));
				scrollGrid.getModview().setNumberOfViewsToKeepInRecycler(100);

				scrollGrid.setGravity(Gravity.FILL_HORIZONTAL);

				mFPView = scrollGrid;

				if (vertFixedSize.mSourceViewGetterListener != null)
					mViewGetter.registerListener(vertFixedSize.mSourceViewGetterListener);
				break;
			case ExperienceVert:
				FilePickerSettings.VTF_ExperienceVert scrollExperienceVert = (FilePickerSettings.VTF_ExperienceVert) viewType;

				MVW_ExperienceVert<DTOAdapter> mvw_experienceVert = new MVW_ExperienceVert<>(ctx);
				mvw_experienceVert.setPaddingBetweenChildreen(UIProperties.dipToPix(2));
				mvw_experienceVert.setBackgroundColor(ctx.getResources().getColor(R.color.filepicker_background_color));
				mvw_experienceVert.getModview().setNumberOfViewsToKeepInRecycler(100);

				mFPView = mvw_experienceVert;
				mViewGetter.setPaddingTop(0);


				mNonQuadSizeSupported = true;

				IDataSourceViewGetter.OnViewCreatedListener onViewCreatedListener = scrollExperienceVert.getOnViewCreatedListener();
				if (onViewCreatedListener != null)
					mViewGetter.registerListener(onViewCreatedListener);

				// Quad images fit inside their view and all others fit outside. The same rule is
				// applied again when a view is reused, so a recycled view never keeps the scale
				// type of its previous item.
				mViewGetter.registerListener(new IDataSourceViewGetter.OnViewCreatedListener<View, View, View, ViewImage2, View>()
				{

					@Override
					public void onCreatedViewImage(ViewImage2 viewImageRegular, int position, Optional<DTO> optionalDTO, boolean isQuad)
					{

						if (isQuad)
						{
							viewImageRegular.setScaleTypeFitInside();
						} else
						{
							viewImageRegular.setScaleTypeFitOutside();
						}
					}

					@Override
					public void onCreatedViewVideo(View view, int position, DTO dto, boolean isQuad)
					{

					}

					@Override
					public void onCreatedViewLoadingPage(View view, boolean isQuad)
					{

					}

					@Override
					public void onCreatedViewDirectory(View view, int position, DTO dto, boolean isQuad)
					{

					}

					@Override
					public void onReusingViewImage(ViewImage2 viewImageRegular, int position, Optional<DTO> optionalDTO, boolean isQuad)
					{
						if (isQuad)
						{
							viewImageRegular.setScaleTypeFitInside();
						} else
						{
							viewImageRegular.setScaleTypeFitOutside();
						}
					}

					@Override
					public void onCreatedViewRegular(View view, int position, 	DTO dto, boolean isQuad)
					{

					}
				});

				// A custom view creator is installed only when the settings provide one.
				IDataSourceViewGetter.ViewCreator viewCreator = scrollExperienceVert.getViewCreator();
				if (viewCreator != null)
					mViewGetter.setViewCreator(viewCreator);
				break;
			default:
				throw new IllegalStateException("unknown state: " + viewType.getType());
		}

		// A click resolves the item from whichever adapter is current at that moment. Any
		// Throwable raised by doClick is shown as an error dialog instead of being propagated.
		mFPView.setChildrenClickable(true);
		mFPView.getClickedHandler().registerListner((view, position) ->
		{
			try
			{
				DTOAdapter dtoAdapter = mFPView.getAdapter();
				doClick(dtoAdapter.getSourceOfParentId(), dtoAdapter.getItem(position), view);
			} catch (Throwable t)
			{
				Dlg.fixShowError(ctx, t, Optional.some(new DefaultSourceNameProvider()));
			}
		});


	}

	@Override
	public void setDoubleClickListener(IFilePicker.OnDoubleClickListener onDoubleClickListener)
	{
		// Existing listeners are cleared first, so repeated calls replace the listener rather than
		// add to it. Passing null also turns off double-click handling for the children.
		mFPView.getDoubleClickedHandler().clearListener();
		if (onDoubleClickListener == null)
		{
			mFPView.setChildrenDoubleClickable(false);
			return;
		}

		mFPView.getDoubleClickedHandler().registerListner((view, position) ->
		{
			DTOAdapter dtoAdapter = mFPView.getAdapter();
			onDoubleClickListener.onDoubleClick(dtoAdapter.getSourceOfParentId(), dtoAdapter.getItem(position), view);
		});
	}

	@Override
	public void setLongPressListener(IFilePicker.OnLongPressListener onLongPressListener)
	{
		// Cleared first for the same reason as the double-click handler. Passing null turns off
		// long-pressing.
		mFPView.getLongPressedHandler().clearListener();
		if (onLongPressListener == null)
		{
			mFPView.setChildrenLongPressable(false);
			return;
		}
		initLongPressedListener(onLongPressListener);
	}

	/*
	Registers the long press handling; in LONG_PRESS mode a long press starts the selection.
	 */
	private void initLongPressedListener(@Nullable IFilePicker.OnLongPressListener onLongPressListener)
	{

		// Scrolling is disabled while the press is held and enabled again on release. In
		// LONG_PRESS mode, a long press selects the item only while the selection is empty;
		// further items are then selected by single clicks in doClick. In that mode the release
		// does nothing more. In the other modes, both the press and the release are forwarded to
		// the listener when one exists.
		mFPView.getLongPressedHandler().registerListner(new MCSHLongPressed.MCSHLongPressedAndRelasedListener()
		{
			@Override
			public void onLongPressRelease(View v, int position)
			{
				mFPView.setScrollingEnabled(true);
				switch (mSelectionStartMode)
				{
					case NONE:
					case SINGLE_CLICK:
					{
						if (onLongPressListener != null)
						{
							DTOAdapter dtoAdapter = mFPView.getAdapter();
							onLongPressListener.onUpAfterLongPress(dtoAdapter.getSourceOfParentId(), dtoAdapter.getItem(position), v);
						}
					}
					break;
					case LONG_PRESS:
						break;
				}

			}

			@Override
			public void onLongPressed(View v, int position)
			{
				mFPView.setScrollingEnabled(false);
				switch (mSelectionStartMode)
				{
					case NONE:
					case SINGLE_CLICK:
						if (onLongPressListener != null)
						{
							DTOAdapter dtoAdapter = mFPView.getAdapter();
							onLongPressListener.onHasLongPressed(dtoAdapter.getSourceOfParentId(), dtoAdapter.getItem(position), v);
						}
						break;
					case LONG_PRESS:
					{
						if (mSelection.isEmpty())
						{
							DTOAdapter dtoAdapter = mFPView.getAdapter();
							DTO item = dtoAdapter.getItem(position);
							Id id = item.get(DTId.class).get();
							doSelect(id);
						}
					}
					break;
				}

			}
		});
	}

	@Override
	public void setFilterMimeType(DTMimeType.MimeType.Filter filter)
	{
		mMimeTypeFilter = filter;
	}

	@Override
	public MVW_BasicScrollList getScrollListForDnD()
	{
		return mFPView;
	}

	@Override
	public Optional<IFilePicker.LocationSettings> getLocation()
	{
		View item = mFPView.getModview().getFirstChild();
		DTOAdapter adapter = mFPView.getAdapter();
		// The view id of the first child is used as the adapter position. With no child, the first
		// visible file is null. The last argument reports whether a custom root is set.
		return Optional.some(new IFilePicker.LocationSettings(adapter.getSourceOfParentId().getId(), adapter.getParentId(), item == null ? null : adapter.getItem(item.getId()).get(DTId.class).get(), (mCustomRootId != null)));
	}

	@Override
	public Task<View> load(IFilePicker.LocationSettings location)
	{
		final String tag = "load(LS) " + LV_SET_ADAPTER;
		// Disabling before enabling under the same tag restarts any loading timeout that an
		// earlier call left pending.
		mLoadingView.disableLoading(tag);
		mLoadingView.enabledLoadingTimeout(tag, true, false);

		Task.SettableTask<View> task = Task.SettableTask.create();
		// The result is handled on the main thread. The saved first visible file is scrolled to
		// only when loading succeeded, and the task then completes with this view. On failure the
		// task completes with the error.
		setDataSourceAdapter(location.getSourceId(), location.getDirectory()).whenDone(Exec.inMain(), (result) ->
		{
			mLoadingView.disableLoading(tag);
			if (result.isOk())
			{
				if (location.getFirstVisibleFile().isPresent())
					scrollToId(location.getFirstVisibleFile().get());

				task.set(Result.ok(getView()));
			} else
			{
				result.logErr();
				task.set(Result.err(result.getErr()));
			}
			return Result.none();
		});

		return task;
	}

	@Override
	public void setContentPadding(int pl, int pt, int pr, int pb)
	{
		mFPView.setPaddingLayout(pl, pt, pr, pb);
	}

	@Override
	public void addBitmapInfoProvider(List<IBitmapInfoProvider> custom)
	{
		// This cast holds because the constructor always assigns an ImplDataSourceViewGetter.
		ImplDataSourceViewGetter l = (ImplDataSourceViewGetter) mViewGetter;
		l.addCustomInfoProvider(custom);
	}

	@Override
	public void onViewRemove()
	{
		if (mFPView.getAdapter() != null)
		{

			DTOAdapter adapter = mFPView.getAdapter();
			// The position is saved before the adapter is detached, because saveViewLocation reads
			// the current adapter. It is restored if this directory is loaded again.
			saveViewLocation();
			main.run(adapter::destroy);
			mFPView.setAdapter(null);

		}

		mFPView.getModview().removeChildrenStateHandler(mMCSHFileSelection);
	}

	@Override
	public void setOnChangeIdListener(IFilePicker.OnChangeIdListener onChangeIdListener)
	{
		mOnChangeIdListener = onChangeIdListener;
	}

	@Override
	public void setOnChangeLocNameListener(IFilePicker.OnChangeLocNameListener onChangeLocNameListener)
	{
		mOnChangeLocNameListener = onChangeLocNameListener;
	}

	@Override
	public void setOnGoUpListener(ImplFilePickerBasic.IFilePickerView.OnGoUpListener listener)
	{
		mOnGoUpListener = listener;
	}

	@Override
	public void setOnHasFilesChangedListener(IFilePicker.OnHasFilesChangedListener onHasFilesChangedListener)
	{
		mOnHasFilesChangedListener = onHasFilesChangedListener;
	}

	@Override
	public void setSelectionStartMode(IFilePicker.SelectionStartMode mode)
	{
		mSelectionStartMode = mode;
		if (mode == IFilePicker.SelectionStartMode.LONG_PRESS)
			initLongPressedListener(null);
	}

	@Override
	public void setOnClickListener(IFilePicker.OnClickListener onClickListener)
	{
		mOnClickListener = onClickListener;
	}

	@Override
	public void destroy()
	{
		// Only the current adapter is destroyed here. The widget is kept but stops acting as a
		// scroll container.
		if (mFPView.getAdapter() != null && mFPView.getAdapter() instanceof Destroyable)
		{
			DTOAdapter dtoAdapter = mFPView.getAdapter();
			main.run(dtoAdapter::destroy);
		}

		if (mFPView instanceof View)
			((View) mFPView).setScrollContainer(false);

	}

	@Override
	public View getView()
	{
		return mFPView.getThis();
	}

	@Override
	public void notifyDataSetInvalidated()
	{
		mFPView.getAdapter().notifyDataSetInvalidated();
	}

	@Override
	public void notifyDataSetChanged()
	{
		mFPView.getAdapter().notifyDataSetChanged();
	}

	@Override
	public Task<None> goUp()
	{
		final String tag = "goUp() " + LV_SET_ADAPTER;
		mLoadingView.disableLoading(tag);
		mLoadingView.enabledLoadingTimeout(tag, true, false);

		// Runs in three stages. First, on the main executor, the current directory is read; at the
		// source root or the custom root, setRootAdapter is called and the chain fails with
		// Ignored. Second, on the limited executor, the DTO of the current directory is loaded.
		// Third, back on main, the view moves to that DTO's parent.
		return Task.create(mScopedMain, () ->
		{
			Id currentId = mFPView.getAdapter().getParentId();
			DTOAdapter adapter = mFPView.getAdapter();
			ISourceManager.ISource sourceOfParentId = adapter.getSourceOfParentId();
			if (currentId.equals(sourceOfParentId.getRootDirectory()) || (mCustomRootId != null && currentId.equals(mCustomRootId)))
			{
				setRootAdapter();
				return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Ignored));
			}

			return Result.ok(currentId);
		}).whenDone(mScopedLimited, (result) ->
		{
			if (result.hasErr())
			{
				return Result.err(result.getErr());
			} else return SM.getDTO(result.get());
		}).whenDone(mScopedMain, (result) ->
		{
			mLoadingView.disableLoading(tag);
			DTOAdapter adapter = mFPView.getAdapter();
			if (adapter == null || !result.isOk())
			{
				// When the error has a cause, its type is checked there. Ignored and Interrupted
				// end quietly. Any other error returns to the last working location, except a
				// CannotGoUp cause.
				Err err;
				if (result.getErr().getCauseErr().isPresent())
					err = (Err) result.getErr().getCauseErr().get();
				else
					err = result.getErr();

				if (err.getType() == AsyncErr.AsyncErrType.Ignored
								|| err.getType() == AsyncErr.AsyncErrType.Interrupted)
					return Result.none();

				if (!result.getErr().getCauseErr().isPresent() || !(((Err) result.getErr().getCauseErr().get()).getType() == FPError.FPErrType.CannotGoUp))
					goToLastWorkingId();

			} else
			{
				DTO dto = result.get();
				Id parentId = dto.get(DTParentId.class).get();
				// The parent is loaded in the same source as the current adapter.
				setDataSourceAdapter(adapter.getSourceOfParentId(), parentId);

			}
			return Result.none();
		}).logErr();
	}

	@Override
	public Optional<Id> getCurrentLocation()
	{
		if (mFPView.getAdapter() != null)
		{
			return Optional.some(mFPView.getAdapter().getParentId());
		}

		return Optional.none();
	}


	/**
	 * If parent id is in another source
	 */
	private Task<None> setDataSourceAdapter(String sourceIdOfParentId,Optional<Id> parentId)
	{
		// Only the non-root branch completes this task. The root branch returns the inner task
		// directly.
		Task.SettableTask<None> task = Task.SettableTask.create();
		if (sourceIdOfParentId == null)
			throw new NullPointerException("sourceId can't be null");

		// An unknown source id gives a task that has already failed, and nothing is loaded.
		Optional<ISourceManager.ISource> sourceOptional = SourceManager.get().getSourceBySourceId(sourceIdOfParentId);
		if (!sourceOptional.isPresent())
		{
			Log.e(getClass(), "In source manager, can't find source: " + sourceIdOfParentId);
			return Task.create(Result.err(new AsyncErr(AsyncErr.AsyncErrType.Failed, "In source manager, can't find source: " + sourceIdOfParentId)));
		}

		// a parent id other than the root directory has to be resolved first
		if (parentId.isPresent() && !parentId.get().equals(sourceOptional.get().getRootDirectory()))
		{
			// Before the lookup is scheduled, the data source named by the id must exist in the
			// pool.
			Optional<?> dataSource = SourceManager.getDSP().getDataSource(parentId.get()
							.getDataSourceId());
			if (!dataSource.isPresent())
			{
				Log.e(getClass(), "In data source pool, can't find datasource: " + parentId.get().getDataSourceId());
				return Task.create(Result.err(new AsyncErr(AsyncErr.AsyncErrType.Failed, "In data source pool, can't find datasource: " + parentId.get().getDataSourceId())));
			}

			int sequenceNumber = this.mSequenceNumberSetDataSourceAdapter.incrementAndGet();
			// The DTO is loaded on the limited executor, and the result is handled on the main
			// executor, which the adapter-building overload requires.
			Task.create(mScopedLimited, () -> SM.getDTO(parentId.get())).whenDone(mScopedMain, (result) ->
			{
				if (sequenceNumber != this.mSequenceNumberSetDataSourceAdapter.get())
					return Result.none();

				if (result.hasErr())
				{
					result.logErr();
					task.set(Result.err(result.getErr()));
					return Result.none();
				}

				Id parentIdRequest = parentId.get();
				DTO dto = result.get();

				// if the reference is not a directory, but a file, we need to use the parent id

				DTEntryType.EntryType entryType = dto.get(DTEntryType.class).get();
				// Passing the id of a file opens the directory that contains it. A file whose
				// parent id can't be read fails the task.
				if (!(entryType == DTEntryType.EntryType.Directory))
				{
					// we need a directory, so get parent id
					Result<Id, ? extends Err<?>> idOfParent = dto.get(DTParentId.class);
					if (idOfParent.hasErr())
					{
						idOfParent.logErr();
						task.set(Result.err(new AsyncErr(AsyncErr.AsyncErrType.Failed, idOfParent.getErr())));
						return Result.none();
					}

					parentIdRequest = idOfParent.get();
				}

				ISourceManager.ISource source = sourceOptional.get();
				// The outer task completes with none once the inner load is done.
				setDataSourceAdapter(source, parentIdRequest).whenDone(Exec.inMain(), (result2) -> {
					task.set(Result.none());
					return Result.none();
				});


				return Result.none();
			});
		} else
		{
			// An empty parentId, or one equal to the root, loads the root directory of the source.
			return setDataSourceAdapter(sourceOptional.get(), sourceOptional.get().getRootDirectory());
		}

		return task;
	}

	private void handleDTOError(DTOAdapter adapter, Err err)
	{
		// Any error other than AuthenticationDenied whose trace contains an interrupt returns to
		// the last working location without showing a dialog.
		if(err.getType()!= DSErr.DSErrType.AuthenticationDenied){
			// interruptions, except for denied authentication, return to the last working location
			if (Interrupt.traceContainsInterrupt(err.asException()))
			{
				main.runNow(this::goToLastWorkingId);
				return;
			}
		}



		// Errors are dispatched by type in the trace. AuthenticationDenied, AccountExpired and
		// Throttle go to the root. ResourceNotFound returns to the last working location.
		// PermissionDenied, ServiceUnavailable and unmatched errors are queued as error dialogs.
		Lang.matchTrace(err,
						Lang.unmatched((any) ->
						{
							postUnknownError(adapter.getSourceOfParentId(), adapter, err);
							return Result.none();
						}),
						Lang.is(DSErr.class, DSErr.DSErrType.AuthenticationDenied, (any) ->
						{
							main.runNow(this::setRootAdapter);
							return Result.none();
						}),
						Lang.is(DSErr.class, DSErr.DSErrType.PermissionDenied, (any) ->
						{
							postUnknownError(adapter.getSourceOfParentId(), adapter, err);
							return Result.none();
						}),
						Lang.is(DSErr.class, DSErr.DSErrType.AccountExpired, (any) ->
						{
							main.runNow(this::setRootAdapter);
							return Result.none();
						}),
						Lang.is(DSErr.class, DSErr.DSErrType.ResourceNotFound, (any) ->
						{
							main.runNow(this::goToLastWorkingId);
							return Result.none();
						}),
						Lang.is(DSErr.DSDownErr.class, DSErr.DSDownErrType.Throttle, (any) ->
						{
							main.runNow(this::setRootAdapter);
							return Result.none();
						}),
						Lang.is(DSErr.class, DSErr.DSErrType.ServiceUnavailable, (any) ->
						{
							postUnknownError(adapter.getSourceOfParentId(), adapter, err);
							return Result.none();
						}));
	}

	/**
	 * This has to be called from Main thread
	 */
	@InMain
	private Task<None> setDataSourceAdapter(ISourceManager.ISource source, Id parentId)
	{
		Task.SettableTask<None> task = Task.SettableTask.create();
		// The task completes with none immediately when no rebuild is needed. Otherwise it
		// completes from the refresh callback.
		Exec.assertMainThread();

		// A new adapter is built when the view type forces reloading, when there is no DTOAdapter,
		// or when a different directory is requested.
		if (mViewType.getReloadAdapter() || !(mFPView.getAdapter() instanceof DTOAdapter) || (mLastDirectoryId == null || !mLastDirectoryId.equals(parentId)))
		{
			mLastDirectoryId = parentId;

			// The scroll position of the outgoing directory is saved. When no adapter exists, the
			// cached root path is reset so that it is computed again for this source.
			if (mFPView.getAdapter() != null)
				saveViewLocation();
			else
				mMostReadablePathOfRootDirectory = null;

			// Sorting defaults to last modified, descending. Only VTF_Scroll settings supply their
			// own order.
			FilePickerSettings.Sorting sortingOrder = FilePickerSettings.Sorting.LastModifiedDescending;
			if (mViewType instanceof FilePickerSettings.VTF_Scroll)
				sortingOrder = ((FilePickerSettings.VTF_Scroll) mViewType).mSorting;

			// The filter handed to the adapter combines the picker filter with the source filter.
			// The same filter is also pushed to the view getter and the selection.
			DTOAdapter dtoAdapter = new DTOAdapter(mContextProvider, source, mViewGetter, parentId, mLoadingView, this::handleDTOError, updateFilter(source.getFilterMimeType().asNullable())
							, sortingOrder);

			dtoAdapter.requireFeatures(mServicePermissions, ServicePermissions.Feature.ReadExternalStorage);

			// views are only prepared if non quad sizes are supported and the source has a meta data API
			boolean enablePrepareViews = mNonQuadSizeSupported && source.hasMetaDataAPI();

			dtoAdapter.setPrepareViewsEnabled(enablePrepareViews);

			// without prepared views, image views use quads
			((ImplDataSourceViewGetter) mViewGetter).setUseQuadsEnabled(!enablePrepareViews);

			// The files-changed callback is posted to the UI when needed, and the listener is read
			// only at that point, so it may be set or replaced later.
			dtoAdapter.setOnHasFilesChangedListener((hasFiles) ->
			{
				UIProperties.postIfNeeded(() ->
				{
					if (mOnHasFilesChangedListener != null)
						mOnHasFilesChangedListener.onHasFilesChanged(hasFiles);
				});
			});

			// The old selection handler is detached and destroyed before a new one is bound to the
			// new adapter, so only one handler reacts to state changes.
			if (mMCSHFileSelection != null)
			{
				mFPView.getModview().removeChildrenStateHandler(mMCSHFileSelection);

				mMCSHFileSelection.destroy();
				mMCSHFileSelection = null;
			}

			mMCSHFileSelection = new MCSHFileSelection(mFPView.getModview(), dtoAdapter, mSelection);
			mFPView.getModview().addChildrenStateHandler(mMCSHFileSelection);

			// The old adapter is destroyed only after the new selection handler is in place. The
			// new adapter is attached right after.
			if (mFPView.getAdapter() != null)
			{
				DTOAdapter adapter = mFPView.getAdapter();
				main.run(adapter::destroy);
			}

			mFPView.setAdapter(dtoAdapter);
			if (mViewType instanceof FilePickerSettings.VTF_Scroll)
			{
				FilePickerSettings.VTF_Scroll scroll = (FilePickerSettings.VTF_Scroll) mViewType;
				if (scroll.mScrollStartMode == FilePickerSettings.VTF_Scroll.ScrollStartMode.End)
					mFPView.scrollToEndNextOnLayout();
			}

			// On failure the task fails and nothing is pushed. Otherwise the saved scroll position
			// is restored and the location is pushed as working, so the stack only ever holds
			// directories that refreshed.
			dtoAdapter.refresh((signal)->{

				if (IAsyncDTOIterator.DataSetChangedSignal.Failed == signal)
				{
					task.set(Result.err(new AsyncErr(AsyncErr.AsyncErrType.Failed)));
				}else{
					loadViewLocation();
					mLastWorkingIds.push(new LastWorkingLocation( source, parentId));
					task.set(Result.none());

				}

			});




		}else{
			task.set(Result.none());
		}



		// Listeners are told about the location in both branches, before the refresh has finished.
		dispatchOnChangeId(source, parentId);


		return task;
	}

	/**
	 * Both filters null gives null. If only one is set, that one is used. If both are set, they
	 * are joined with and.
	 */
	private DTMimeType.MimeType.Filter redefineFilter(DTMimeType.MimeType.Filter userFilter)
	{
		if (mMimeTypeFilter == null)
		{
			if (userFilter == null)
				return null;

			return userFilter;
		}

		if (userFilter == null)
			return mMimeTypeFilter;

		return mMimeTypeFilter.and(userFilter);
	}

	/**
	 * Keeps directory views and the selection on the same filter as the adapter that receives the
	 * returned value.
	 */
	private DTMimeType.MimeType.Filter updateFilter(DTMimeType.MimeType.Filter mimeTypeFilter)
	{
		mimeTypeFilter = redefineFilter(mimeTypeFilter);
		mViewGetter.setViewDirectoryMimeTypeFilter(mimeTypeFilter);
		mSelection.setFilterMimeType(mimeTypeFilter);
		return mimeTypeFilter;
	}

	/**
	 * An empty stack goes to the root. Otherwise the top entry is popped and loaded, and it is
	 * pushed again if its refresh succeeds. Example: with stack [A, B] after directory C failed, B
	 * is popped and reloaded; because mLastDirectoryId is C, B is rebuilt, and the stack becomes
	 * [A, B] again.
	 */
	private void goToLastWorkingId()
	{
		if (mLastWorkingIds.empty())
			this.setRootAdapter();
		else
		{
			// get last working source
			LastWorkingLocation lastWorkingLocation = mLastWorkingIds.pop();
			setDataSourceAdapter(lastWorkingLocation.source, lastWorkingLocation.id);
		}
	}

	/**
	 * Loads nothing by itself. It clears the stack and leaves showing the root to the go-up
	 * listener.
	 */
	private void setRootAdapter(){
		mLastWorkingIds.clear();
		if(mOnGoUpListener!=null) {
			mOnGoUpListener.onGoUp();
		}
	}

	/**
	 * A directory with no saved position keeps the adapter's default scroll.
	 */
	private void loadViewLocation()
	{
		DTOAdapter dtoAdapter = mFPView.getAdapter();
		Id previousId = mViewLocationStore.get(dtoAdapter.getParentId());
		if (previousId == null)
			return;

		scrollToId(previousId);
	}

	/**
	 * Scans positions in order and scrolls to the first item whose id matches. Null items are
	 * skipped. With no match, the view does not scroll.
	 */
	private void scrollToId(Id previousId)
	{
		DTOAdapter dtoAdapter = mFPView.getAdapter();
		int countElements = dtoAdapter.getCount();
		Integer position = null;
		// go through all adapter items until the first match
		for (int i = 0; i < countElements; i++)
		{
			DTO item = dtoAdapter.getItem(i);
			if(item==null)
				continue;

			Id id = item.get(DTId.class).get();
			if (id.equals(previousId))
			{
				position = i;
				break;
			}
		}

		if (position != null)
		{
			mFPView.forceScrollToItemByPosition(position);
		}
	}

	/**
	 * The view id of the first visible child is used as the adapter position. The entry is keyed
	 * by the current directory and overwrites any earlier one.
	 */
	private void saveViewLocation()
	{
		Optional<View> firstVisibleChild = mFPView.getModview().getFirstVisibleChild();
		if (!firstVisibleChild.isPresent())
			return;

		DTOAdapter dtoAdapter = mFPView.getAdapter();
		DTO item = dtoAdapter.getItem(firstVisibleChild.get().getId());
		mViewLocationStore.put(dtoAdapter.getParentId(), item.get(DTId.class).get());
	}

	private void postError(ISourceManager.ISource source, DTOAdapter adapter, Err<?> err)
	{
		// A null queue means an earlier error was dismissed as fixed, so this error is dropped.
		if(mErrorQueue==null)
			return;

		// The queue receives the exception, a dialog callback, and a retry handler. In the dialog,
		// retry calls doRetry, going back returns to the last working location, and dismissing as
		// fixed disables the queue and also returns. The retry handler refreshes the adapter and
		// restores the saved position only when asked to retry.
		mErrorQueue.enqueue(err.asException(),
						()-> main.runNow(()-> Dlg.fixShowError(mContextProvider.getContext(), "Unbekannter Fehler mit folgender Quelle: " + mContextProvider.getContext().getText(source.getResIdName()), err,
										() -> mErrorQueue.doRetry(), (goBack)->{
											goToLastWorkingId();
						}, Optional.some(new DefaultSourceNameProvider())).setOnDismissListener((dialog, isFixed) ->
		{
			if(isFixed)
			{
				mErrorQueue = null;

				goToLastWorkingId();
			}
		})), (errorView,hideAndTriggerRetry)->{
			if(hideAndTriggerRetry)
				adapter.refresh(s -> loadViewLocation());
		});


	}

	private void postUnknownError(ISourceManager.ISource source, DTOAdapter adapter, Err<?> err)
	{
		postError(source, adapter, err);
	}


	/**
	 * Opening a directory shows the loading indicator until the new adapter is done. What happens
	 * with files depends on the selection start mode.
	 */
	private void doClick(ISourceManager.ISource source, DTO dto, View v)
	{
		final String tag = "doClick(...) " + LV_SET_ADAPTER;
		Id id = dto.get(DTId.class).get();
		boolean isDirectory = dto.get(DTEntryType.class).get() == DTEntryType.EntryType.Directory;

		if (isDirectory)
		{
			mLoadingView.disableLoading(tag);
			mLoadingView.enabledLoadingTimeout(tag, true, false);
			setDataSourceAdapter(source, id).whenDone(Exec.inMain(), (result) ->
			{
				mLoadingView.disableLoading(tag);
				return Result.none();
			});
		} else
		{
			// NONE reports the file. SINGLE_CLICK selects it. LONG_PRESS selects it only once a
			// selection exists, which a long press starts, and otherwise reports it like NONE.
			switch (mSelectionStartMode)
			{
				case NONE:
				{
					if (mOnClickListener != null)
					{
						mOnClickListener.onHasClickedFile(source, dto, v);
					}
				}
				break;
				case SINGLE_CLICK:
					doSelect(id);
					break;
				case LONG_PRESS:
				{
					if (!mSelection.isEmpty())
					{
						doSelect(id);
					} else
					{
						if (mOnClickListener != null)
						{
							mOnClickListener.onHasClickedFile(source, dto, v);
						}
					}
				}
				break;
			}
		}
	}

	private void doSelect(Id id)
	{
		// In a Single selection, clicking the selected file again deselects it. Every other case
		// calls select.
		if (mSelection.has(id) && mSelection.getSelectionType() == IFileSelection.SelectionType.Single)
		{
			mSelection.deselect(id);
		} else
		{
			mSelection.select(id);
		}
	}

	/**
	 * The id listener is called synchronously. The location name is built on the limited executor
	 * and delivered on the main executor.
	 */
	private void dispatchOnChangeId(ISourceManager.ISource sourceId, Id id)
	{
		if (mOnChangeIdListener != null)
			mOnChangeIdListener.onHasChangedId(sourceId, Optional.some(id));

		if (mOnChangeLocNameListener != null)
		{
			Task.create(mScopedLimited, () ->
			{
				String sourceLName = "";
				if (id != null)
				{

					String sourceIdName = "";
					// With the prefix on, the name starts with the source's display name.
					if (mUsePrefixLocName)
						sourceIdName = mContextProvider.getContext().getString(SM.get().getSourceBySourceId(sourceId.getId()).get().getResIdName());

					if (mMostReadablePathOfRootDirectory == null)
					{
						mMostReadablePathOfRootDirectory = SM.getMostReadablePath(sourceId.getRootDirectory());
						if (mMostReadablePathOfRootDirectory == null)
							mMostReadablePathOfRootDirectory = "";
					}

					String mostReadablePath = SM.getMostReadablePath(id);

					if (!mMostReadablePathOfRootDirectory.isEmpty())
						mostReadablePath = mostReadablePath.replace(mMostReadablePathOfRootDirectory, "");

					if (mostReadablePath != null && !mostReadablePath.isEmpty())
					{
						if (sourceIdName.isEmpty())
						{
							sourceIdName = sourceIdName + mostReadablePath;
						} else
							sourceIdName = sourceIdName + "/" + mostReadablePath;
					}

					sourceLName = sourceIdName;
				}

				return Result.ok(sourceLName);
			}).whenDone(mScopedMain, (result) ->
			{
				if (result.isOk())
				{
					if (mOnChangeLocNameListener != null)
						mOnChangeLocNameListener.onHasChangedLocName(Optional.some(result.get()));
				} else
				{
					// On failure the error is printed and the name listener is not called.
					result.getErr().print();
				}

				return Result.none();
			});


		}

	}

	@Override
	public void setCustomRootId(@Nullable Id rootDir)
	{
		// A null value removes the custom root, and goUp then stops only at the root of the
		// source.
		mCustomRootId = rootDir;
	}

	@Override
	public void useSourcePrefixForLocName(boolean usePrefix)
	{
		mUsePrefixLocName = usePrefix;
	}

	@Override
	public void clearErrorQueue()
	{
		// A new queue also re-enables error dialogs after one was dismissed as fixed.
		mErrorQueue = new JoinedErrorQueue();
	}

	/**
	 * Stack entry for mLastWorkingIds. The source is kept with the id so that goToLastWorkingId
	 * can rebuild the adapter without looking the source up again.
	 */
	private class LastWorkingLocation{
		ISourceManager.ISource source;
		Id id;

		LastWorkingLocation(ISourceManager.ISource source, Id id)
		{
			this.source = source;
			this.id = id;

		}
	}
}

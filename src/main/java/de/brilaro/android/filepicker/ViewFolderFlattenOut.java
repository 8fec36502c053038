/*
 * Shows one folder as a titled horizontal strip of file thumbnails, with a "show more" label at
 * the right of the title row and a loading overlay laid exactly over the strip. setFolder builds a
 * DTOAdapter on a limited background executor, then on the main thread installs it in the scroll
 * list and replaces the file-selection state handler bound to it. Every error the adapter reports
 * goes to handleUnknownError, which queues an error dialog on the shared JoinedErrorQueue.
 * Detaching from the window runs destroy once and sets a flag, so a load finishing later destroys
 * its adapter instead of installing it.
 */
package de.brilaro.android.filepicker;

import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;

import de.brilaro.android.core.app2.service.ServicePermissions;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.dialogs.DialogBuilderError;
import de.brilaro.android.core.ui.mvw.modstate.MCSHLongPressed;
import de.brilaro.android.core.ui.mvw.widgets.MVW_ScrollListHorz;
import de.brilaro.android.datasourceviewgetter.IDataSourceViewGetter;
import de.brilaro.android.fileselection.IFileSelection;
import de.brilaro.android.sourcemanager.ContextProvider;
import de.brilaro.android.sourcemanager.ISourceManager;
import de.brilaro.core.concurrent.ListeningExecutorService;
import de.brilaro.core.log.Log;

import std.Err;
import std.Lang;
import std.Optional;
import std.Result;
import std.concurrent.Exec;
import std.concurrent.ExecutorService;
import std.concurrent.Task;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.abstractions.dao.DTDisplayName;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTMimeType;
import std.datasource.abstractions.dao.Id;

class ViewFolderFlattenOut extends ViewGroup {

	private static final boolean DEBUG = false;

	private final ContextProvider mContextProvider;

	private final ServicePermissions<?> mServicePermissions;

	private final ExecutorService mExecMain;

	private final ListeningExecutorService mVideoExecutorService;

	private final IFileSelection mFileSelection;

	private final FilePickerSettings.ViewTypeFiles mViewType;

	private MVW_ScrollListHorz<DTOAdapter> mViewScrollListHorz;

	private MCSHFileSelection mMCSHFileSelection;

	private TextView mViewTextTitle;

	private TextView mViewTextMore;

	private final ViewFilePickerLoading mLoadingView;

	private DTMimeType.MimeType.Filter mMimeTypeFilter = null;

	/**
	 * Exact height given to both the strip and the loading overlay in onMeasure; default 100 dp.
	 */
	private int mHeightScrollViewPx = UIProperties.dipToPix(100);

	/**
	 * Set only by destroy; read by the load completion in setFolder and by onDetachedFromWindow.
	 */
	private boolean mIsDestroyed = false;

	private String mDebugTag = "VFO_" + System.identityHashCode(this);

	/**
	 * Id of the folder last passed to setFolder, compared against to skip reloading the same
	 * folder.
	 */
	private Id mLastFolder;

	private IDataSourceViewGetter mViewGetter;

	/**
	 * Adapter currently shown; this view destroys it when a new one replaces it and in destroy.
	 */
	private DTOAdapter mAdapter;

	/**
	 * Listener to the clicked file
	 */
	private OnClickedFileListener mOnClickedFile;

	private OnLongPressFileListener mOnLongPressFileListener;

	/**
	 * Buffer for IO exeptions
	 */
	JoinedErrorQueue mErrorQueue;

	public ViewFolderFlattenOut(ContextProvider contextProvider,
	                            ServicePermissions<?> servicePermissions, ExecutorService execMain,
	                            ListeningExecutorService videoExecutorService, IFileSelection fileSelection,
	                            FilePickerSettings.ViewTypeFiles viewType, IDataSourceViewGetter viewGetter,
	                            JoinedErrorQueue errorQueue) {

		super(contextProvider.getContext());

		mErrorQueue = errorQueue;
		mContextProvider = contextProvider;
		mViewGetter = viewGetter;
		mServicePermissions = servicePermissions;
		mExecMain = execMain;
		mVideoExecutorService = videoExecutorService;
		mFileSelection = fileSelection;

		mViewType = viewType;

		mViewScrollListHorz = new MVW_ScrollListHorz<>(mContextProvider.getContext());
		mViewScrollListHorz.setPaddingBetweenChildreen(UIProperties.dipToPix(1));
		mViewScrollListHorz.setBackgroundColor(mContextProvider.getContext().getResources()
				.getColor(R.color.filepicker_background_color));
		mViewScrollListHorz.setPadding(0, UIProperties.dipToPix(1.0f), 0, UIProperties.dipToPix(1));
		mViewScrollListHorz.setGravity(Gravity.FILL);
		mViewScrollListHorz.setPaddingLayout(UIProperties.GetPadding(), 0, UIProperties.GetPadding(), 0);
		// The clicked index is resolved against the scroll list's current adapter; clicks are
		// dropped while no listener is set.
		mViewScrollListHorz.getClickedHandler().registerListner((view, i) -> {
			if (mOnClickedFile != null) {
				DTO item = mViewScrollListHorz.getAdapter().getItem(i);
				mOnClickedFile.onClickedFile(view, item);
			}
		});
		addView(mViewScrollListHorz);

		mViewTextTitle = new TextView(mContextProvider.getContext());
		mViewTextTitle.setMaxLines(1);
		mViewTextTitle.setSingleLine(true);
		mViewTextTitle.setTypeface(Typeface.DEFAULT_BOLD);
		mViewTextTitle.setEllipsize(TextUtils.TruncateAt.MIDDLE);
		addView(mViewTextTitle);

		mViewTextMore = new TextView(mContextProvider.getContext());
		mViewTextMore.setText(R.string.fp_flattenout_showmore);
		mViewTextMore.setTypeface(Typeface.DEFAULT_BOLD);
		mViewTextMore.setTextColor(0xff1b8c30);
		addView(mViewTextMore);

		mLoadingView = new ViewFilePickerLoading(contextProvider.getContext());
		// Added last, so the ViewGroup draws it above the strip it covers.
		addView(mLoadingView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

	}

	public void setViewLoadingColor(@Nullable Integer color) {
		if (color != null) {
			mLoadingView.setBackgroundColor(color);
		} else {
			// A null color restores a fixed default backdrop.
			mLoadingView.setBackgroundColor(0xaa000000);
		}
	}

	public void setButtonTextShowMore(int string) {
		mViewTextMore.setText(string);
	}

	private String getInternalID() {
		return mDebugTag;
	}

	/**
	 *
	 * @param source
	 *          selected source
	 * @param folder
	 *          to display
	 */
	public void setFolder(ISourceManager.ISource source, DTO folder) {
		if (source == null) {
			throw new NullPointerException("Source can't be null!");
		}
		// avoid reinit if the same source and same parameter
		if (mLastFolder != null && mLastFolder.equals(folder.get(DTId.class).get())) {
			if (mAdapter != null) {
				mAdapter.notifyDataSetChanged();
			}
			return;
		}
		// Recorded before the async load finishes, so a repeated call for the same folder during
		// loading calls notifyDataSetChanged on the previous adapter, if one exists yet.
		mLastFolder = folder.get(DTId.class).get();

		// The display name falls back to a placeholder when the folder has none; the title is set
		// at once, before the adapter has loaded.
		mViewTextTitle.setText(folder.get(DTDisplayName.class).get("no folder name"));

		// Load adapter async, the DTOAdapter will not include any data
		Task.create(Exec.inLimitedBackground(), () -> Result.ok(initDTOAdapter(source, folder.get(DTId.class).get())))
				.whenDone(Exec.inMain(), r -> {
					// A failed adapter build is ignored, leaving the previous adapter in place.
					if (r.isOk()) {
						// The view was destroyed while the adapter was built, so the new adapter
						// is destroyed rather than installed.
						if (mIsDestroyed) {
							r.get().destroy();
							return Result.none();
						}
						// The old adapter is destroyed before the new one takes its place.
						if (mAdapter != null) {
							mAdapter.destroy();
						}
						mAdapter = r.get();
						mViewScrollListHorz.setAdapter(mAdapter);
						// refresh(null) starts loading the folder contents into the freshly set
						// adapter.
						mAdapter.refresh(null);

						// Create Selection Handler
						if (mMCSHFileSelection != null) {
							// The old selection handler is bound to the old adapter, so it is
							// detached from the modview and destroyed before a new one is made.
							mViewScrollListHorz.getModview().removeChildrenStateHandler(mMCSHFileSelection);
							mMCSHFileSelection.destroy();
							mMCSHFileSelection = null;
						}
						// The new handler ties selection state in the shared file selection to
						// items of the new adapter.
						mMCSHFileSelection = new MCSHFileSelection(mViewScrollListHorz.getModview(), r.get(), mFileSelection);
						mViewScrollListHorz.getModview().addChildrenStateHandler(mMCSHFileSelection);
					}
					return Result.none();
				});
	}

	/**
	 * Releases the adapter and selection handler and clears the click listener; mIsDestroyed is
	 * set last and is what later loads check.
	 */
	private void destroy() {

		if (mAdapter != null) {
			mAdapter.destroy();
		}
		mOnClickedFile = null;
		if (mMCSHFileSelection != null) {
			mViewScrollListHorz.getModview().removeChildrenStateHandler(mMCSHFileSelection);
			mMCSHFileSelection.destroy();
			mMCSHFileSelection = null;
		}
		mIsDestroyed = true;
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		// A second detach only logs an error, so destroy runs at most once and a reattached view
		// is not revived.
		if (mIsDestroyed) {
			Log.e(getClass(), "Class " + ViewFolderFlattenOut.class.getName() + " has been already destroyed!");
			return;
		}

		destroy();
	}

	/**
	 * This will update the getter and returns the updated filter
	 * @param filterMimeType
	 *          filter of the source, may be null
	 * @return the combined filter
	 */
	private DTMimeType.MimeType.Filter updateFilter(DTMimeType.MimeType.Filter filterMimeType) {
		// Writes the combined filter into the view getter from the constructor, the same getter
		// each new adapter is given; called from initDTOAdapter on the background thread.
		DTMimeType.MimeType.Filter newFilter = redefineFilter(filterMimeType);
		mViewGetter.setViewDirectoryMimeTypeFilter(newFilter);
		return newFilter;
	}

	/**
	 * Combines the view's own filter with the source's: both null gives null, one null gives the
	 * other, both set gives their and().
	 */
	private DTMimeType.MimeType.Filter redefineFilter(DTMimeType.MimeType.Filter filterMimeType) {
		if (mMimeTypeFilter == null) {
			if (filterMimeType == null) {
				return null;
			}
			return filterMimeType;
		}

		if (filterMimeType == null) {
			return mMimeTypeFilter;
		}
		return mMimeTypeFilter.and(filterMimeType);
	}

	/**
	 * Standard error handler
	 */
	private void handleUnknownError(ISourceManager.ISource source, DTOAdapter adapter, Err<?> err) {
		// Queues the error with a runnable that shows the error dialog; the dialog's retry action
		// calls doRetry on the queue and its close action does nothing.
		mErrorQueue.enqueue(err.asException(), () -> {
			Dlg.fixShowError(getContext(), err, new Runnable() {
				@Override
				public void run() {
					mErrorQueue.doRetry();
				}
			}, new DialogBuilderError.RunClose() {
				@Override
				public void run(boolean userActionclose) {

				}
			}, Optional.none());

		}, (d, b) -> mAdapter.refresh(null));
	}

	/**
	 * Initialize new DTOAdapter
	 */
	private DTOAdapter initDTOAdapter(ISourceManager.ISource source, Id folderId) {

		// Sorting defaults to newest-modified first unless the view type is a VTF_Scroll, which
		// supplies its own.
		FilePickerSettings.Sorting sorting = FilePickerSettings.Sorting.LastModifiedDescending;
		if (mViewType instanceof FilePickerSettings.VTF_Scroll) {
			FilePickerSettings.VTF_Scroll gridViewType = (FilePickerSettings.VTF_Scroll) mViewType;
			sorting = gridViewType.mSorting;
		}

		// Every error kind listed, plus unmatched errors and interrupts, takes the same
		// handleUnknownError path; the mime-type filter is computed and pushed to the view getter
		// while building the adapter.
		DTOAdapter adapter = new DTOAdapter(mContextProvider, source, mViewGetter, folderId, mLoadingView,
				(a, err) -> Lang.matchTrace(err,
						Lang.unmatched(i -> {
							handleUnknownError(source, a, err);
							return Result.none();
						}),
						Lang.isInterrupt(i -> {
							handleUnknownError(source, a, err);
							return Result.none();
						}),
						Lang.is(DSErr.class, DSErr.DSErrType.AuthenticationDenied, i -> {
							handleUnknownError(source, a, err);
							return Result.none();
						}),
						Lang.is(DSErr.class, DSErr.DSErrType.PermissionDenied, i -> {
							handleUnknownError(source, a, err);
							return Result.none();
						}),
						Lang.is(DSErr.class, DSErr.DSErrType.AccountExpired, i -> {
							handleUnknownError(source, a, err);
							return Result.none();
						}),
						Lang.is(DSErr.class, DSErr.DSErrType.ResourceNotFound, i -> {
							handleUnknownError(source, a, err);
							return Result.none();
						}),
						Lang.is(DSErr.DSDownErr.class, DSErr.DSDownErrType.Throttle, i -> {
							handleUnknownError(source, a, err);
							return Result.none();
						}),
						Lang.is(DSErr.class, DSErr.DSErrType.ServiceUnavailable, i -> {
							handleUnknownError(source, a, err);
							return Result.none();
						})), updateFilter(source.getFilterMimeType().asNullable()), mExecMain, mVideoExecutorService, sorting);
		// enable bitmap preparation
		adapter.setPrepareViewsEnabled(true);

		// The adapter is marked as needing read access to external storage through the service
		// permissions.
		adapter.requireFeatures(mServicePermissions, ServicePermissions.Feature.ReadExternalStorage);
		return adapter;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		// Only the sizes of the incoming specs are used; their modes are ignored.
		int wSize = MeasureSpec.getSize(widthMeasureSpec);
		int hSize = MeasureSpec.getSize(heightMeasureSpec);

		int wSpecAtLeast = MeasureSpec.makeMeasureSpec(wSize, MeasureSpec.AT_MOST);
		int hSpecUnspec = MeasureSpec.makeMeasureSpec(hSize, MeasureSpec.UNSPECIFIED);

		// The more label is measured first because the title's width limit depends on it: with
		// width 1000, padding 10 and a 150 px label, the title gets at most 1000 - 70 - 150 = 780
		// px.
		mViewTextMore.measure(wSpecAtLeast, hSpecUnspec);
		int widthTitle = wSize - (UIProperties.GetPadding() * 7) - mViewTextMore.getMeasuredWidth();
		mViewTextTitle.measure(MeasureSpec.makeMeasureSpec(widthTitle, MeasureSpec.AT_MOST), hSpecUnspec);

		int wSpecExactly = MeasureSpec.makeMeasureSpec(wSize, MeasureSpec.EXACTLY);
		// Strip and loading overlay get the same exact size, so the overlay covers the strip
		// fully.
		int hSpecExactly = MeasureSpec.makeMeasureSpec(mHeightScrollViewPx, MeasureSpec.EXACTLY);

		mViewScrollListHorz.measure(wSpecExactly, hSpecExactly);

		mLoadingView.measure(wSpecExactly, hSpecExactly);

		// Height equals title height, strip height, one margin and two minimum margins, which
		// matches the offsets onLayout uses; the more label's height is not counted.
		int measuredHeight = mViewTextTitle.getMeasuredHeight() + mViewScrollListHorz.getMeasuredHeight()
				+ UIProperties.GetMargin() + UIProperties.GetMarginMin() + UIProperties.GetMarginMin();

		setMeasuredDimension(wSize, measuredHeight);

	}

	public void setHeightScrollViewPx(int heightScrollViewPx) {
		// No relayout is requested here; the new height takes effect on the next measure pass.
		mHeightScrollViewPx = heightScrollViewPx;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Title starts two paddings from the left; the more label ends four paddings from the
		// right, both on the same top line.
		int top = UIProperties.GetMargin() + UIProperties.GetMarginMin();
		int left = UIProperties.GetPadding() * 2;

		mViewTextTitle.layout(left, top, left + mViewTextTitle.getMeasuredWidth(),
				top + mViewTextTitle.getMeasuredHeight());

		left = getMeasuredWidth() - UIProperties.GetPadding() * 4 - mViewTextMore.getMeasuredWidth();
		top = UIProperties.GetMargin() + UIProperties.GetMarginMin();

		mViewTextMore.layout(left, top, left + mViewTextMore.getMeasuredWidth(),
				top + mViewTextMore.getMeasuredHeight());

		// The strip starts below the title plus one minimum margin and spans the full width from x
		// = 0.
		top += mViewTextTitle.getMeasuredHeight() + UIProperties.GetMarginMin();
		left = 0;

		mViewScrollListHorz.layout(left, top, left + mViewScrollListHorz.getMeasuredWidth(),
				top + mViewScrollListHorz.getMeasuredHeight());

		// Overlay uses the strip's position, lying exactly on top of it.
		mLoadingView.layout(left, top, left + mLoadingView.getMeasuredWidth(),
				top + mLoadingView.getMeasuredHeight());
	}

	@Override
	public void getHitRect(Rect outRect) {
		super.getHitRect(outRect);
		// The reported hit rect loses the strip's height from its bottom: for a 300 px tall view
		// with a 200 px strip only the top 100 px remain.
		outRect.bottom -= mViewScrollListHorz.getMeasuredHeight();
	}

	public void setOnClickedFileListener(OnClickedFileListener l) {
		mOnClickedFile = l;
	}

	public void setOnLongPressFileListener(OnLongPressFileListener l) {
		mOnLongPressFileListener = l;
		// Earlier long-press listeners are cleared, so only the latest one receives events.
		mViewScrollListHorz.getLongPressedHandler().clearListener();
		mViewScrollListHorz.getLongPressedHandler()
				.registerListner(new MCSHLongPressed.MCSHLongPressedAndRelasedListener() {
					@Override
					public void onLongPressRelease(View view, int i) {
						// Indices resolve against the current adapter, and the listener captured
						// here is called, not the field.
						DTO dto = mViewScrollListHorz.getAdapter().getItem(i);
						l.onLongPressReleaseFile(view, dto);
					}

					@Override
					public void onLongPressed(View view, int i) {
						DTO dto = mViewScrollListHorz.getAdapter().getItem(i);
						l.onLongPressedFile(view, dto);
					}
				});

	}

	/**
	 * Listener for clicks on the file thumb nails
	 *
	 */
	public interface OnClickedFileListener {

		void onClickedFile(View view, DTO dto);
	}

	/**
	 * Listener for long presses on files
	 *
	 */
	public interface OnLongPressFileListener {

		/**
		 * Called when a long press on a file is released
		 * @param view
		 * @param dto
		 */
		void onLongPressReleaseFile(View view, DTO dto);

		/**
		 * Called when a file is long pressed
		 * @param view
		 * @param dto
		 */
		void onLongPressedFile(View view, DTO dto);
	}
}

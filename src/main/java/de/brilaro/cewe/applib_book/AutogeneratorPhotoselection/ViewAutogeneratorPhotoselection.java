/*
 * Wraps a photo-selection view with a bottom bar inside a loading frame and keeps an assistant's
 * list of selected photo ids in step with the file picker's selection. setData stores the data and
 * starts a background task. That task loads the picker location, replays the stored ids into the
 * picker's selection one at a time, and then shows the content. Afterwards the selection listener
 * adds and removes ids as the user picks photos and refreshes the bottom bar's count text. Calls
 * that touch the inner view are queued on mLoaded, which is signalled at the end of initView.
 */
package de.brilaro.cewe.applib_book.AutogeneratorPhotoselection;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.filepicker.DTOContainer;
import de.brilaro.android.filepicker.IFilePicker;
import de.brilaro.android.fileselection.IFileSelection;
import de.brilaro.cewe.applib.book.R;
import de.brilaro.cewe.applib.core.ui.task.assistent.model.InfoAssistent;
import de.brilaro.cewe.applib.core.ui.views.LoadingFrame;
import de.brilaro.core.concurrent.Interrupt;
import de.brilaro.core.concurrent.ThreadUtils;
import de.brilaro.core.concurrent.TriggerCondition;

import java.util.ArrayList;
import java.util.List;

import std.Optional;
import std.Result;
import std.annotations.NotInMain;
import std.concurrent.AsyncErr;
import std.datasource.abstractions.dao.Id;

public class ViewAutogeneratorPhotoselection extends LoadingFrame {

	protected ViewPhotoselectionWithBottomBar mContent;
	protected Data mData;
	protected Thread mSetter;
	/**
	 * Signalled once initView has finished; callbacks queued with then() are handed to
	 * main::runNow, so calls made before loading are not lost.
	 */
	private TriggerCondition mLoaded = new TriggerCondition(main::runNow);
	private String mLocationReadableName;
	/**
	 * Last value reported by the picker; the action bar reads it to show or hide the select-all
	 * actions, and it is false until the picker reports.
	 */
	private boolean mLocationHasFiles;
	protected OnLocationChanged mLocationChanged = null;

	private IFileSelection.FileSelectionListener mFileSelectionListener = new IFileSelection.FileSelectionListener() {
		@Override
		public void onFilesSelected(IFileSelection fileSelection, List<DTOContainer> add) {
			// Locks the outer view, the same monitor as the synchronized setData, so mData cannot
			// be replaced in the middle of the update.
			synchronized (ViewAutogeneratorPhotoselection.this) {
				if (mData != null && mData.infoAssistent != null) {
					List<Id> selected = mData.infoAssistent.getSelectedPhotos();
					if (selected == null) {
						selected = new ArrayList<>(32);
						mData.infoAssistent.setSelectedPhotos(selected);
					}
					for (DTOContainer dtoContainer : add) {
						Id id = dtoContainer.getId();
						// Skips ids already present, so repeated selection events leave one entry
						// per id; for example, list [a] plus add [a, b] gives [a, b].
						if (!selected.contains(id)) {
							selected.add(id);
						}
					}
				}
			}
			onSelectionChanged();
		}

		@Override
		public void onFilesDeselected(IFileSelection fileSelection, List<DTOContainer> remove) {
			synchronized (ViewAutogeneratorPhotoselection.this) {
				if (mData != null && mData.infoAssistent != null) {
					List<Id> selected = mData.infoAssistent.getSelectedPhotos();
					if (selected == null) {
						selected = new ArrayList<>(32);
						mData.infoAssistent.setSelectedPhotos(selected);
					}
					for (DTOContainer dtoContainer : remove) {
						selected.remove(dtoContainer.getId());
					}
				}
			}

			onSelectionChanged();
		}

		@Override
		public void onAllFilesDeselected(IFileSelection fileSelection, List<Id> removed) {
			synchronized (ViewAutogeneratorPhotoselection.this) {
				if (mData != null && mData.infoAssistent != null) {
					// Installs a new empty list rather than clearing the old one, so a list object
					// held elsewhere keeps its ids.
					mData.infoAssistent.setSelectedPhotos(new ArrayList<>());
				}
			}
			onSelectionChanged();
		}

		@Override
		public void onPredictionChanged(IFileSelection fileSelection) {
		}
	};

	public ViewAutogeneratorPhotoselection(@NonNull Context context) {
		this(context, null);
	}

	public ViewAutogeneratorPhotoselection(@NonNull Context context, @Nullable AttributeSet attr) {
		this(context, attr, 0);
	}

	public ViewAutogeneratorPhotoselection(@NonNull Context context, @Nullable AttributeSet attr, int defStyleAttr) {
		super(context, attr, defStyleAttr);
		initView();
	}

	private void initView() {
		mContent = new ViewPhotoselectionWithBottomBar(getContext());
		mContent.getFilepicker().registerOnChangeLocNameListener(new IFilePicker.OnChangeLocNameListener() {
			@Override
			public void onHasChangedLocName(@NonNull Optional<String> name) {
				mLocationReadableName = name.asNullable();
				if (mLocationChanged != null) {
					mLocationChanged.locationChanged(name.asNullable());
				}
			}
		});
		mContent.getFilepicker().registerOnHasFilesChangedListener(new IFilePicker.OnHasFilesChangedListener() {
			@Override
			public void onHasFilesChanged(boolean hasFiles) {
				mLocationHasFiles = hasFiles;
				if (mLocationChanged != null) {
					mLocationChanged.locationChanged(mLocationReadableName);
				}
			}
		});
		// Signals only after both listeners are registered, so callbacks queued earlier through
		// then() find the file picker fully set up.
		mLoaded.signal();
	}

	public void setData(InfoAssistent da, IFilePicker.LocationSettings locSettings) {
		setData(new Data(da, locSettings));
	}

	public void setExtraMargin(int l, int t, int r, int b) {
		mLoaded.then(() -> mContent.setFilepickerMargins(l, t, r, b));
	}

	protected void onSelectionChanged() {
		if (mData != null && mData.infoAssistent != null && mData.infoAssistent.getSelectedPhotos() != null) {
			// The count text is built from the current list size, e.g. three ids give the
			// photos_selected string formatted with 3.
			String s = getContext()
				.getString(R.string.photos_selected, mData.infoAssistent.getSelectedPhotos().size());
			mLoaded.then(() -> mContent.getBottomActionBar().setPriceText(s));
		}
	}

	@NotInMain
	protected synchronized void setData(final Data data) {
		// mData is set before the task starts so that the running task can tell whether a newer
		// call has replaced it.
		mData = data;
		// Passes the previous setter thread to switchThread along with the new work; the returned
		// thread is kept so onDetachedFromWindow can interrupt it.
		mSetter = ThreadUtils.switchThread(mSetter, () -> {
			try {
				switchToLoadingView();

				mLoaded.await();

				final IFilePicker fp = mContent.getFilepicker();
				// The listener is removed before deselectAll, because otherwise
				// onAllFilesDeselected would empty the assistant's list before it is replayed.
				main.ran(() -> {
					fp.load(data.locationSettings);
					fp.getSelection().unregisterListener(mFileSelectionListener);
					fp.getSelection().deselectAll();
				});

				try {
					if (data.infoAssistent != null) {
						if (data.infoAssistent.getSelectedPhotos() == null) {
							data.infoAssistent.setSelectedPhotos(new ArrayList<>());
						}
						for (Id id : data.infoAssistent.getSelectedPhotos()) {
							// Each select is awaited before the next id; an Ignored or Interrupted
							// error ends the task as if interrupted, while other errors skip that
							// id and go on.
							Result result = fp.getSelection().select(id)
								.await();
							if (result.hasErr()) {
								AsyncErr err = (AsyncErr) result.getErr();
								switch (err.getType()) {
									case Ignored:
									case Interrupted:
										throw new InterruptedException();
									default:
										break;
								}
							}
							Interrupt.check();
							// a newer setData call has taken over
							if (mData != data) {
								// Returning still runs the finally block below, which re-attaches
								// the listener, but skips switching to the content.
								return;
							}
						}
					}
				} finally {
					// Runs on every exit, including interruption, so the listener is re-attached
					// and the count shown even when the replay stops early.
					fp.getSelection().registerListener(mFileSelectionListener);
					onSelectionChanged();
				}
				Interrupt.check();

				// The content replaces the loading view only after the full replay has finished
				// without interruption.
				switchToView(mContent, null);
			} catch (InterruptedException e) {
			}
		});
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Restarts loading when the view is reattached with data but no setter, because detaching
		// interrupts and drops the setter.
		if (mData != null && mSetter == null) {
			setData(mData);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		if (mSetter != null) {
			mSetter.interrupt();
			mSetter = null;
		}
		super.onDetachedFromWindow();
	}

	public void setZoomCallbacks(Runnable zoomed, Runnable zoomedOut) {
		mLoaded.then(() -> mContent.setZoomCallbacks(zoomed, zoomedOut));
	}

	public void setOnNext(Runnable r) {
		mLoaded.then(() -> mContent.getBottomActionBar().setNextButtonClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (r != null) {
					r.run();
				}
			}
		}));
	}

	public boolean closeZoomedImage() {
		// Before loading is signalled there is nothing to close, so the press is passed back to
		// the caller.
		if (!mLoaded.isSignaled()) {
			return false;
		}
		return mContent.closeZoomedImage();
	}

	public boolean goDirectoryUp() {
		if (!mLoaded.isSignaled()) {
			return false;
		}
		return mContent.goDirectoryUp();
	}

	public Data getData() {
		if (mLoaded.isSignaled()) {
			// Refreshes the stored location settings from the picker so callers get the current
			// folder; before loading they stay as last set.
			mData.locationSettings = mContent.getFilepicker().getLocationSettings().asNullable();
		}
		return mData;
	}

	public void setLocationChanged(OnLocationChanged locationChanged) {
		mLocationChanged = locationChanged;
	}

	public void selectAllInCurrentLocation() {
		mLoaded.then(() -> mContent.getFilepicker().selectAllInCurrentLocation());
	}

	public void deselectAllInCurrentLocation() {
		mLoaded.then(() -> mContent.getFilepicker().deselectAllInCurrentLocation());
	}

	public Id getCurrentLocation() {
		if (mLoaded.isSignaled()) {
			// Returns null before loading, which the action bar treats the same as the root
			// location.
			return mContent.getFilepicker().getCurrentLocation().asNullable();
		}
		return null;
	}

	public boolean currentLocationHasFiles() {
		return mLocationHasFiles;
	}

	//=======================================================================================
	// Data object
	//=======================================================================================
	public static class Data {
		/**
		 * The selection listener writes into this object's selected-photo list, so selections land
		 * in the caller's InfoAssistent.
		 */
		InfoAssistent infoAssistent;
		IFilePicker.LocationSettings locationSettings;

		public Data(InfoAssistent infoAssistent, IFilePicker.LocationSettings locationSettings) {
			this.infoAssistent = infoAssistent;
			this.locationSettings = locationSettings;
		}
	}

	public interface OnLocationChanged {
		void locationChanged(@Nullable String locationName);
	}
}

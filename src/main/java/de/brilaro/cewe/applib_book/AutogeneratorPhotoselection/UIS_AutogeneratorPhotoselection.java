/*
 * Hosts the photo-selection view as a UI state and wires its callbacks to the action bar and
 * toolbar. The Next button moves forward to the photobook title state and passes on the view's
 * current assistant data. A second constructor rebuilds the view's data from a saved Bundle. It
 * reads the keys "infoAssistent" and "locationSettings", which onSaveInstanceState writes, so the
 * two must stay in step. Back navigation first closes a zoomed image, then climbs one directory,
 * and only then returns to the start state.
 */
package de.brilaro.cewe.applib_book.AutogeneratorPhotoselection;

import android.os.Bundle;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.android.core.utils.UtilBundle;
import de.brilaro.android.filepicker.IFilePicker;
import de.brilaro.android.sourcemanager.SourceManager;
import de.brilaro.cewe.applib.book.R;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.AbsUIS;
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics;
import de.brilaro.cewe.applib.core.ui.task.assistent.model.InfoAssistent;
import de.brilaro.cewe.applib_book.assistent.photobook.UIS_AssistentTitlePB;

import java.util.concurrent.atomic.AtomicBoolean;

public class UIS_AutogeneratorPhotoselection extends AbsUIS {

	ViewAutogeneratorPhotoselection mContent;

	public UIS_AutogeneratorPhotoselection(UIController controller) throws SwitchingException {
		super(controller, UIS_AutogeneratorPhotoselection.class.getName());
		setBackgroundColor(getController().getContext().getResources().getColor(R.color.white), false);
		mContent = new ViewAutogeneratorPhotoselection(getContext());
		addView(mContent);

		setupActionBar(getContext().getResources().getString(R.string.choose_photos));
		// Each location change rebuilds the whole action bar, so the title and the menu item
		// visibility follow the new location; a null name falls back to the default title.
		mContent.setLocationChanged(locationString -> {
			if (locationString == null) {
				setupActionBar(getContext().getResources().getString(R.string.choose_photos));
			} else {
				setupActionBar(locationString);
			}
		});
		// Flag shared by the two zoom callbacks: zooming in hides the toolbar only after 100 ms
		// and only if no zoom-out came in between, so a quick zoom-in then zoom-out leaves the
		// toolbar visible.
		AtomicBoolean fullscreen = new AtomicBoolean();
		mContent.setZoomCallbacks(() -> {
			fullscreen.set(true);
			main.runDelayed(100, () -> {
				if (fullscreen.get()) { getController().getUIViewGroup().getToolBar().setVisibility(android.view.View.GONE); }
			});
		}, () -> {
			fullscreen.set(false);
			getController().getUIViewGroup().getToolBar().setVisibility(android.view.View.VISIBLE);
		});

		mContent.setOnNext(() -> {
			// The data is read when Next is clicked, not when the listener is set, so the latest
			// selection and location settings are passed on.
			ViewAutogeneratorPhotoselection.Data d = mContent.getData();
			UIStates.setGoingForward(getController(),
				() -> new UIS_AssistentTitlePB(getController(), d.infoAssistent));
		});
	}

	public UIS_AutogeneratorPhotoselection(UIController controller, Bundle savedInstanceState) throws
		SwitchingException {
		this(controller);

		// Restoring runs after this(controller) has built mContent; the location settings stay
		// null when the Bundle holds none.
		InfoAssistent da = UtilBundle.unmarshallFrom(savedInstanceState, "infoAssistent", InfoAssistent.class);
		IFilePicker.LocationSettings locationSettings = null;
		Bundle bs = savedInstanceState.getBundle("locationSettings");
		if (bs != null) {
			locationSettings = new IFilePicker.LocationSettings(bs);
		}
		mContent.setData(da, locationSettings);
	}

	@Override
	public Bundle onSaveInstanceState() {
		// getData also refreshes the location settings from the file picker once the view has
		// loaded, so the saved Bundle holds the current folder.
		ViewAutogeneratorPhotoselection.Data data = mContent.getData();
		Bundle b = super.onSaveInstanceState();
		UtilBundle.marshallInto(b, "infoAssistent", data.infoAssistent);
		if (data.locationSettings != null) {
			b.putBundle("locationSettings", data.locationSettings.asBundle());
		}
		return b;
	}

	public void setData(InfoAssistent da, IFilePicker.LocationSettings locSettings) {
		mContent.setData(da, locSettings);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// mContent is unset until the constructor assigns it, so measuring and layout only forward
		// to it once it exists.
		if (mContent != null) {
			mContent.measure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	@Override
	public void onLayout(boolean changed, int l, int t, int r, int b) {
		if (mContent != null) {
			mContent.layout(l, t, r, b);
		}
	}

	protected void setupActionBar(String title) {
		// Rebuilds the configuration from a cleared state on each call, which happens both at
		// construction and on every location change.
		getActionbarConfigurator().clear()
			.setHierarchyUpAction(item -> goBackToPriorUIState())
			.setTitle(title)
			.setActionbarMenu(R.menu.menu_autogenerator_photoselection)
			.addAction(R.id.action_select_all, item -> mContent.selectAllInCurrentLocation())
			.addAction(R.id.action_deselect_all, item -> mContent.deselectAllInCurrentLocation())
			.addAction(R.id.action_config, item -> SourceManager.showSettingsDialog(getController(), null, false))
			.setListenerOnCreateOptionsMenu(menu -> {
				// Select and deselect show only when the current location has files; the settings
				// action shows only where getCurrentLocation returns null, which is also the case
				// before the view has loaded.
				if (menu != null && menu.findItem(R.id.action_select_all) != null && menu.findItem(R.id.action_deselect_all) != null) {
					menu.findItem(R.id.action_select_all).setVisible(mContent.currentLocationHasFiles());
					menu.findItem(R.id.action_deselect_all).setVisible(mContent.currentLocationHasFiles());
					menu.findItem(R.id.action_config).setVisible(mContent.getCurrentLocation()==null);
				}
			})
			.apply();
	}

	@Override
	protected void goBackToPriorUIState() {
		// Each step consumes the back press when it did something, so one press undoes only one
		// level.
		if (mContent.closeZoomedImage()) { return; }
		if (mContent.goDirectoryUp()) { return; }
		ProjectSpecifics.switchToUISStart(UIStates.UIDirection.Backward, getController());
	}

	@Override
	protected boolean releasePriorStateChange(Runnable proceed) {
		return false;
	}

	@Override
	public boolean dispatchBackButtonClick() {
		// The back button takes the same layered path as the up action and always reports the
		// press as handled.
		goBackToPriorUIState();
		return true;
	}
}

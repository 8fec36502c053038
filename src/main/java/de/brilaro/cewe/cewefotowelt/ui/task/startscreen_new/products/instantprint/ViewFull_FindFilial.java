/*
 * Shows the branch finder as a full-screen white page by wiring the LocationFinderDialog's two
 * callbacks into start-screen navigation. The dialog is built in the constructor, but its content
 * only appears once setup() runs init().
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.instantprint;

import de.brilaro.cewe.applib.print.ui.task.store_picker.LocationFinderDialog;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.ViewFull_MainStart;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ISelectionState;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.UtilSelectionState;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.photos.UtilPhoto;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.AbsViewSelState;
import de.brilaro.cewe.xtci.model.StoreLocation;

public class ViewFull_FindFilial extends AbsViewSelState<ISelectionState> {

	LocationFinderDialog mLocationFinderDialog;

	public ViewFull_FindFilial(ViewContext viewContext, ISelectionState state) {
		super(viewContext, state);
		setBackgroundColor(this.getContext().getResources().getColor(R.color.white));

		// Selection callback: if a location came back, it saves the state's previous choice (the
		// product page). It then opens instant-print photo selection with that location in every
		// case, including when the location is null.
		mLocationFinderDialog = new LocationFinderDialog(viewContext.getContext(), (StoreLocation location) -> {
			if (location != null)
				UtilSelectionState.saveSelectionState(getContext(), getState().prevChoice());
			UtilPhoto.goToInstantPrintPhotoselection(getContext(), location);
		}, () -> {
			// Back callback: if the view does not handle the back press itself, it falls back to
			// the main start screen.
			if (!onClickBackButton()) {
				getViewContext().switchView(new ViewFull_MainStart(getViewContext()));
			}
		});
	}

	@Override
	public void setup() {
		// Removes old children before init, so repeated setup calls do not stack content.
		this.removeAllViews();
		this.mLocationFinderDialog.init();
	}


}

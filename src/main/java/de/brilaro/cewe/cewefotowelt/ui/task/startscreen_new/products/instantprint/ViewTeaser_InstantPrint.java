/*
 * Builds the instant print teaser tile. A forked background thread loads the image and the
 * optional brand flag, then posts every footer change to the main thread. The footer always has a
 * raised button that opens the branch finder. A second button, which goes straight to photo
 * selection, is added only when a resource flag allows it.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.instantprint;

import android.graphics.drawable.Drawable;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.ViewTeaserFooterButton;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.photos.UtilPhoto;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.AbsViewSelState;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewTeaser;
import de.brilaro.core.concurrent.Forked;

public class ViewTeaser_InstantPrint extends ViewTeaser {
	/**
	 * Keys that name the footer buttons. They must match between addButton and the later setText,
	 * setEnabled and setClickListener calls.
	 */
	final private String mOpenFinder = "openFinder";
	final private String mChoosePhotos = "coosePhotos";
	ViewTeaserFooterButton mFooter;
	/**
	 * Handle to the background init thread, kept so onDetachedFromWindow can interrupt it.
	 */
	Thread mInit;

	public ViewTeaser_InstantPrint(ViewContext viewContext, SelectionStateInstantPrint selectionState) {
		super(viewContext.getContext());

		mFooter = new ViewTeaserFooterButton(getContext());
		// Resource and drawable loading runs here, off the main thread. Only the view changes
		// inside main.run touch the UI.
		mInit = Forked.fork(() -> {
			isLoaded();
			setImage(R.drawable.prod_sub_sofort);
			final Drawable brandFlag;
			// The brand flag is decided before main.run and captured as a final value, so the UI
			// step only needs a null check.
			if (getResources().getBoolean(R.bool.startscreen_show_instantprint_brand_flag))
				brandFlag = getResources().getDrawable(R.drawable.start_brand_instant);
			else brandFlag = null;

			mFooter.isLoaded();
			main.run(() -> {
				setFooter(mFooter);
				if (brandFlag != null)
					setImageBrandFlag(brandFlag);
				mFooter.setText(getResources().getString(R.string.startscreen_instant_prints_category));
				mFooter.addRaisedButton(mOpenFinder);
				mFooter.setButtonText(mOpenFinder, viewContext.getContext().getString(R.string.st_tile_photos_instant_btn_search));
				mFooter.setButtonEnabled(mOpenFinder, true);
				// Builds the state's full view, which for a state not yet in the finder is the
				// product page, and asks it to switch to the next choice, the branch finder.
				mFooter.setButtonClickListener(mOpenFinder, v -> {
					((AbsViewSelState) selectionState.createFullView(viewContext)).switchToNextChoice();
				});
				if (getResources().getBoolean(R.bool.filial_finder_show_option_choose_photos_directly)) {
					mFooter.addButton(mChoosePhotos);
					mFooter.setButtonText(mChoosePhotos, viewContext.getContext().getString(R.string.st_tile_photos_instant_btn_select));
					mFooter.setButtonEnabled(mChoosePhotos, true);
					mFooter.setButtonClickListener(mChoosePhotos, v -> {
						// A null location means photo selection starts without a chosen branch.
						UtilPhoto.goToInstantPrintPhotoselection(getContext(), null);
					});
				}
			});
		});
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Interrupts the init thread so it can stop if the teaser leaves the window before loading
		// ends.
		mInit.interrupt();
	}
}

/*
 * Builds the start-screen teaser for wall art. The constructor creates a footer, then a forked
 * task sets the teaser image and reads the startscreen_show_wallart_brand_flag boolean resource to
 * decide whether to load the brand-flag drawable. A final main.run block attaches the footer, sets
 * its subtitle text and applies the flag when there is one. Resolving the drawable in the forked
 * part keeps the main.run block to a few assignments.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.wallart;

import android.graphics.drawable.Drawable;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.ViewGenTeaserFooter;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.IParentScrollController;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewTeaser;
import de.brilaro.core.concurrent.Forked;

public class ViewTeaser_WallArtMaterial extends ViewTeaser {
	/**
	 * Created in the constructor but attached to the teaser only inside the main.run block.
	 */
	ViewGenTeaserFooter mFooter;

	public ViewTeaser_WallArtMaterial(ViewContext viewContext, IParentScrollController parentScrollController) {
		super(viewContext.getContext());
		mFooter = new ViewGenTeaserFooter(viewContext.getContext());

		Forked.fork(() -> {
			// all in background
			isLoaded();
			//load image
			setImage(R.drawable.prod_cat_wb);
			mFooter.isLoaded();

			setParentScrollToController(parentScrollController);

			// Final because the main.run lambda captures it; null means no flag is applied.
			final Drawable brandFlag;
			if (getResources().getBoolean(R.bool.startscreen_show_wallart_brand_flag)) {
				brandFlag = getResources().getDrawable(R.drawable.start_brand_cwb);
			} else {
				brandFlag = null;
			}

			main.run(() -> {
				//without many operations
				setFooter(mFooter);
				mFooter.setText(getResources().getString(R.string.startscreen_photoscreens_subtitle));
				if (brandFlag != null) {
					setImageBrandFlag(brandFlag);
				}
			});
		});
	}
}

/*
 * Creates the photobook teaser for the start screen. It sets a fixed product image and a footer
 * with a subtitle text, centres the footer text in landscape, and adds a brand flag when a boolean
 * resource enables it. The orientation check, image, scroll controller and brand-flag drawable are
 * handled on a forked thread. Attaching and configuring the footer is posted to the main thread
 * afterwards.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.photobook;

import android.graphics.drawable.Drawable;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.cewe.applib.core.utils.UtilOrientation;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.ViewGenTeaserFooter;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.IParentScrollController;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewTeaser;
import de.brilaro.core.concurrent.Forked;

class ViewTeaser_BookFormat extends ViewTeaser {
    /**
     * Created in the constructor before the fork, so the forked code and the main-thread block
     * always see a non-null footer.
     */
    ViewGenTeaserFooter mFooterLayout;

    public ViewTeaser_BookFormat(ViewContext viewContext,
                                 IParentScrollController parentScrollToController) {
        super(viewContext.getContext());
        mFooterLayout = new ViewGenTeaserFooter(getContext());
        Forked.fork(() -> {
            // The orientation is read once at construction and captured. Later rotation does not
            // re-centre the footer text.
            boolean isLandscape = UtilOrientation.isDeviceInLandscapeMode(UIController.getInstance(getContext()));

            isLoaded();
            setImage(R.drawable.prod_cat_fb);
            mFooterLayout.isLoaded();
            setParentScrollToController(parentScrollToController);
            // The drawable is loaded off the main thread only when the flag resource is true.
            // Otherwise it is null, and the main-thread block skips setImageBrandFlag.
            Drawable brandFlag = getResources().getBoolean(R.bool.startscreen_show_photobook_brand_flag) ?
                    getContext().getResources().getDrawable(R.drawable.start_brand_cfb) : null;

            // Dont dare to move anything out of main
            main.run(() -> {
                setFooter(mFooterLayout);
                mFooterLayout.setText(getResources().getString(R.string.startscreen_cfb_subtitle_new));
                if (isLandscape) {
                    mFooterLayout.setCenterTextHorizontally(true);
                }
                if (brandFlag != null) {
                    setImageBrandFlag(brandFlag);
                }
            });
        });
    }
}

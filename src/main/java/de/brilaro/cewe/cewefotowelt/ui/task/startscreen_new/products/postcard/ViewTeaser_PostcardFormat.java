/*
 * Builds the postcard teaser for the start screen: a category image, a generic footer with the
 * postcard subtitle text, and a link to the parent scroll controller.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.postcard;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.ViewGenTeaserFooter;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.IParentScrollController;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewTeaser;
import de.brilaro.core.concurrent.Forked;

public class ViewTeaser_PostcardFormat extends ViewTeaser {
    ViewGenTeaserFooter mFooter;

    public ViewTeaser_PostcardFormat(ViewContext viewContext,
                                     IParentScrollController parentScrollController) {
        super(viewContext.getContext());
        // The footer is created on the constructing thread but attached only later.
        mFooter = new ViewGenTeaserFooter(getContext());

        // The loading state, image and scroll controller are set inside Forked.fork. Attaching the
        // footer and setting its text go through main.run after those steps.
        Forked.fork(() -> {
            isLoaded();
            setImage(R.drawable.prod_cat_post);
            mFooter.isLoaded();

            setParentScrollToController(parentScrollController);

            main.run(() -> {
                setFooter(mFooter);
                mFooter.setText(getResources().getString(R.string.startscreen_postcard_subtitle));
            });
        });
    }


}

/*
 * Start-screen teaser for the photo product group. The constructor creates the footer and then
 * finishes setup on a forked thread: it waits on isLoaded for the teaser and the footer, sets the
 * image and parent scroll controller, and attaches the footer with its subtitle on the main
 * thread.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.photos;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.ViewGenTeaserFooter;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.IParentScrollController;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewTeaser;
import de.brilaro.core.concurrent.Forked;

public class ViewTeaser_PhotosFormat extends ViewTeaser{
    ViewGenTeaserFooter mFooter;

    public ViewTeaser_PhotosFormat(ViewContext c, IParentScrollController controller)
    {
        super(c.getContext());

        mFooter = new ViewGenTeaserFooter(c.getContext());

        // Both isLoaded calls come before any setter, so nothing is applied to a view that has not
        // loaded yet.
        Forked.fork(() ->{
            isLoaded();
            setImage(R.drawable.prod_cat_foto);
            mFooter.isLoaded();
            setParentScrollToController(controller);
            // Attaching the footer and setting its text are posted to the main thread because they
            // change the view hierarchy.
            main.run(()-> {
                setFooter(mFooter);
                mFooter.setText(getResources().getString(R.string.startscreen_photos_subtitle));
            });
        });
    }
}

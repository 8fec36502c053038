/*
 * Start-screen teaser tile for the calendar product. It shows the product image and a footer with
 * the calendar subtitle. A brand flag is added when a boolean resource enables it. Loading runs on
 * a forked task, and the steps that attach the footer, set its text and set the flag are posted to
 * the main thread.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.calendar;

import android.graphics.drawable.Drawable;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ISelectionState;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.ViewGenTeaserFooter;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.IParentScrollController;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewTeaser;
import de.brilaro.core.concurrent.Forked;

class ViewTeaser_Format extends ViewTeaser
{

    /**
     * Created in the constructor but attached to the tile only later, inside the main-thread
     * block.
     */
    ViewGenTeaserFooter mFooterLayout;

    public ViewTeaser_Format(ViewContext context, ISelectionState selstate, IParentScrollController parentScrollController)
    {
        super(context.getContext());
        setFooterDefaultPadding();
        mFooterLayout = new ViewGenTeaserFooter(getContext());

        Forked.fork(() -> {
            isLoaded();
            getImage().setImageResource(selstate.getProduct().getImageRes(context));

            mFooterLayout.isLoaded();
            setParentScrollToController(parentScrollController);
            // Loaded only when the boolean resource is true; otherwise null, and no flag is set
            // below.
            Drawable hans = getResources().getBoolean(R.bool.startscreen_show_calendar_brand_flag) ? getResources().getDrawable(R.drawable.start_brand_cal) : null;

            main.run(() -> {
                setFooter(mFooterLayout);
                mFooterLayout.setText(getResources().getString(R.string.startscreen_calendar_subtitle));
                if (hans != null)
                {
                    setImageBrandFlag(hans);
                }
            });
        });
    }

}

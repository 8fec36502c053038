/*
 * Teaser tile for the greeting card product on the start screen, showing an image, a footer
 * subtitle and an optional brand flag. Setup runs on a forked thread, while the footer, its text
 * and the flag are applied on the main thread via main.run. The flag is shown only when the
 * startscreen_show_card_brand_flag boolean resource is true.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.cards;

import android.graphics.drawable.Drawable;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.ViewGenTeaserFooter;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.IParentScrollController;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewTeaser;
import de.brilaro.core.concurrent.Forked;

public class ViewTeaser_CardFormat extends ViewTeaser
{
        ViewGenTeaserFooter mFooter;

        public ViewTeaser_CardFormat(ViewContext v, IParentScrollController controller)
        {
            super(v.getContext());
            mFooter = new ViewGenTeaserFooter(v.getContext());


            // The image and the scroll controller are set from the forked thread; only the footer,
            // its text and the flag go through main.run.
            Forked.fork(() ->
            {
                isLoaded();
                setImage(R.drawable.prod_cat_gk);
                mFooter.isLoaded();
                setParentScrollToController(controller);
                Drawable d = null;
                if (getResources().getBoolean(R.bool.startscreen_show_card_brand_flag))
                {
                    d = getResources().getDrawable(R.drawable.start_brand_cc);
                }
                // Copied into a final local so the main-thread lambda can capture it.
                final Drawable flag = d;
                main.run(() ->
                {
                    setFooter(mFooter);
                    mFooter.setText(getResources().getString(R.string.startscreen_cards_subtitle));
                    if (flag != null)
                    {
                        setImageBrandFlag(flag);
                    }
                });
            });

        }
}

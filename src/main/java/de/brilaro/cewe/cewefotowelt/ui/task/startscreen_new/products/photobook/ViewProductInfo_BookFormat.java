/*
 * Shows product information for one photobook format: a title, a subtitle with the minimum page
 * count, a price disclaimer and the sorted sub-product entries for the format's category. The view
 * can be rebuilt from a BookFormat.Config through the reconstruction method it registers.
 * setBookConfig resolves the format on a forked thread and hands it to setBookFormat, which also
 * re-registers the reconstruction method with the format's own config.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.photobook;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.AttrRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.brilaro.cewe.applib.core.ui.model.PriceDisclaimer;
import de.brilaro.cewe.applib.core.ui.model.UtilProductInfo;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.PriceListCategories;
import de.brilaro.cewe.applib.core.ui.task.startscreen.views.viewproduct.SubProductInfo;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.DisclaimerConfig;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.product_info.ViewProductInfo;
import de.brilaro.core.concurrent.Forked;

import java.util.List;

public class ViewProductInfo_BookFormat extends ViewProductInfo
{
    public ViewProductInfo_BookFormat(@NonNull Context context)
    {
        this(context, null);
    }

    public ViewProductInfo_BookFormat(@NonNull Context context, @Nullable AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public ViewProductInfo_BookFormat(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        // The reconstruction method is registered with a null config first. setBookFormat replaces
        // that config once a format is known.
        setReconstructionMethod(this ::setBookConfig, null);
    }

    /**
     * Returns at once. The format lookup and all view setup run on a forked thread, and an
     * interruption there silently abandons the setup.
     */
    public void setBookConfig(ViewContext viewContext, BookFormat.Config config)
    {
        Forked.fork(() -> {
            try
            {
                BookFormat format = BookFormat.getByConfig(config, viewContext);
                setBookFormat(viewContext, format);
            }
            catch (InterruptedException e)
            {
            }
        });
    }

    /**
     * Can block and throws InterruptedException, so it is meant for a background thread such as
     * the one setBookConfig forks.
     */
    public void setBookFormat(ViewContext viewContext, BookFormat format) throws InterruptedException
    {
        setReconstructionMethod(this ::setBookConfig, format.getConfig());

        List<SubProductInfo> infos = UtilProductInfo.getSortedSubProductInfos(viewContext.getArticleProvider(), getContext(), format.getArticleCategory(), true, true, true, true, false);

        String textTitle = format.getTitle();
        String textSubtitle = format.getSubtitle();
        int minPages = format.getMinPages(viewContext.getResources().getArticleProvider());
        String textMinPages = null;
        // The page hint is appended only for a positive minimum. With minPages 24, the subtitle
        // becomes the format subtitle, a comma, and the st_tile_min_pages text formatted with 24.
        // With 0, the subtitle stays unchanged.
        if (minPages > 0)
        {
            textMinPages = String.format(getContext().getResources().getString(R.string.st_tile_min_pages), minPages);
        }

        if (textMinPages != null)
        {
            //noinspection StringFormatMatches
            textSubtitle = String.format("%s, %s", textSubtitle, textMinPages);
        }

        setTitle(textTitle);
        setSubtitle(textSubtitle);

        setDisclaimerConfig(new DisclaimerConfig(PriceDisclaimer.DisclaimerType.NORMAL, format.getArticleCategory(), PriceListCategories.allCategories()));
        // The sub-product infos are added in the order getSortedSubProductInfos returned them.
        for (SubProductInfo info : infos)
        {
            addSubProductInfo(info, true);
        }
    }
}

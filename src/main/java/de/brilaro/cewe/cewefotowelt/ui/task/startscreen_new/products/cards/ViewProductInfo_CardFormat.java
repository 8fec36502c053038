/*
 * Product info panel for a card format, filled with title, subtitle, info text, price, delivery
 * time and a price disclaimer taken from a CardFormat. setCardConfig resolves the format from a
 * CardFormat.Config on a forked thread and then calls setCardFormat. setCardFormat stores that
 * config with the reconstruction method so the panel can be rebuilt later from the config alone.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.cards;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.AttrRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.brilaro.cewe.applib.core.modules.CWMResources;
import de.brilaro.cewe.applib.core.ui.model.PriceDisclaimer;
import de.brilaro.cewe.applib.core.ui.model.UtilProductInfo;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.PriceListCategories;
import de.brilaro.cewe.applib.core.utils.UtilDelivery;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.DisclaimerConfig;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.product_info.ViewProductInfo;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.xtci.enums.DeliveryType;
import de.brilaro.core.concurrent.Forked;

public class ViewProductInfo_CardFormat extends ViewProductInfo
{

    public ViewProductInfo_CardFormat(@NonNull Context context)
    {
        this(context, null);
    }

    public ViewProductInfo_CardFormat(@NonNull Context context, @Nullable AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public ViewProductInfo_CardFormat(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        // Registers setCardConfig as the reconstruction method with no config until a format is
        // set.
        setReconstructionMethod(this::setCardConfig, null);
    }

    public void setCardConfig(ViewContext v, CardFormat.Config config)
    {
        // The format lookup can be interrupted, so it runs forked; an interrupt leaves the panel
        // unfilled.
        Forked.fork(() ->
        {
            try
            {
                CardFormat format = CardFormat.getByConfig(v, config);
                setCardFormat(v, format);
            }
            catch(InterruptedException e)
            {
            }
        });
    }

    public void setCardFormat(ViewContext v, CardFormat format)
            throws InterruptedException
    {
        // Records the format's config first, so a rebuild restores this same format.
        setReconstructionMethod(this::setCardConfig, format.getConfig());

        setTitle(format.getTitle());
        setSubtitle(format.getSubtitle());
        setMainText(format.getInfoText());
        setPrice(format.getPrice());

        CWResources factory = UIController.getInstance(getContext()).getCEWE().getModule
                (CWMResources.class)
                .getFactory();

        // Shipping time is looked up for the greeting card category using the delivery type
        // UtilDelivery returns for this format's article.
        DeliveryType deliveryType = UtilDelivery.getMailOrderOrFirstAvailableDeliveryType(factory.getArticleProvider(),
                format.getArticleId());


        String sst = UtilProductInfo.getLongestAndShortestShippingTime(
                ArticleCategory.GreetingCard,
                factory.getArticleProvider(),
                deliveryType);

        // Without a shipping-time string, neither the delivery text nor the disclaimer is set, and
        // both are left untouched.
        if(sst != null)
        {
            setDeliveryText(getContext().getString(R.string.st_tile_delivery_in_days, sst));
            setDisclaimerConfig(new DisclaimerConfig(PriceDisclaimer.DisclaimerType.NORMAL, ArticleCategory
                    .GreetingCard, PriceListCategories.allCategories()));
        }


    }
}

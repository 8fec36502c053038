/*
 * Fills a product-info view for one postcard format with title, subtitle, info text and price.
 * When a shipping time is known, it also adds a delivery text and a normal price disclaimer. Each
 * constructor registers setPostcardFormat as the reconstruction method with no format.
 * setPostcardFormat then registers it again with the format being shown, so the base view holds
 * both the method and the current format. The price comes from the view context's ArticleProvider,
 * while the delivery data comes from the resources factory of the app-wide UIController.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.postcard;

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
import de.brilaro.cewe.resources.ArticleProvider;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.xtci.enums.DeliveryType;

public class ViewProductInfo_PostcardFormat extends ViewProductInfo {
    public ViewProductInfo_PostcardFormat(@NonNull Context context) {
        super(context);
        // No format is known yet, so null is stored as the argument.
        setReconstructionMethod(this::setPostcardFormat, null);
    }

    public ViewProductInfo_PostcardFormat(@NonNull Context context,
            @Nullable AttributeSet attributeSet) {
        super(context, attributeSet);
        setReconstructionMethod(this::setPostcardFormat, null);
    }

    public ViewProductInfo_PostcardFormat(@NonNull Context context,
            @Nullable AttributeSet attributeSet, @AttrRes int i) {
        super(context, attributeSet, i);
        setReconstructionMethod(this::setPostcardFormat, null);
    }

    public void setPostcardFormat(ViewContext viewContext, PostcardFormat format)
            throws InterruptedException {
        ArticleProvider articleProvider = viewContext.getArticleProvider();
        // This is registered before the fields are filled, so the stored format is current even if
        // a later step throws.
        setReconstructionMethod(this::setPostcardFormat, format);
        setTitle(format.getTitle(getContext()));
        setSubtitle(format.getSubtitle(getContext()));
        setMainText(format.getInfoText(getContext()));
        setPrice(format.getPrice(getContext(), articleProvider));
        // Delivery data uses the factory's own ArticleProvider, not the view context's provider
        // used for the price above.
        CWResources factory = UIController.getInstance(getContext()).getCEWE()
                .getModule(CWMResources.class).getFactory();
        // The delivery type is chosen for this format's article id, but the shipping time below is
        // looked up for the whole postcards category with that type.
        DeliveryType deliveryType = UtilDelivery.getMailOrderOrFirstAvailableDeliveryType(factory
                        .getArticleProvider(),
                format.getArticleId());
        String days = UtilProductInfo
                .getLongestAndShortestShippingTime(ArticleCategory.Postcards,
                        factory.getArticleProvider(), deliveryType);
        // With no shipping time, neither the delivery text nor the disclaimer is set, so the view
        // keeps whatever it already had for them.
        if (days != null) {
            setDeliveryText(getContext().getString(R.string.st_tile_delivery_in_days, days));
            setDisclaimerConfig(new DisclaimerConfig(PriceDisclaimer.DisclaimerType.NORMAL,
                    ArticleCategory.Postcards, PriceListCategories.allCategories()));
        }
    }
}

/*
 * Fills a product-info view for one wall art material off the calling thread. setConfig forks a
 * task that turns an enum config into a material through WallArtMaterial.getByConfig and passes
 * any match to setMaterial. setMaterial collects the texts, the delivery span, the lowest price
 * and, for posters only, the sorted sub-product infos, and then pushes them all into the inherited
 * setters. The reconstruction method set up in the constructor starts with a null config, and
 * setMaterial replaces it with the material's config.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.wallart;

import android.content.Context;

import androidx.annotation.NonNull;

import de.brilaro.cewe.applib.core.ui.model.PriceDisclaimer;
import de.brilaro.cewe.applib.core.ui.model.UtilProductInfo;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.PriceListCategories;
import de.brilaro.cewe.applib.core.ui.task.startscreen.views.viewproduct.SubProductInfo;
import de.brilaro.cewe.applib.core.utils.UtilDelivery;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.DisclaimerConfig;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.product_info.ViewProductInfo;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.ArticleProvider;
import de.brilaro.core.concurrent.Forked;

import java.util.List;

/**
 * ProductInfoView for the configuration of {@link WallArtMaterial}.
 */
public class ViewProductInfo_WallArtMaterial extends ViewProductInfo {

	public ViewProductInfo_WallArtMaterial(@NonNull Context context) {
		super(context);
		// Registers setConfig with no config yet; setMaterial registers it again with the shown
		// material's config.
		setReconstructionMethod(this::setConfig, null);
	}

	public void setConfig(ViewContext viewContext, WallArtMaterial.Config config) {
		// The lookup runs in a forked task because getByConfig calls getValidValues, which is
		// marked @NotInMain. An InterruptedException ends the task quietly and leaves the view
		// unfilled.
		Forked.fork(() -> {
			try {
				// getByConfig returns null when the config's category is not offered; the view is
				// then left unfilled.
				WallArtMaterial material = WallArtMaterial.getByConfig(viewContext, config);
				if (material != null) {
					setMaterial(viewContext, material);
				}
			} catch (InterruptedException ignore) {
			}
		});
	}

	/**
	 * Sets the material and loads and sets all informations.
	 */
	public void setMaterial(ViewContext viewContext, WallArtMaterial material) throws InterruptedException {
		// This runs before any loading, so the registered config matches this material even if a
		// later step throws InterruptedException.
		setReconstructionMethod(this::setConfig, material.getConfig());
		ArticleProvider articleProvider = viewContext.getArticleProvider();

		String title = material.getTitle();
		String subtitle = material.getSubtitle();
		String infoText = material.getInfoText();
		String infoTeaser = material.getInfoTeaser();
		// The delivery span is looked up for the mail-order delivery type of the category, or for
		// its first available type when there is no mail order.
		String deliveryTime = UtilProductInfo.getLongestAndShortestShippingTime(material.getArticleCategory(), articleProvider, UtilDelivery.getMailOrderOrFirstAvailableDeliveryType(articleProvider, material.getArticleCategory()));
		// A null span is not formatted, so setDeliveryText then receives null rather than the day
		// template.
		if (deliveryTime != null) {
			deliveryTime = viewContext.getContext().getString(R.string.st_tile_delivery_in_days, deliveryTime);
		}
		// The price is the lowest over every article of the material's category, not over one
		// chosen article.
		String lowestPrice = UtilProductInfo.getLowestPrice(articleProvider.getArticles(material.getArticleCategory()), articleProvider, viewContext.getContext(), false);

		List<SubProductInfo> subProductInfo = null;
		// Only the Poster category gets sub-product rows; for every other category the list stays
		// null and the loop below is skipped.
		if (material.getArticleCategory() == ArticleCategory.Poster) {
			subProductInfo = UtilProductInfo.getSortedSubProductInfos(articleProvider, viewContext.getContext(), ArticleCategory.Poster, false, false, true, false, true);
		}

		// Every value is computed before the first setter call, so a thrown InterruptedException
		// leaves the view without partial texts.
		setTitle(title);
		setSubtitle(subtitle);
		setTeaserText(infoTeaser);
		setMainText(infoText);
		setDeliveryText(deliveryTime);
		setPrice(lowestPrice);
		// The disclaimer is the NORMAL type for this material's category, paired with all
		// price-list categories.
		setDisclaimerConfig(new DisclaimerConfig(PriceDisclaimer.DisclaimerType.NORMAL, material.getArticleCategory(), PriceListCategories.allCategories()));

		if (subProductInfo != null) {
			for (SubProductInfo spi : subProductInfo) {
				// Rows are added in the order returned by getSortedSubProductInfos.
				addSubProductInfo(spi, true);
			}
		}
	}
}

/*
 * Product info view for a photo format. setPhotoConfig resolves the format on a background thread,
 * and setPhotoFormat waits for the view to load before it fills title, subtitle, info text, a list
 * of available sizes, price, delivery time and price disclaimer. The config is recorded as the
 * reconstruction argument, so the view can be recreated by calling setPhotoConfig again.
 * Subclasses reuse setInfoArticleDeliveryAndDisclaimer for the delivery part.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.photos;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.AttrRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.brilaro.cewe.applib.core.ui.model.PriceDisclaimer;
import de.brilaro.cewe.applib.core.ui.model.UtilProductInfo;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.PriceListCategories;
import de.brilaro.cewe.applib.core.utils.UtilDelivery;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.DisclaimerConfig;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.product_info.ViewProductInfo;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.xtci.enums.DeliveryType;
import de.brilaro.core.concurrent.Forked;

import java.util.List;

public class ViewProductInfo_Photo extends ViewProductInfo {
	public ViewProductInfo_Photo(@NonNull Context context) {
		this(context, null);
	}

	public ViewProductInfo_Photo(@NonNull Context context, @Nullable AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ViewProductInfo_Photo(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		setReconstructionMethod(this::setPhotoConfig, null);
	}

	/**
	 * Entry point used for reconstruction: it resolves the format in a forked task, and an
	 * interrupt ends the task silently.
	 */
	public void setPhotoConfig(ViewContext viewContext, PhotoFormat.Config config) {
		Forked.fork(() -> {
			try {
				PhotoFormat format= PhotoFormat.getByConfig(viewContext, config);
				setPhotoFormat(viewContext, format);
			} catch (InterruptedException e) {
			}
		});
	}

	public void setPhotoFormat(ViewContext c, PhotoFormat format) throws InterruptedException {
		// Stores the format's config before waiting, so a rebuild of the view restores this
		// format.
		setReconstructionMethod(this::setPhotoConfig, format.getConfig());
		mLoaded.await();

		setTitle(format.getTitle());
		setSubtitle(format.getSubtitle());
		setMainText(format.getInfoText());
		// The sizes come from UtilPhoto.getAvailableHeights, so they are distinct and in ascending
		// height order.
		setCategoriesText(getAvailableSizesString(c.getContext(), c.getResources(), UtilPhoto.getAvailableHeights(c.getContext(), format.getArticleCategory())));
		setPrice(format.getPrice());

		setInfoArticleDeliveryAndDisclaimer(c, format.getArticleCategory());
	}

	/**
	 * The delivery type is mail order when available, otherwise the first available type, and the
	 * shipping-time range is computed for that type.
	 */
	protected void setInfoArticleDeliveryAndDisclaimer(ViewContext context, ArticleCategory articleCategory) throws InterruptedException {
		DeliveryType deliveryType = UtilDelivery.getMailOrderOrFirstAvailableDeliveryType(context.getArticleProvider(), articleCategory);
		String deliveryDays = UtilProductInfo.getLongestAndShortestShippingTime(articleCategory, context.getArticleProvider(), deliveryType);
		// Without a shipping time, neither the delivery text nor the disclaimer is set, and both
		// keep whatever they held before.
		if (deliveryDays != null) {
			setDeliveryText(context.getContext().getString(R.string.st_tile_delivery_in_days, deliveryDays));
			setDisclaimerConfig(new DisclaimerConfig(PriceDisclaimer.DisclaimerType.NORMAL, articleCategory, PriceListCategories.allCategories()));
		}
	}

	/**
	 * Joins readable sizes, adding ", " after every non-empty entry except the last element; for
	 * example "10 cm", "" and "13 cm" give "10 cm, 13 cm".
	 */
	private static String getAvailableSizesString(Context c, CWResources res, List<ArticleCategory> articleCategories) {
		String availablePrintHeightString = "";
		for (ArticleCategory articleCategory : articleCategories) {
			String h = UtilProductInfo.getReadablePrintSize(c, articleCategory, res.getArticleProvider()).trim();
			availablePrintHeightString += h;
			// The last element is found by reference comparison, which is sound because the list
			// holds distinct categories.
			if (articleCategory != articleCategories.get(articleCategories.size() - 1) && !h.isEmpty()) {
				availablePrintHeightString += ", ";
			}
		}

		return c.getString(R.string.st_tile_available_sizes, availablePrintHeightString);
	}
}

/*
 * Builds price summaries for the cart. Projects of type PHOTODESK_XTCI are not priced on their
 * own. Their per-article quantities are added up across all such projects and priced together, so
 * quantity tiers apply to the combined count. Summaries are sorted by a static, registered order
 * of article ids, and prices use the default delivery type. The total price adds the other
 * projects' own totals to the prices of the combined articles. getPriceText turns one price tier
 * into a display line.
 */
package de.brilaro.cewe.applib.core.ui.task.shoppingcart;

import android.annotation.SuppressLint;
import android.content.Context;

import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.project.PhotoworldProjectType;
import de.brilaro.cewe.applib.core.ui.Asterisks;
import de.brilaro.cewe.applib.core.ui.Formatter;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.CEWECartManager;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.resources.internal.ImplArticleProvider;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.cewe.xtci.enums.DeliveryType;
import de.brilaro.cewe.xtci.enums.DiscountType;
import de.brilaro.core.collections.ArrayIndexComparator;
import de.brilaro.core.collections.Arrays;
import de.brilaro.core.collections.Collections;
import de.brilaro.core.i18n.Money;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import std.ExceptionalSupplier;

@SuppressWarnings("UnnecessaryBoxing")
public class UtilArticleSummaries {
	/**
	 * Shared static sort order. Each id's place in this list defines its place in the summaries
	 * via ArrayIndexComparator.
	 */
	private static List<Integer> articleSummariesSortOrder = new ArrayList<>();

	/**
	 * Appends, so each call extends the existing order.
	 */
	public static void addArticleSummariesSortOrder(int[] ids) {
		for (int id : ids) {
			articleSummariesSortOrder.add(id);
		}
	}

	/**
	 * Wraps any Throwable, checked or not, in a RuntimeException.
	 */
	private static <T> T getOrThrowRuntimeException(ExceptionalSupplier<T, ? extends Throwable> supplier) {
		try {
			return supplier.supply();
		} catch (Throwable e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Sums quantities per article id over summarized projects, keeping first-seen order. Example:
	 * A {7:2} and B {7:3, 9:1} give {7:5, 9:1}.
	 */
	private static Map<Integer, Integer> getSummarizedPriceArticleQuantities(List<ModelProject> projects) {
		Map<Integer, Integer> articleQuantityMapUil = new LinkedHashMap<>();
		for (ModelProject project : projects) {
			if (needsSummarizePrices(project)) {
				articleQuantityMapUil = Collections.mergeCombine((a, b) -> a + b, articleQuantityMapUil, project.getArticleQuantityMap());
			}
		}
		return articleQuantityMapUil;
	}

	public static boolean needsSummarizePrices(ModelProject project) {
		return PhotoworldProjectType.PHOTODESK_XTCI.equals(project.getType());
	}

	public static List<ModelArticleSummary> getSortedArticleSummaries(Context ctx, List<ModelProject> projects) {
		return getSortedArticleSummaries(ctx, getSummarizedPriceArticleQuantities(projects));
	}

	/**
	 * Copying into a TreeMap reorders the ids by the registered sort order.
	 */
	public static List<ModelArticleSummary> getSortedArticleSummaries(Context ctx, Map<Integer, Integer> articleQuantityMapUil) {
		CWResources resources = AbsApplicationCewe.getCeweResourcesInMain(ctx);
		DeliveryType deliveryType = getOrThrowRuntimeException(() -> CEWECartManager.getDefaultDeliveryType(resources));

		Map<Integer, Integer> articleQuantityMap = new TreeMap<>(ArrayIndexComparator.of(articleSummariesSortOrder));
		articleQuantityMap.putAll(articleQuantityMapUil);

		List<ModelArticleSummary> articleSummaries = new ArrayList<>();

		for (Map.Entry<Integer, Integer> entry : articleQuantityMap.entrySet()) {
			final int id = entry.getKey();
			int orderedQuantity = entry.getValue();

			try {
				// Prices come back per quantity tier. An article the provider does not find is
				// logged and left out of the list.
				List<ImplArticleProvider.PriceWithQuantity> priceWithQuantities = resources.getArticleProvider().getArticlePricesWithQuantity(id, orderedQuantity, deliveryType, true);
				articleSummaries.add(new ModelArticleSummary(id, orderedQuantity, priceWithQuantities));
			} catch (EntityNotFoundException e) {
				Logger logger = LoggerFactory.getLogger(UtilArticleSummaries.class);
				logger.error("Missing article removed from article summary calculation: " + id, e);
				// continue; ensured by loop
			}
		}
		return articleSummaries;
	}

	/**
	 * Starts from zero in the article provider's currency. Each non-summarized project adds its
	 * own total, then each combined article adds its price times the summed quantity. Articles
	 * that are not found are skipped, which lowers the total.
	 */
	public static Money getTotalPrice(Context ctx, List<ModelProject> projects) {
		CWResources resources = AbsApplicationCewe.getCeweResourcesInMain(ctx);
		DeliveryType deliveryType = getOrThrowRuntimeException(() -> CEWECartManager.getDefaultDeliveryType(resources));

		Money price = getOrThrowRuntimeException(() -> Money.moneyOf(resources.getArticleProvider().getCurrency(), 0L));
		for (ModelProject project : projects) {
			if (!needsSummarizePrices(project)) {
				price = price.add(project.getTotalPriceMoney());
			}
		}
		Map<Integer, Integer> articles = getSummarizedPriceArticleQuantities(projects);
		for (Map.Entry<Integer, Integer> entry : articles.entrySet()) {
			try {
				Money articlePrice = resources.getArticleProvider().getArticlePriceMultipliedByQuantity(entry.getKey(), entry.getValue(), deliveryType, true);
				price = price.add(articlePrice);
			} catch (EntityNotFoundException e) {
				Logger logger = LoggerFactory.getLogger(UtilArticleSummaries.class);
				logger.error("Could not get deliveryType", e);
			}
		}
		return price;
	}

	@SuppressLint("DefaultLocale")
	public static String getPriceText(Context ctx, ImplArticleProvider.PriceWithQuantity priceWithQuantity) {
		// An unknown or null discount type id falls back to NONE.
		String formattedPriceText = Formatter.formatMoney(ctx, Money.moneyOf(priceWithQuantity.getCurrency(), priceWithQuantity.getPrice().getPrice()), Asterisks.LEVEL_NONE);
		DiscountType discountType = Arrays.firstNonNull(DiscountType.fromId(priceWithQuantity.getPrice().getType()), DiscountType.NONE);

		switch (discountType) {
			case PHOTO_BASE_PRICE:
				// A base-price tier must carry a package size, or requireNonNull throws.
				String packageSize = Objects.requireNonNull(priceWithQuantity.getBasePackageSize()).toString();
				return ctx.getString(R.string.basic_price_x_photos_for, packageSize, formattedPriceText);
			case PHOTO_ADDITIONAL_PRICE:
				// Quantity comes first as "N×", followed by the additional-photo label and the
				// price.
				return String.format("%d× %s %s", priceWithQuantity.getQuantity(), ctx.getString(R.string.each_additional_photo), formattedPriceText);
			default:
				return String.format("%d× %s", priceWithQuantity.getQuantity(), ctx.getString(R.string.every_photo_price, formattedPriceText));
		}
	}


}

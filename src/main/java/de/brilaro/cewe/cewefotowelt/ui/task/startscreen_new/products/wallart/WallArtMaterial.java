/*
 * Wraps one WallArtMaterial.Config entry together with a ViewContext. Texts come from the entry's
 * string resources, while article ids and the lowest price are loaded lazily from the article
 * provider and cached per instance under the instance lock. getValidValues puts all Config entries
 * into the seasonal order given by the summer and winter array resources and keeps only those
 * whose category the provider has. getByConfig searches that list, so it returns null for a config
 * whose category is absent. Equality depends only on the config.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.wallart;

import de.brilaro.cewe.applib.core.ui.model.UtilProductInfo;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.ProductSorter;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.ArticleProvider;
import de.brilaro.core.lang.Objects;

import java.util.ArrayList;
import java.util.List;

import std.annotations.NotInMain;

/**
 * A wall art material with its resources, article ids and lowest price.
 */
public class WallArtMaterial {

	/**
	 * Shared by all calls; it orders the Config values for getValidValues.
	 */
	private static ProductSorter<Config> sProductSorter = new ProductSorter<>();
	/**
	 * Null until getArticleIds first loads it.
	 */
	private List<Integer> mArticleIds;
	/**
	 * Null until getPrice first computes it.
	 */
	private String mPrice;
	private final ViewContext mViewContext;
	private final Config mConfig;

	/**
	 * Package-private, so code outside this package gets instances only through getValidValues or
	 * getByConfig.
	 */
	WallArtMaterial(ViewContext viewContext, Config config) {
		mViewContext = viewContext;
		mConfig = config;
	}

	public ArticleCategory getArticleCategory() {
		return mConfig.mArticleCategory;
	}

	/**
	 * Loads the article Ids.
	 */
	public synchronized List<Integer> getArticleIds() {
		// Synchronized, so concurrent forked callers trigger a single load; if the provider
		// returns null, the next call loads again.
		if (mArticleIds == null) {
			mArticleIds = mViewContext.getArticleProvider().getArticles(mConfig.mArticleCategory);
		}
		return mArticleIds;
	}

	public int getImageRes() {
		return mConfig.mImageId;
	}

	/**
	 * This title might be different from the title.
	 * For example, premium poster has as titel as action bar: Premium Poster and as title: Poster.
	 */
	public String getActionbarTitle() {
		// The text getters call getString on every call and cache nothing.
		return mViewContext.getContext().getString(mConfig.mActionbarTitleRes);
	}

	public String getTitle() {
		return mViewContext.getContext().getString(mConfig.mTitleRes);
	}

	public String getSubtitle() {
		return mViewContext.getContext().getString(mConfig.mSubtitleRes);
	}

	public String getInfoTeaser() {
		return mViewContext.getContext().getString(mConfig.mInfoTeaserRes);
	}

	public String getInfoText() {
		return mViewContext.getContext().getString(mConfig.mInfoTextRes);
	}

	/**
	 * Finds the lowest price for this product.
	 */
	@NotInMain
	public synchronized String getPrice() {
		// getPrice calls getArticleIds while already holding this instance's lock; Java locks are
		// reentrant, so this is allowed. The first call loads the ids and computes the price, and
		// later calls return the cached string unless the result was null.
		if (mPrice == null) {
			mPrice = UtilProductInfo.getLowestPrice(getArticleIds(), mViewContext.getArticleProvider(), mViewContext.getContext());
		}
		return mPrice;
	}

	/**
	 * @return Returns all WallArtMaterials, which are valid. See {@link WallArtMaterial.Config} 's enums for valid values.
	 * The sorting depends on the season. See R.array.startscreen_wallart_order_summer and  R.array.startscreen_wallart_order_winter
	 */
	@NotInMain
	public static List<WallArtMaterial> getValidValues(ViewContext viewContext) {
		List<WallArtMaterial> result = new ArrayList<>();
		ArticleProvider articleProvider = viewContext.getArticleProvider();


		// Each call builds new instances, so cached ids and prices do not carry over from one call
		// to the next.
		for (Config config : sProductSorter.getSortedProducts(viewContext, R.array.startscreen_wallart_order_summer, R.array.startscreen_wallart_order_winter, Config.values())) {
			// Entries whose category the provider lacks are dropped; for example, without
			// MaterialAcrylGlass, ACRYL is missing from the result.
			if (articleProvider.hasCategory(config.mArticleCategory)) {
				WallArtMaterial wallArtMaterial = new WallArtMaterial(viewContext, config);
				result.add(wallArtMaterial);
			}
		}


		return result;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		WallArtMaterial that = (WallArtMaterial) o;
		// Instances from separate getValidValues calls are equal when they share a config, even if
		// their caches or ViewContext differ.
		return Objects.equals(mConfig, that.mConfig);
	}

	public Config getConfig() {
		return mConfig;
	}

	/**
	 * This builds the full valid list on every call and searches it linearly. Enum identity makes
	 * == exact, and a null target never matches, so it returns null.
	 */
	public static WallArtMaterial getByConfig(ViewContext viewContext, Config targetConfig) {
		List<WallArtMaterial> validValues = getValidValues(viewContext);
		for (WallArtMaterial validValue : validValues) {
			if (validValue.getConfig() == targetConfig) {
				return validValue;
			}
		}
		return null;
	}

	/**
	 * Each entry binds an article category, an image and five string resources, passed in this
	 * order: action bar title, title, subtitle, teaser, info text. The declaration order is what
	 * values() hands to the ProductSorter.
	 */
	enum Config {
		PREMIUM_POSTER(ArticleCategory.Poster, R.drawable.prod_wb_prem_poster_all_01, R.string.pl_product_premium_poster, R.string.st_tile_title_poster, R.string.st_tile_subtitle_poster, R.string.st_tile_premium_poster_teaser, R.string.empty),
		SELF_ADHESIVE(ArticleCategory.MaterialSelfAdhesive, R.drawable.prod_wb_poster_selbstklebend_01, R.string.pl_product_self_adhesive_print, R.string.pl_product_self_adhesive_print, R.string.st_tile_subtitle_poster_self_ad, R.string.st_tile_teaser_poster_self_ad, R.string.st_tile_infotext_poster_self_ad),
		HARD_FOAM(ArticleCategory.MaterialHardFoam, R.drawable.prod_wb_hartschaum_01, R.string.pl_product_hard_foam_print, R.string.st_tile_title_photoscreens_foam_board, R.string.st_tile_subtitle_photoscreens_foam_board, R.string.st_tile_teaser_photoscreens_foam_board, R.string.st_tile_infotext_photoscreens_foam_board),
		PHOTOSCREEN(ArticleCategory.Photoscreen, R.drawable.prod_wb_leinwand_01, R.string.st_tile_title_photoscreens_linen, R.string.st_tile_title_photoscreens_linen, R.string.st_tile_subtitle_photoscreens_linen, R.string.st_tile_premium_photoscreen_teaser, R.string.st_tile_premium_photoscreen_infotext),
		ALU(ArticleCategory.MaterialAluDibond, R.drawable.prod_wb_aludibond_01, R.string.pl_product_alu_dibond_print, R.string.st_tile_title_photoscreens_alu_dibond, R.string.st_tile_subtitle_photoscreens_alu_dibond, R.string.st_tile_teaser_photoscreens_alu_dibond, R.string.st_tile_infotext_photoscreens_alu_dibond),
		ACRYL(ArticleCategory.MaterialAcrylGlass, R.drawable.prod_wb_acrylglas_01, R.string.pl_product_acryl_glass_print, R.string.st_tile_title_photoscreens_acryl, R.string.st_tile_subtitle_photoscreens_acryl, R.string.st_tile_teaser_photoscreens_acryl, R.string.st_tile_infotext_photoscreens_acryl);


		private final ArticleCategory mArticleCategory;
		private final int mImageId;
		private final int mActionbarTitleRes;
		private final int mTitleRes;
		private final int mSubtitleRes;
		private final int mInfoTeaserRes;
		private final int mInfoTextRes;

		Config(ArticleCategory articleCategory, int imageId, int actionbarTitleRes, int titleRes, int subtitleRes, int infoTeaserRes, int infoTextRes) {
			mArticleCategory = articleCategory;
			mImageId = imageId;
			mActionbarTitleRes = actionbarTitleRes;
			mTitleRes = titleRes;
			mSubtitleRes = subtitleRes;
			mInfoTeaserRes = infoTeaserRes;
			mInfoTextRes = infoTextRes;
		}
	}
}

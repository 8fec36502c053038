/*
 * Wraps one paper finish together with the article ids for a material's category in that finish.
 * getValidValues asks the provider, for each Config in declaration order, for that category's
 * articles in the paper and keeps the papers that have at least one. getPrice reuses the ids given
 * at construction and caches the lowest price it computes. Equality compares both the config and
 * the id list.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.wallart;

import de.brilaro.cewe.applib.core.ui.model.UtilProductInfo;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.resources.ArticlePaper;
import de.brilaro.core.lang.Objects;

import java.util.ArrayList;
import java.util.List;

import std.annotations.NotInMain;

/**
 * The WallArt Paper for a {@link WallArtMaterial}.
 */
public class WallArtPaper {
	private final ViewContext mViewContext;

	private final Config mConfig;
	/**
	 * Set once at construction and never reloaded; getPrice reads it.
	 */
	private List<Integer> mArticleIds;
	private String mPrice;

	public WallArtPaper(ViewContext context, Config paperConfig, List<Integer> articleIds) {
		mViewContext = context;
		mConfig = paperConfig;
		mArticleIds = articleIds;
	}

	public ArticlePaper getArticlePaper() {
		return mConfig.mArticlePaper;
	}

	public int getImageRes() {
		return mConfig.mImageRes;
	}

	public String getTitle() {
		return mViewContext.getContext().getString(mConfig.mTitleRes);
	}

	/**
	 * Finds the lowest price for this paper.
	 */
	@NotInMain
	public synchronized String getPrice() {
		// Synchronized lazy computation: the first call does the work, and a null result is
		// recomputed on the next call.
		if (mPrice == null) {
			mPrice = UtilProductInfo.getLowestPrice(mArticleIds, mViewContext.getArticleProvider(), mViewContext.getContext());
		}
		return mPrice;
	}

	/**
	 * @return Returns all WallArtPapers for a specific material, which are valid. See {@link WallArtPaper.Config} 's enums for valid values.
	 */
	@NotInMain
	public static List<WallArtPaper> getValidValues(ViewContext viewContext, WallArtMaterial wallArtMaterial) {
		List<WallArtPaper> result = new ArrayList<>();

		for (Config config : Config.values()) {
			List<Integer> articleIds = viewContext.getArticleProvider().getArticles(wallArtMaterial.getArticleCategory(), config.mArticlePaper);
			// An empty list means the material has no article in this paper, so that paper is left
			// out; papers the provider offers for the category are kept.
			if (!articleIds.isEmpty()) {
				result.add(new WallArtPaper(viewContext, config, articleIds));
			}
		}

		return result;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		WallArtPaper that = (WallArtPaper) o;
		// Because the id list counts, two papers with the same Config but built for different
		// materials are unequal when their ids differ.
		return Objects.equals(mConfig, that.mConfig) &&
				Objects.equals(mArticleIds, that.mArticleIds);
	}

	/**
	 * Specific paper types.
	 */
	enum Config {
		PREMIUM_GLOSSY(ArticlePaper.PPremiumGlossy, R.drawable.prod_wb_prem_poster_glanz_01, R.string.pl_product_premium_poster_glossy),
		PREMIUM_MATT(ArticlePaper.PPremiumMatt, R.drawable.prod_wb_prem_poster_matt_01, R.string.pl_product_premium_poster_matte),
		PREMIUM_PERLMUT(ArticlePaper.PPremiumPerlmut, R.drawable.prod_wb_prem_poster_perlmutt_01, R.string.pl_product_premium_poster_pearl),
		SILK_RASTER(ArticlePaper.PSilkRaster, R.drawable.prod_wb_prem_poster_seidenmatt_01, R.string.pl_product_premium_poster_silk),
		FINE_ART_MATT(ArticlePaper.PFineArtMatt, R.drawable.prod_wb_prem_poster_fineart_01, R.string.pl_product_premium_poster_fine_art);

		private ArticlePaper mArticlePaper;
		private int mImageRes;
		private int mTitleRes;

		Config(ArticlePaper mArticlePaper, int mImageRes, int mTitleRes) {
			this.mArticlePaper = mArticlePaper;
			this.mImageRes = mImageRes;
			this.mTitleRes = mTitleRes;
		}
	}
}

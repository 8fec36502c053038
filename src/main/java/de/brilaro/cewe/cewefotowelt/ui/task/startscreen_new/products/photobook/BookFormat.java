/*
 * Represents one photobook format offered by the shop, tying a fixed Config entry (article
 * category, meta group, image and texts) to the article ids the provider has for that category.
 * getValidValues orders the Config entries through a shared ProductSorter using the summer and
 * winter order arrays and keeps those with at least one article; getByConfig looks a format up in
 * that list. Price and minimum page count are computed from the article ids on first use and then
 * cached in fields.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.photobook;

import de.brilaro.cewe.applib.core.ui.model.UtilProductInfo;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.ProductSorter;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.ArticleProvider;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.cewe.xtci.model.Article;
import de.brilaro.core.lang.Objects;

import java.util.ArrayList;
import java.util.List;

import std.annotations.NotInMain;

public class BookFormat {
    Config mConfig;
    ViewContext mViewContext;
    String mPrice;
    int mMinPages;
    List<Integer> mArticleIds;
    /**
     * Shared by every call of getValidValues, which hands it both order array resources and the
     * full Config list.
     */
    private static ProductSorter<Config> sProductSorter = new ProductSorter<Config>();

    BookFormat(ViewContext viewContext, Config config, List<Integer> aids) {
        mViewContext = viewContext;
        mConfig = config;
        mArticleIds = aids;
    }

    public ArticleCategory getArticleCategory() {
        return mConfig.mArticleCategory;
    }

    public ArticleCategory getMetaGroup() {
        return mConfig.mMetaGroup;
    }

    public int getImageRes() {
        return mConfig.mImageId;
    }

    public String getTitle() {
        return mViewContext.getContext().getString(mConfig.mTitleRes);
    }

    public String getSubtitle() {
        return mViewContext.getContext().getString(mConfig.mSubtitleRes);
    }

    /**
     * Gibt die Preisangabe zur√ºck.
     */
    @NotInMain
    public synchronized String getPrice() {
        // Caches the lowest price across all article ids of this format. The method is
        // synchronized so the lookup runs once per instance as long as it returns non-null.
        if (mPrice == null) {
            mPrice = UtilProductInfo.getLowestPrice(mArticleIds, mViewContext.getArticleProvider(), mViewContext.getContext());
        }
        return mPrice;
    }

    public int getMinPages(ArticleProvider provider) {
        // Zero or less means not yet computed, so a format whose result ends at zero recomputes on
        // every call.
        if (mMinPages <= 0) {
            mMinPages = Integer.MAX_VALUE;
            for (int aid : mArticleIds) {
                try {
                    Article a = provider.getArticleById(aid);
                    // Keeps the smallest minimum over all articles; for example, articles with
                    // minimums 26 and 24 give 24.
                    mMinPages = Math.min(mMinPages, a.getMinPages());
                } catch (EntityNotFoundException e) {
                    // Resetting to zero before rethrowing leaves no partial minimum behind, so the
                    // next call starts the scan over.
                    mMinPages = 0;
                    throw new RuntimeException(e);
                }
            }

            // The value is still MAX_VALUE only when the id list is empty, and that case is
            // reported as zero.
            if (mMinPages == Integer.MAX_VALUE) {
                mMinPages = 0;
            }
        }

        return mMinPages;
    }

    public Config getConfig() {
        return mConfig;
    }

    /**
     * Gibt die in dem Shop verfgbaren Formate des Photobooks. Je nach Shop variiert die Verfgbarkeit
     *
     * @param context das allgemeine Kontext-Objekt
     */
    @NotInMain
    public static List<BookFormat> getValidValues(ViewContext context) {
         List<BookFormat> l = new ArrayList<BookFormat>();
         // Output follows the order the sorter returns. The provider is asked once per Config
         // entry for that entry's category articles, and formats without articles are left out.
         for(Config e : sProductSorter.getSortedProducts(context, R.array.startscreen_photobook_order_summer, R.array.startscreen_photobook_order_winter,Config.values() )) {
                 List<Integer> aids = context.getArticleProvider().getArticles(e.mArticleCategory);
                 if (!aids.isEmpty()) {
                     l.add(new BookFormat(context, e, aids));
                 }
         }
         return l;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        BookFormat that = (BookFormat) o;
        // Two formats are equal when they share the Config entry and have equal article id lists;
        // the ViewContext and cached values play no part.
        return Objects.equals(mConfig, that.mConfig) && Objects.equals(mArticleIds, that.mArticleIds);
    }

    public enum Config {
        LARGE(ArticleCategory.A4, ArticleCategory.Portrait, R.drawable.prod_fb_gross_01, R.string.st_tile_title_large, R.string.st_tile_subtitle_large),
        PANOMRAMA_LARGE(ArticleCategory.A4Across, ArticleCategory.Landscape, R.drawable.prod_fb_gross_pano_01, R.string.st_tile_title_panorama_large, R.string.st_tile_subtitle_panorama_large),
        PANORAMA_COMPACT(ArticleCategory.A5Across, ArticleCategory.Landscape, R.drawable.prod_fb_compact_01, R.string.st_tile_title_panorama_compact, R.string.st_tile_subtitle_panorama_compact),
        MINI(ArticleCategory.A6Across, ArticleCategory.Landscape, R.drawable.prod_fb_mini_01, R.string.st_tile_title_mini, R.string.st_tile_subtitle_mini),
        SQUARE(ArticleCategory.A4Quadratic, ArticleCategory.Quadratic, R.drawable.prod_fb_quad_01, R.string.st_tile_title_quadratic, R.string.st_tile_subtitle_quadratic),
        XL(ArticleCategory.XlQuadratic, ArticleCategory.Quadratic, R.drawable.prod_fb_xl_01, R.string.st_tile_title_xl, R.string.st_tile_subtitle_xl);
        ArticleCategory mArticleCategory;
        ArticleCategory mMetaGroup;
        int mImageId;
        int mTitleRes;
        int mSubtitleRes;

        Config(ArticleCategory articleCategory, ArticleCategory metaGroup, int imageId, int titleRes, int subtitleRes) {
            mArticleCategory = articleCategory;
            mMetaGroup = metaGroup;
            mImageId = imageId;
            mTitleRes = titleRes;
            mSubtitleRes = subtitleRes;
        }

    }

    public static BookFormat getByConfig(BookFormat.Config e,ViewContext context){
    // Rebuilds the full valid list on each call and returns the first format with the same
    // category, or null when the shop does not offer it.
    for(BookFormat e2: getValidValues(context)){
        if(e2.getArticleCategory()==e.mArticleCategory){
            return e2;
        }
    }

    return null;
    }

}

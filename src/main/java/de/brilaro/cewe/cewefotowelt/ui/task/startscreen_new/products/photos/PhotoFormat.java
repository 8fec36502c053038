/*
 * Describes the photo product tiles of the start screen, one per Config constant, and derives each
 * tile's texts, image, price and validity from that constant plus the shared ViewContext.
 * getValidValues orders the constants through the static sProductSorter with the summer and winter
 * order arrays, wraps each in a PhotoFormat and keeps those that pass isValid. getByConfig repeats
 * that whole pass to find one format. Two instances are equal when they wrap the same Config, so a
 * freshly built format matches one held in a selection state.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.photos;

import de.brilaro.cewe.applib.core.ui.model.UtilProductInfo;
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics;
import de.brilaro.cewe.applib.core.ui.task.startscreen.model.PageType;
import de.brilaro.cewe.applib.print.util.printutils.UtilCreativePrintArticles;
import de.brilaro.cewe.applib.print.util.printutils.UtilXtciPrintArticles;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.ProductSorter;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.core.lang.Objects;

import java.util.ArrayList;
import java.util.List;

import std.annotations.NotInMain;

public class PhotoFormat {
    /**
     * Static, so every call of getValidValues goes through the same sorter instance.
     */
    private static ProductSorter<Config> sProductSorter = new ProductSorter<>();
    private final ViewContext mViewContext;
    private final Config mConfig;
    /**
     * Filled lazily by getPrice and guarded by that method's lock.
     */
    private String mPrice;

    PhotoFormat(ViewContext viewContext, Config config) {
        mViewContext = viewContext;
        mConfig = config;
    }

    public PageType getPageType() {
        return mConfig.mPageType;
    }

    public ArticleCategory getArticleCategory() {
        return mConfig.mArticleCategory;
    }

    /**
     * Only PANORAMAS has an aspect; every other constant yields null, which
     * SelectionStatePhotos.setFormat passes on to the wall deco selection as its aspect.
     */
    public ArticleCategory getAspectCategory() {
        if (mConfig == Config.PANORAMAS) {
            return ArticleCategory.PhotoscreenPanorama;
        } else {
            return null;
        }
    }

    public int getImageRes() {
        return mConfig.mImageId;
    }

    public String getActionbarTitle() {
        return mViewContext.getContext().getString(mConfig.mActionbarTitleRes);
    }

    /**
     * The two print constants take their names from the print utility classes at run time; all
     * other constants read mTitleRes.
     */
    public String getTitle() {
        if (mConfig == Config.PHOTOS) {
            return UtilXtciPrintArticles.getPhotoprintProductName(mViewContext.getContext());
        } else if (mConfig == Config.CREATIVE_PHOTOS) {
            return UtilCreativePrintArticles.getPhotoprintProductName(mViewContext.getContext());
        } else {
            return mViewContext.getContext().getString(mConfig.mTitleRes);
        }
    }

    public String getSubtitle() {
        return mViewContext.getContext().getString(mConfig.mSubtitleRes);
    }

    /**
     * Looks up the lowest price over the articles supported for this format's category once and
     * caches it in mPrice; synchronized so concurrent callers share one cached value.
     * INSTANT_PRINT has no category and gets an empty string. If the lookup returns null, mPrice
     * stays null and the next call tries again.
     */
    @NotInMain
    public synchronized String getPrice() {
        if (mConfig == Config.INSTANT_PRINT) {
            return "";
        } else if (mPrice == null) {
            mPrice = UtilProductInfo.getLowestPrice(
                ProjectSpecifics.getSupportedArticles(mViewContext.getContext(), mConfig.mArticleCategory),
                mViewContext.getArticleProvider(), mViewContext.getContext());
        }
        return mPrice;
    }

    public String getInfoText() {
        // A zero resource id marks a format without info text, as INSTANT_PRINT is built, and
        // yields null instead of calling getString with id 0.
        if (mConfig.mInfoTextRes == 0) {
            return null;
        }
        return mViewContext.getContext().getString(mConfig.mInfoTextRes);
    }

    /**
     * INSTANT_PRINT and PANORAMAS must also pass a boolean resource switch. INSTANT_PRINT is
     * checked against the available page types, not hasCategory, because its category is null.
     */
    @NotInMain
    public boolean isValid() {
        switch (mConfig) {
            case INSTANT_PRINT:
                return (mViewContext.getContext().getResources()
                    .getBoolean(R.bool.startscreen_show_instant_print_in_photo_area) && mViewContext.getAvailableProducts()
                    .contains(PageType.INSTANTPRINT));
            case PANORAMAS:
                return mViewContext.getContext().getResources()
                    .getBoolean(R.bool.startscreen_products_show_panoramas) && mViewContext.getArticleProvider()
                    .hasCategory(mConfig.mArticleCategory);
            default:
                return mViewContext.getArticleProvider().hasCategory(mConfig.mArticleCategory);
        }
    }

    @NotInMain
    public static List<PhotoFormat> getValidValues(ViewContext viewContext) {
        List<PhotoFormat> ret = new ArrayList<>();

        // The loop follows the sorter's order, so the result keeps that order minus the formats
        // that fail isValid.
        for (Config config : sProductSorter.getSortedProducts(viewContext,
            R.array.startscreen_photos_order_summer,
            R.array.startscreen_photos_order_winter,
            Config.values())) {

            PhotoFormat format = new PhotoFormat(viewContext, config);
            if (format.isValid()) {
                ret.add(format);
            }
        }
        return ret;
    }

    /**
     * Only the Config is compared; the context and the cached price play no part.
     */
    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PhotoFormat that = (PhotoFormat) o;

        return Objects.equals(mConfig, that.mConfig);
    }

    public Config getConfig() {
        return mConfig;
    }

    /**
     * Builds the full valid list on each call. It returns null when the config is not currently
     * valid, e.g. PANORAMAS while its show flag is false.
     */
    public static PhotoFormat getByConfig(ViewContext viewContext, Config config) {
        for (PhotoFormat photoFormat : getValidValues(viewContext)) {
            if (photoFormat.mConfig == config) {
                return photoFormat;
            }
        }
        return null;
    }

    /**
     * Each constant's arguments are, in order: page type, article category, image, action bar
     * title, title, subtitle and info text resource, where an info text of 0 means none.
     */
    public enum Config {
        PHOTOS(
            PageType.FOTO,
            ArticleCategory.Photoprint,
            R.drawable.prod_foto_premium_01,
            R.string.empty,
            R.string.fotos,
            R.string.st_tile_subtitle_photos,
            R.string.st_tile_photos_infotext),
        CREATIVE_PHOTOS(
            PageType.FOTO,
            ArticleCategory.PrintCreative,
            R.drawable.prod_foto_kreativ_01,
            R.string.empty,
            R.string.st_tile_title_creative,
            R.string.st_tile_subtitle_creative,
            R.string.st_tile_creative_infotext),
        PANORAMAS(
            PageType.FOTO,
            ArticleCategory.PosterPanorama,
            R.drawable.prod_foto_pano_01,
            R.string.pl_product_premium_poster,
            R.string.st_tile_title_panorama,
            R.string.st_tile_subtitle_panorama,
            R.string.empty),
        /**
         * Null category, so readers of getArticleCategory must allow for it, as
         * getDisclaimerConfig and ChoiceLevel.getValidValues do.
         */
        INSTANT_PRINT(
            PageType.INSTANTPRINT,
            null,
            R.drawable.prod_cat_sofort,
            R.string.st_subtop_fotos_immediately,
            R.string.st_subtop_fotos_immediately,
            R.string.st_tile_subtitle_photos_instant,
            0);

        private final PageType mPageType;
        private final ArticleCategory mArticleCategory;
        private final int mImageId;
        private final int mActionbarTitleRes;
        private final int mTitleRes;
        private final int mSubtitleRes;
        private final int mInfoTextRes;

        Config(PageType pageType, ArticleCategory articleCategory, int imageId, int actionbarTitleRes, int titleRes, int subtitleRes, int infoTextRes) {
            mPageType = pageType;
            mArticleCategory = articleCategory;
            mImageId = imageId;
            mActionbarTitleRes = actionbarTitleRes;
            mTitleRes = titleRes;
            mSubtitleRes = subtitleRes;
            mInfoTextRes = infoTextRes;
        }
    }
}

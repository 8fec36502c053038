/*
 * Defines each start-screen product as an enum constant. A constant bundles its PageType, a tile
 * image chosen at runtime, title and tile-title strings, an optional brand flag and a factory for
 * its selection state. Views call getValidValues to get the products in seasonal order, keeping
 * only the page types the ViewContext offers. They then ask each constant for its strings, image
 * or a fresh ISelectionState, passing the ViewContext. The seasonal order comes from one shared
 * ProductSorter, which keeps the first order it computes.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products;

import android.content.Context;

import de.brilaro.cewe.applib.core.ui.task.startscreen.model.PageType;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ISelectionState;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.calendar.SelectionStateCalendar;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.cards.SelectionStateCards;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.cases.SelectionStateCases;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.gifts.SelectionStateGifts;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.instantprint.SelectionStateInstantPrint;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.photobook.SelectionStatePhotobook;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.photos.SelectionStatePhotos;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.postcard.SelectionStatePostcard;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.wallart.SelectionStateWallArt;
import de.brilaro.cewe.resources.ArticleCategory;

import java.util.ArrayList;
import java.util.List;

public enum Product {
    /**
     * Each constant passes, in order: page type, image factory, title, tile title, brand-flag
     * switch resource, brand-flag drawable and selection-state factory. A 0 switch and drawable,
     * as for PHOTO, means the product has no brand flag.
     */
    PHOTOBOOK(PageType.BOOK, (ctx) -> R.drawable.prod_cat_fb, R.string.productgroup_photobook, R.string.startscreen_tile_photobooks,
            R.bool.startscreen_show_photobook_brand_flag, R.drawable.start_brand_cfb, (ctx) -> new SelectionStatePhotobook()),
    PHOTO(PageType.FOTO, (ctx) -> R.drawable.prod_cat_foto, R.string.startscreen_tile_fotos, R.string.startscreen_tile_fotos,
            0, 0, (ctx) -> new SelectionStatePhotos(ctx.getContext().getString(R.string.startscreen_product_on_first_page))),
    WALL_ART(PageType.WALL_ART, (ctx) -> R.drawable.prod_cat_wb, R.string.st_tile_title_photoscreens, R.string.startscreen_tile_wallart,
            R.bool.startscreen_show_wallart_brand_flag, R.drawable.start_brand_cwb, (ctx) -> new SelectionStateWallArt(ctx)),
    GREETING_CARDS(PageType.GREETING_CARDS, (ctx) -> R.drawable.prod_cat_gk, R.string.nav_cards, R.string.startscreen_tile_cards,
            R.bool.startscreen_show_card_brand_flag, R.drawable.start_brand_cc, (ctx) -> new SelectionStateCards()),
    POSTCARD(PageType.POSTCARD, (ctx) -> R.drawable.prod_cat_post, R.string.nav_postcard, R.string.startscreen_tile_postcards,
            0, 0, (ctx) -> new SelectionStatePostcard()),
    /**
     * The calendar image depends on the catalogue. If the article provider has the AdventCalendar
     * category, the advent variant image is used; otherwise the plain one is.
     */
    CALENDAR(PageType.CALENDAR, (ctx) -> {
        boolean adventCal = ctx.getArticleProvider().hasCategory(ArticleCategory.AdventCalendar);
        return adventCal ? R.drawable.prod_cat_kal_w_adv : R.drawable.prod_cat_kal;
    }, R.string.nav_calendar, R.string.startscreen_tile_calendars,
            R.bool.startscreen_show_calendar_brand_flag, R.drawable.start_brand_cal, (ctx) -> new SelectionStateCalendar(ctx.getContext().getString(R.string.startscreen_product_on_first_page))),
    CASES(PageType.CASES, (ctx) -> R.drawable.prod_cat_handy, R.string.st_subtop_mobilecase,
            R.string.startscreen_tile_mobilecases, 0, 0, (ctx) -> new SelectionStateCases()),
    GIFTS(PageType.GIFT, (ctx) -> R.drawable.prod_cat_gifts, R.string.startscreen_more_title, R.string.startscreen_tile_photo_gifts,
            0, 0, (ctx) -> new SelectionStateGifts()),
    INSTANTPRINT(PageType.INSTANTPRINT, (ctx) -> R.drawable.prod_cat_sofort, R.string.st_subtop_fotos_immediately,
            R.string.startscreen_tile_instantphotos, R.bool.startscreen_show_instantprint_brand_flag, R.drawable.start_brand_instant,
            (ctx) -> new SelectionStateInstantPrint())
    ;//End of Enum entries

    /**
     * Static, so one sorter and its cached order serve every call to getValidValues.
     */
    private static ProductSorter<Product> sProductSorter = new ProductSorter<Product>();
    private PageType mPageType;
    private ImageFactory mImageFactory; //Needed since some images require a calculation
    private int mTitleResource;
    private int mTileTitleResource;
    private int mBrandFlagRes;
    private SelectionStateFactory mFactory;
    /**
     * Bool resource id that switches the brand flag on; 0 means there is none.
     */
    private int mShowBrandFlagRes;


    Product(final PageType pageType, final ImageFactory imageFactory, final int titleResource, final int tileTitleResource,
            final int showBrandFlagRes, final int brandFlagRes, final SelectionStateFactory factory) {
        mPageType = pageType;
        mImageFactory = imageFactory;
        mTitleResource = titleResource;
        mTileTitleResource = tileTitleResource;
        mBrandFlagRes = brandFlagRes;
        mFactory = factory;
        mShowBrandFlagRes = showBrandFlagRes;
    }

    /**
     * Searches the constants by name. An unknown or null name returns null instead of throwing as
     * valueOf would.
     */
    public static Product fromName(final String name) {
        for (final Product value : values()) {
            if (value.name().equals(name)) {
                return value;
            }

        }
        return null;
    }

    public boolean showBrandFlagIfAvailable(Context context) {
        // A 0 id marks products without a switch. Looking up id 0 would fail, so those products
        // report false.
        if (mShowBrandFlagRes == 0) {
            return false;
        }
        return context.getResources().getBoolean(mShowBrandFlagRes);
    }

    public int getBrandFlagRes() {
        return mBrandFlagRes;
    }

    /**
     * Delegates to the per-constant factory, so the result can change with the ViewContext, as it
     * does for CALENDAR.
     */
    public int getImageRes(final ViewContext ctx) {
        return mImageFactory.createDrawable(ctx);
    }


    public String getTitle(ViewContext ctx) {
        String result = ctx.getContext().getString(mTitleResource);
        // One shared bool resource decides upper-casing for both kinds of title; toUpperCase uses
        // the default locale.
        boolean upperCase = ctx.getContext().getResources().getBoolean(R.bool.is_main_product_name_uppercase);
        if (upperCase) {
            result = result.toUpperCase();
        }
        return result;
    }

    public String getTileTitle(ViewContext ctx) {
        String result = ctx.getContext().getString(mTileTitleResource);
        boolean upperCase = ctx.getContext().getResources().getBoolean(R.bool.is_main_product_name_uppercase);
        if (upperCase) {
            result = result.toUpperCase();
        }
        return result;
    }

    public PageType getPageType() {
        return mPageType;
    }

    public ISelectionState createSelectionState(ViewContext ctx) {
        return mFactory.createSelectionState(ctx);
    }

    /**
     * A product is shown only if its PageType is among the ViewContext's available products.
     */
    public boolean isValid(final ViewContext ctx) {
        return ctx.getAvailableProducts().contains(mPageType);
    }

    public static List<Product> getValidValues(ViewContext ctx) {
        List<Product> result = new ArrayList<>();

        // The order comes from the summer or winter string array, and products not named there
        // follow at the end; unavailable ones are dropped below. Example: if the array lists PHOTO
        // then PHOTOBOOK and WALL_ART is unavailable, the result starts with PHOTO and PHOTOBOOK
        // and leaves out WALL_ART.
        List<Product> ordered = sProductSorter.getSortedProducts(ctx,R.array.startscreen_home_order_summer,R.array.startscreen_home_order_winter,Product.values());

        for (Product product : ordered) {
            if (product.isValid(ctx)) {
                result.add(product);
            }
        }
        return result;
    }


    /**
     * Returns a drawable resource id; it is a lambda so an image can be computed from the
     * ViewContext.
     */
    public interface ImageFactory {
        int createDrawable(ViewContext ctx);
    }


    /**
     * Builds a new ISelectionState on each call; used for every product except the one whose state
     * a page already holds.
     */
    public interface SelectionStateFactory {
        ISelectionState createSelectionState(ViewContext ctx);
    }

}

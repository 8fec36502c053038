/*
 * Wraps another price-list string provider, forwarding all six interface methods to it unchanged,
 * and adds a lookup from wall-art ArticleCategory values to display titles. The added method picks
 * a string resource in a switch and resolves it through getStringResource, which reaches the
 * delegate. As a result, mapped titles come from the same resource handling as every forwarded
 * string.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.pricelist_new.view_creator;

import de.brilaro.cewe.applib.core.ui.task.pricelist_new.AbsUIS_PriceList;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.PriceListCategories;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.resources.ArticleCategory;

public class StringProviderWallArt implements AbsUIS_PriceList.IStringProviderPriceList {

    /**
     * Delegate for every forwarded call and for each resource lookup. It is set once in the
     * constructor and never replaced.
     */
    private AbsUIS_PriceList.IStringProviderPriceList mDelegate;

    public StringProviderWallArt(AbsUIS_PriceList.IStringProviderPriceList delegate) {
        mDelegate = delegate;
    }

    @Override
    public String getStringForProductCEWE(PriceListCategories category) {
        return mDelegate.getStringForProductCEWE(category);
    }

    @Override
    public String getStringForProductCEWE(ArticleCategory category) {
        return mDelegate.getStringForProductCEWE(category);
    }

    @Override
    public String getPriceString(int maximumNumberOfOffers, boolean bPlusMinus) {
        return mDelegate.getPriceString(maximumNumberOfOffers, bPlusMinus);
    }

    @Override
    public String getPriceString(ArticleCategory... categories) {
        return mDelegate.getPriceString(categories);
    }

    @Override
    public String getStringResource(int resourceID) {
        return mDelegate.getStringResource(resourceID);
    }

    @Override
    public String getStringForArticle(int articleID) {
        return mDelegate.getStringForArticle(articleID);
    }

    /**
     * Covers poster, panorama poster, photoscreen and the four material categories. For example,
     * MaterialAluDibond resolves st_tile_title_photoscreens_alu_dibond. Any other ArticleCategory
     * returns an empty string without calling the delegate, and a null argument throws
     * NullPointerException at the switch.
     */
    public String getStringForWallArtCategory(ArticleCategory artCat) {
        String catString;

        int resId;

        switch (artCat) {
            case Poster:
                resId = R.string.st_tile_title_poster;
                break;
            case Photoscreen:
                resId = R.string.st_tile_title_photoscreens_linen;
                break;
            case MaterialSelfAdhesive:
                resId = R.string.pl_product_self_adhesive_print;
                break;
            case MaterialHardFoam:
                resId = R.string.st_tile_title_photoscreens_foam_board;
                break;
            case MaterialAcrylGlass:
                resId = R.string.st_tile_title_photoscreens_acryl;
                break;
            case MaterialAluDibond:
                resId = R.string.st_tile_title_photoscreens_alu_dibond;
                break;
            case PosterPanorama:
                resId = R.string.st_tile_title_panorama;
                break;
            default:
                return "";
        }

        catString = getStringResource(resId);

        return catString;
    }
}

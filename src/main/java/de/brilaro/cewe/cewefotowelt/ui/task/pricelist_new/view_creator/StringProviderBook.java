/*
 * Wraps another price-list string provider, forwarding all six interface methods to it unchanged,
 * and adds a lookup of a tile title for each photobook BookType. The title lookup goes through
 * getStringResource, so its text comes from the delegate's resource resolution like every other
 * string here.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.pricelist_new.view_creator;

import de.brilaro.cewe.applib.core.ui.task.pricelist_new.AbsUIS_PriceList;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.PriceListCategories;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.resources.ArticleCategory;

public class StringProviderBook implements AbsUIS_PriceList.IStringProviderPriceList {

    /**
     * Receives every forwarded call. It must be non-null, otherwise each method throws
     * NullPointerException.
     */
    private AbsUIS_PriceList.IStringProviderPriceList mDelegate;

    public StringProviderBook(AbsUIS_PriceList.IStringProviderPriceList delegate) {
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
     * Maps a book type to its tile-title string resource and then resolves it through the
     * delegate. For example, PANORAMA_COMPACT selects st_tile_title_panorama_compact. Types
     * without a case return an empty string without touching the delegate, and a null type throws
     * NullPointerException at the switch.
     */
    public String getStringForBookType(ViewCreatorPhotobook.BookType artCat) {
        String strTitle;

        int tileTitle;
        switch (artCat) {
            case MINI:
                tileTitle = R.string.st_tile_title_mini;
                break;
            case PANORAMA_COMPACT:
                tileTitle = R.string.st_tile_title_panorama_compact;
                break;
            case SQUARE:
                tileTitle = R.string.st_tile_title_quadratic;
                break;
            case LARGE:
                tileTitle = R.string.st_tile_title_large;
                break;
            case PANORAMA_LARGE:
                tileTitle = R.string.st_tile_title_panorama_large;
                break;
            case XL:
                tileTitle = R.string.st_tile_title_xl;
                break;
            default:
                return "";
        }
        strTitle = getStringResource(tileTitle);

        return strTitle;
    }

}

/*
 * Supplies the display strings for the photo price list. Names for the three photo print
 * categories are worked out here. Everything else is handed on unchanged to the wrapped delegate:
 * price strings, resource strings, article names and names for PriceListCategories. The Context is
 * needed only to build the two print product names.
 */
package de.brilaro.cewe.applib.print.ui.task.pricelist_new.view_creator;

import android.content.Context;

import de.brilaro.cewe.applib.core.ui.task.pricelist_new.AbsUIS_PriceList;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.PriceListCategories;
import de.brilaro.cewe.applib.print.R;
import de.brilaro.cewe.applib.print.util.printutils.UtilCreativePrintArticles;
import de.brilaro.cewe.applib.print.util.printutils.UtilXtciPrintArticles;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.ArticleProvider;

public class StringProviderPhotos implements AbsUIS_PriceList.IStringProviderPriceList{
    private Context mContext;
    private AbsUIS_PriceList.IStringProviderPriceList mDelegate;
    private ArticleProvider mArticleProvider;

    public StringProviderPhotos(Context c, AbsUIS_PriceList.IStringProviderPriceList delegate, ArticleProvider provider){
        mContext = c;
        mDelegate = delegate;
        mArticleProvider = provider;
    }

    public String getStringForProductCEWE(PriceListCategories category){
        return mDelegate.getStringForProductCEWE(category);
    }

    /**
     * PrintCreative and Photoprint names come from their print utility classes using the stored
     * Context. InstantPrint reads a string resource through getStringResource, which goes to the
     * delegate. Any other category gives an empty string, so a caller gets a blank title rather
     * than null.
     */
    public String getStringForProductCEWE(ArticleCategory categories){
        switch (categories){
            case PrintCreative:
                return UtilCreativePrintArticles.getPhotoprintProductName(mContext);
            case Photoprint:
                return UtilXtciPrintArticles.getPhotoprintProductName(mContext);
            case InstantPrint:
                return getStringResource(R.string.st_tile_title_instantprint);
            default:
                return "";
        }
    }

    @Override
    public String getPriceString(int articleNumber, boolean includeProcessing){
        return mDelegate.getPriceString(articleNumber, includeProcessing);
    }

    public String getPriceString(ArticleCategory... categories){
        return mDelegate.getPriceString(categories);
    }

    public String getStringResource(int resID){
        return mDelegate.getStringResource(resID);
    }

    public String getStringForArticle(int article){
        return mDelegate.getStringForArticle(article);
    }
}

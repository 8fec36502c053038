/*
 * Builds the ordered lists of print formats offered for photo prints and for in-store (DFM)
 * prints, and loads store price lists. The photo-print path takes the supported article ids, sorts
 * them and maps each id to a PrintType. The DFM path finds the project's store and fetches its
 * price list through getPrices, which caches the result. It then keeps only the price-list
 * articles whose ids pass the local allowed/forbidden filter, in the filter's order, and maps them
 * to PrintType.
 */
package de.brilaro.cewe.applib.print.util;

import android.content.Context;

import androidx.annotation.Nullable;

import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.locfinder.UtilStoreLocation;
import de.brilaro.cewe.applib.core.utils.TimedCache;
import de.brilaro.cewe.applib.core.utils.UtilArticles;
import de.brilaro.cewe.applib.print.R;
import de.brilaro.cewe.applib.print.model.PrintType;
import de.brilaro.cewe.applib.print.util.printutils.UtilXtciPrintArticles;
import de.brilaro.cewe.prints.model.Print;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.cewe.xtci.XTCIException;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.cewe.xtci.model.Article;
import de.brilaro.cewe.xtci.model.PricelistResponse;
import de.brilaro.cewe.xtci.model.PrinterCondition;
import de.brilaro.cewe.xtci.model.StoreLocation;
import de.brilaro.core.collections.ArrayIndexComparator;
import de.brilaro.core.collections.Arrays;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import std.annotations.NotInMain;

public class UtilPrintTypes {

    // --------------------------------------------------------------------------------------------
    // ---------------------------- xtci -----------------------------------------------------------
    // --------------------------------------------------------------------------------------------

    /**
     * read out supported articles and create a list based on sort order
     */
    @NotInMain
    public static List<PrintType> getXTCIPrintFormats(Context context) {

        List<Integer> supportedArticleIds = UtilXtciPrintArticles.getSupportedPrintArticles(context);

        // An empty supported list is treated as a configuration error, so callers never receive an
        // empty photo-print format list.
        if (supportedArticleIds.size() == 0)
            throw new IllegalStateException("Zero prints!");

        //sort
        Collections.sort(supportedArticleIds, ArrayIndexComparator.of(
                context.getResources().getIntArray(R.array.xtci_print_articles_sort_order)));

        return de.brilaro.core.collections.Collections.map(supportedArticleIds,
                articleId -> PrintType.fromArticleId(context, articleId));
    }

    // --------------------------------------------------------------------------------------------
    // ---------------------------- dfm -----------------------------------------------------------
    // --------------------------------------------------------------------------------------------

    /**
     * List of Print Formats for DFM
     */
    @NotInMain
    public static List<PrintType> getDfmPrintFormats(Context context, CWProject destinationProject) throws InterruptedException, XTCIException {
        StoreLocation location = UtilStoreLocation.getStoreLocation(destinationProject);
        // DFM formats depend on one store's price list, so a project without a store location
        // cannot produce any and fails here instead of returning an empty list.
        if (location == null) {
            throw new IllegalStateException("project not linked to a store");
        }

        List<Article> supportedArticleIds = getSupportedDfmPrintArticles(context, location);

        return de.brilaro.core.collections.Collections.map(supportedArticleIds,
                article -> PrintType.fromArticleId(context, article.getId()));
    }

    /**
     * returns the list of supported dfm print formats
     * @param context   context
     * @return  list with supported dfm print formats for given context
     */
    public static List<Integer> getSupportedDfmPrintArticles(Context context) {
        int[] allowed = context.getResources().getIntArray(R.array.dfm_allowed_articles);
        int[] forbidden = context.getResources().getIntArray(R.array.dfm_forbidden_articles);

        List<Integer> articleCategory = de.brilaro.core.collections.Collections.filter(
                UtilArticles.getArticles(context, ArticleCategory.InstantPrint),
                articleId -> {
                    // An empty allowed array admits every InstantPrint article, and the forbidden
                    // array overrides either case. For example, with allowed empty and forbidden
                    // holding one id, every other InstantPrint id passes.
                    boolean allowedId = allowed.length == 0 || Arrays.contains(allowed, articleId);
                    boolean forbiddenId = Arrays.contains(forbidden, articleId);
                    return (allowedId && !forbiddenId);

                }
        );

        // The sort uses the same allowed array that filtered the list, so that resource also sets
        // the DFM display order.
        Collections.sort(articleCategory, ArrayIndexComparator.of(allowed));

        return articleCategory;
    }

    /**
     *  returns the list of XTCI Articles, which contain the DFM articles Ids
     *  (empty if the store reports error 534)
     * @param context   context
     * @param storeLocation store location, that determines requirements for dfm articles
     * @return  List of xtci article information
     */
    public static List<Article> getSupportedDfmPrintArticles(Context context, StoreLocation storeLocation) throws InterruptedException, XTCIException {
        CWMXTCIService xtciService = AbsApplicationCewe.getInstance(context).getCEWEModuleManager().getModule(CWMXTCIService.class);

        try {
            PricelistResponse pricelistResponse = getPrices(context, storeLocation, xtciService.getXTCI());
            // Indexing the store's articles by id makes each local lookup a single map get; if an
            // id appears twice, the later article replaces the earlier one.
            Map<Integer, Article> articlePerId = new HashMap<>();
            for (Article a : pricelistResponse.getContent().getArticles().getArticles()) {
                articlePerId.put(a.getId(), a);
            }
            List<Article> out = new ArrayList<>();
            // Iterating the local list rather than the server list keeps the local filter's order.
            // Ids the store does not price are skipped, so the result holds only articles that are
            // both allowed locally and offered by the store.
            for (Integer artId : getSupportedDfmPrintArticles(context)) {
                Article art = articlePerId.get(artId);
                de.brilaro.core.collections.Collections.addIfNotNull(out, art);
            }
            return out;
        } catch (XTCIException e) {
            // Error code 534 is turned into an empty list, which callers see as a store without
            // DFM prints; every other XTCIException propagates.
            if (XTCIException.isException(e, 534)) {
                return de.brilaro.core.collections.Collections.emptyList();
            }
            throw e;
        }

    }

    // --------------------------------------------------------------------------------------------
    // ---------------------------- OTHER ---------------------------------------------------------
    // --------------------------------------------------------------------------------------------

    @Nullable
    public static PrintType getMatchingPrintFormat(Print print, List<PrintType> allFormats) {
        if(print == null) return null;
        // Matches on the print's article id string against each format's id, so the first format
        // with an equal id is returned.
        PrintType foundFormat = de.brilaro.core.collections.Collections.first(allFormats, printType -> printType.getId().equals(print.articleId().get()));
        return foundFormat;
    }

    /**
     * @throws XTCIException (if an errror is thrown / e.g. DFM_DIGICOLPRINTS_NOTAVAILABLE or XTCI PriceListErrors
     * happen during initialisation)
     */
    public static PricelistResponse getPrices(final Context context, final StoreLocation location, XTCIService xtci) throws InterruptedException, XTCIException {
        final UIController build = UIController.getInstance(context);
        // Without a customer id, an on-site printer or its conditions, there is nothing to price,
        // so an empty response is returned and no request or cache access happens.
        if (location.getCustomerId() == null || (location.getOnSitePrinter() == null || (location.getOnSitePrinter() != null && location.getOnSitePrinter().getConditions() == null))) {
            return new PricelistResponse();
        }
        //cache prices for 1 hour
        final TimedCache.Token token = new TimedCache.Token("persistent:TimedCacheStorePrices/location=" + location.getCustomerId().getValue(), xtci.getClientData().getLocale()
                + "" + xtci.getClientData().getKeyaccountId(), 1000 * 60 * 60);
        // The cache token combines the customer id with locale and key account, and keeps entries
        // for 1000*60*60 = 3,600,000 ms (one hour). On a non-live server, "TESTSERVER" is appended
        // to the token so test and live prices are stored apart, and expiry drops to 60,000 ms.
        if (!xtci.getServerData().isLive()) {
            token.authentication += "TESTSERVER";
            token.expiresInMillis = 1000 * 60;//for testing
        }
        try {
            // The fetch lambda runs only when TimedCache has no valid entry. It asks for prices of
            // exactly the article ids in the printer's conditions, and passes -1 when the location
            // has no key account id.
            return TimedCache.loadOrFetch(build, token, () -> {
                List<Integer> articleIds = de.brilaro.core.collections.Collections.map(location.getOnSitePrinter().getConditions(), PrinterCondition::getArtId);
                PricelistResponse out = xtci.getPricelistForStore(articleIds, location.getCustomerId().getValue(), location.getKeyaccId() == null ? -1 : location.getKeyaccId().getValue());
                return out;
            });
        } catch (ExecutionException e) {
            // Unwrapping the cause lets callers handle XTCIException directly, as in the 534 check
            // above; other failures are rethrown unchecked.
            if (e.getCause() instanceof XTCIException) {
                throw (XTCIException) e.getCause();
            } else {
                throw new RuntimeException(e);
            }
        }
    }


}

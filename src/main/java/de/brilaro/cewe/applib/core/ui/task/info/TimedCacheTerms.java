/*
 * Loads the support, legal notice, terms, privacy and minimum-age texts from the XTCI service and
 * keeps them in a TimedCache entry keyed by locale and keyaccount id. Each static getter calls
 * loadOrFetchTerms, which returns the cached Terms or runs fetchTerms, and falls back to an empty
 * Terms when loading fails.
 */
package de.brilaro.cewe.applib.core.ui.task.info;

import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.utils.TimedCache;
import de.brilaro.cewe.xtci.XTCIException;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.cewe.xtci.XTCIServiceException;
import de.brilaro.cewe.xtci.model.TermsResponse;

import java.io.Serializable;
import java.util.concurrent.ExecutionException;

import org.slf4j.LoggerFactory;

import std.annotations.NotInMain;

public class TimedCacheTerms {
    private static Terms fetchTerms(XTCIService svc) throws InterruptedException, XTCIException, XTCIServiceException {
        Terms fetched = new Terms();
        TermsResponse terms = svc.getTermsAndConditions();
        fetched.customerService = terms.getContent().getSupportInformation().getText();
        fetched.legalNotice = terms.getContent().getLegalNotice().getText();
        fetched.termsAndConditions = terms.getContent().getTermsAndConditions().getText();
        fetched.privacyPolicy = terms.getContent().getPrivacyStatement().getText();
        // A missing or empty minimum age becomes 0; a present value is parsed as a decimal
        // integer.
        if (terms.getContent().getMinimumAge() != null && terms.getContent().getMinimumAge().getText() != null &&
                !terms.getContent().getMinimumAge().getText().isEmpty()) {
            fetched.minimumAge = Integer.parseInt(terms.getContent().getMinimumAge().getText());
        } else {
            fetched.minimumAge = 0; /* zero means no minimum age */
        }

        try {
            // Blocks on the customer care URL future; if it fails, the link keeps its empty
            // default and the other texts are still returned.
            fetched.customerServiceLink = svc.getURLCustomerCareAsync().get();
        } catch (ExecutionException e) {
            LoggerFactory.getLogger(TimedCacheTerms.class).error("failed to fetch customer service link "+e.getMessage());
        }
        return fetched;
    }

    @NotInMain
    public static Terms loadOrFetchTerms(UIController c, XTCIService svc) {
        // uses the persistent cache, so this must not run on the main thread
        TimedCache.Token token = new TimedCache.Token("persistent:TimedCacheTerms/terms",
                "" + svc.getClientData().getLocale() + svc.getClientData().getKeyaccountId(), 1000 * 3600 * 12);
        // The token lifetime defaults to 12 h (1000*3600*12 = 43,200,000 ms); for a non-live
        // server the key gains TESTSERVER, which keeps test data apart from live entries, and the
        // entry expires after 60,000 ms, one minute.
        if (!svc.getServerData().isLive()) {
            token.authentication += "TESTSERVER";
            token.expiresInMillis = 1000 * 60;
        }
        // Starts as an empty Terms, so an interrupt or a failed load returns empty strings and a
        // minimum age of 0.
        Terms t = new Terms();
        try {
            t = TimedCache.loadOrFetch(c, token, () -> fetchTerms(svc));
        } catch (InterruptedException e) {
            // The interrupt flag is restored so that callers further up can still see it.
            Thread.currentThread().interrupt();
        } catch (ExecutionException pE) {
            LoggerFactory.getLogger(TimedCacheTerms.class).warn("could not load or fetch terms from timed cache", pE);
        }
        return t;
    }


    @NotInMain
    public static String getCustomerService(UIController c, XTCIService svc) {
        // Each getter does its own cache lookup, so reading several fields means several calls.
        return loadOrFetchTerms(c, svc).customerService;
    }

    @NotInMain
    public static String getCustomerServiceLink(UIController c, XTCIService svc) {
        return loadOrFetchTerms(c, svc).customerServiceLink;
    }

    @NotInMain
    public static String getLegalNotice(UIController c, XTCIService svc) {
        return loadOrFetchTerms(c, svc).legalNotice;
    }

    @NotInMain
    public static String getTermsAndConditions(UIController c, XTCIService svc) {
        return loadOrFetchTerms(c, svc).termsAndConditions;
    }

    @NotInMain
    public static String getPrivacyPolicy(UIController c, XTCIService svc) {
        return loadOrFetchTerms(c, svc).privacyPolicy;
    }

    @NotInMain
    public static int getMinimumAge(UIController c, XTCIService svc) {
        return loadOrFetchTerms(c, svc).minimumAge;
    }


    /**
     * The field defaults are what callers get when nothing could be loaded.
     */
    public static class Terms implements Serializable {
        public String customerService = "";
        public String customerServiceLink = "";
        public String legalNotice = "";
        public String termsAndConditions = "";
        public String privacyPolicy = "";
        public int minimumAge;
    }
}

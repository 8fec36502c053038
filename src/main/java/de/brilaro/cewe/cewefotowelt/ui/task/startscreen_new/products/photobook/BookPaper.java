/*
 * Represents one paper type available for a chosen photobook format. It pairs a fixed Config entry
 * (paper kind plus image and title resources) with the article ids the provider has for that
 * format's category and paper. getValidValues walks the Config entries in declaration order and
 * keeps each paper with at least one article. The lowest price over those ids is fetched on first
 * request and cached, and equality compares the Config entry and the article id list.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.photobook;

import de.brilaro.cewe.applib.core.ui.model.UtilProductInfo;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.resources.ArticlePaper;
import de.brilaro.cewe.resources.ArticleProvider;
import de.brilaro.core.lang.Objects;

import java.util.ArrayList;
import java.util.List;

import std.annotations.NotInMain;

public class BookPaper {

    Config mConfig;
    ViewContext mViewContext;
    String mPrice;
    List<Integer> mArticleIds;

    public BookPaper(ViewContext context, Config config, List<Integer> aids) {
        mViewContext = context;
        mConfig = config;
        mArticleIds = aids;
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
     * Gibt die Preisangabe zur√ºck.
     */
    @NotInMain
    public synchronized String getPrice() {
        // Null means the price is not fetched yet. The synchronized lookup keeps concurrent
        // callers from fetching twice, and a null result is fetched again next time.
        if (mPrice == null) {
            mPrice = UtilProductInfo.getLowestPrice(mArticleIds, mViewContext.getArticleProvider(), mViewContext.getContext());
        }
        return mPrice;
    }

    /**
     * Gibt die in dem Shop verfgbaren Papiersorten des Photobooks. Je nach Shop varioert die Verfgbarkeit
     *
     * @param context das allgemeine Kontext-Objekt
     */
    @NotInMain
    public static List<BookPaper> getValidValues(ViewContext context, BookFormat format) {
        List<BookPaper> l = new ArrayList<BookPaper>();

        ArticleProvider provider = context.getArticleProvider();
        for (Config c : Config.values()) {
            // The provider is asked once per paper kind with the format's category, so the result
            // depends on the format passed in.
            List<Integer> aids = provider.getArticles(format.getArticleCategory(), c.mArticlePaper);
            // Paper kinds with no articles for this format are skipped, so the list can be empty.
            if (!aids.isEmpty()) {
                l.add(new BookPaper(context, c, aids));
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
        BookPaper bookPaper = (BookPaper) o;
        // The ViewContext and cached price are ignored for equality.
        return Objects.equals(mConfig, bookPaper.mConfig) && Objects.equals(mArticleIds, bookPaper.mArticleIds);
    }

    /**
     * Declaration order here is the order in which papers appear in the list from getValidValues.
     */
    enum Config {
        MATT(ArticlePaper.BookPrintMatt, R.drawable.prod_fb_paper_digi_matt_01, R.string.as_paper_print),
        GLOSSY(ArticlePaper.BookPrintGlossy, R.drawable.prod_fb_paper_digi_glanz_01, R.string.as_paper_print_glossy),
        PREMIUM_MATT(ArticlePaper.BookPrintPremiumMatt, R.drawable.prod_fb_paper_digi_prem_matt_01, R.string.as_paper_print_premium),
        PHOTOPAPER_MATT(ArticlePaper.BookPhotopaperMatt, R.drawable.prod_fb_paper_fp_matt_01, R.string.as_paper_photopaper),
        PHOTOPAPER_GLOSSY(ArticlePaper.BookPhotopaperGlossy, R.drawable.prod_fb_paper_fp_glanz_01, R.string.as_paper_photopaper_glossy);

        ArticlePaper mArticlePaper;
        int mImageRes;
        int mTitleRes;

        Config(ArticlePaper articlePaper, int imageRes, int titleRes) {
            mArticlePaper = articlePaper;
            mImageRes = imageRes;
            mTitleRes = titleRes;
        }
    }
}

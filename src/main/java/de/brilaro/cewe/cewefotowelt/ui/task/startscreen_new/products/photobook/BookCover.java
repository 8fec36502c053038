/*
 * Represents one cover option (hard, soft or booklet) for a photobook whose format and paper are
 * already chosen. getValidValues asks the article provider which cover kinds exist for that
 * format's category and paper, and wraps each article id it finds together with the matching fixed
 * Config entry. Display data comes from Config, and the price is fetched on first request and
 * cached per instance. Equality compares the Config entry and the article id.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.photobook;

import de.brilaro.cewe.applib.core.ui.model.UtilProductInfo;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.resources.ArticleCover;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.core.lang.Objects;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import std.annotations.NotInMain;

public class BookCover {
    private Config mConfig;
    private int mArticleId;
    private String mPrice;
    private ViewContext mViewContext;

    BookCover(ViewContext viewContext, Config config, int articleId) {
        mViewContext = viewContext;
        mConfig = config;
        mArticleId = articleId;
    }

    public ArticleCover getArticleCover() {
        return mConfig.mArticleCover;
    }

    public int getImageRes() {
        return mConfig.mImageId;
    }

    public String getTitle() {
        return mViewContext.getContext().getString(mConfig.mTitleRes);
    }

    /**
     * Gibt die Preisangabe zur√ºck.
     */
    @NotInMain
    public synchronized String getPrice() {
        // A null field means the price is not fetched yet. The lookup runs under the instance lock
        // so concurrent callers fetch once, and a null result is fetched again on the next call.
        if (mPrice == null) {
            mPrice = UtilProductInfo.getPrice(mArticleId, true, mViewContext.getContext(), mViewContext.getArticleProvider(), true);
        }
        return mPrice;
    }

    public int getArticleId() {
        return mArticleId;
    }

    /**
     * Gibt die in dem Shop verfgbaren Materialgruppen des Photobooks. Je nach Shop variiert die Verfgbarkeit
     *
     * @param context das allgemeine Kontext-Objekt
     */
    @NotInMain
    public static List<BookCover> getValidValues(ViewContext context, BookFormat bf, BookPaper bp) {
        try {
            List<BookCover> l = new ArrayList<BookCover>();

            // The map goes from cover kind to article id; cover kinds the shop lacks for this
            // format and paper are absent from it.
            Map<ArticleCover, Integer> m = context.getArticleProvider().getCovers(bf.getArticleCategory(), bp.getArticlePaper());
            // Iterating Config rather than the map keeps the result in HARD, SOFT, BOOKLET order
            // and drops any cover kind that has no Config entry.
            for (Config e : Config.values()) {
                Integer articleid = m.get(e.mArticleCover);
                if (articleid != null) {
                    l.add(new BookCover(context, e, articleid));
                }
            }

            return l;
        } catch (EntityNotFoundException e) {
            return Collections.emptyList();
        }
    }

    enum Config {
        HARD(ArticleCover.Hard, R.drawable.prod_fb_cover_hard_01, R.string.as_cover_hard),
        SOFT(ArticleCover.Soft, R.drawable.prod_fb_cover_soft_01, R.string.as_cover_soft),
        BOOKLET(ArticleCover.Booklet, R.drawable.prod_fb_cover_heft_01, R.string.as_cover_booklet);

        ArticleCover mArticleCover;
        int mImageId;
        int mTitleRes;

        Config(ArticleCover articleCover, int imageId, int titleRes) {
            mArticleCover = articleCover;
            mImageId = imageId;
            mTitleRes = titleRes;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        BookCover that = (BookCover) o;
        return Objects.equals(mConfig, that.mConfig) && Objects.equals(mArticleId, that.mArticleId);
    }
}

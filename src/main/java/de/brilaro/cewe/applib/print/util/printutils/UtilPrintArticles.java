package de.brilaro.cewe.applib.print.util.printutils;

import android.content.Context;

import de.brilaro.cewe.applib.core.utils.UtilArticles;
import de.brilaro.cewe.applib.print.R;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.core.collections.Arrays;
import de.brilaro.core.collections.Collections;
import de.brilaro.core.lang.Objects;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * This helper class is an extension to {@link UtilArticles} and determines which print
 * articles are supported by the App, based on the configured allowed and forbidden articles.
 */
public class UtilPrintArticles {

    /**
     * Category lists used to ignore quality, or quality plus border, when comparing articles; they
     * are built once in the static block.
     */
    private static List<ArticleCategory> qualityCategories;
    private static List<ArticleCategory> qualityAndBorderCategories;
    /**
     * Filled lazily from resources on first use and then kept for the life of the process, so
     * later resource changes are not picked up.
     */
    private static int[] allowedArticles;
    private static int[] forbiddenArticles;

    static {
        qualityCategories = de.brilaro.core.collections.Collections.filter(Arrays.toList(ArticleCategory.values()), ArticleCategory::isPrintQuality);
        qualityAndBorderCategories = de.brilaro.core.collections.Collections.concat(qualityCategories, java.util.Collections.singletonList(ArticleCategory.WithBorder));
    }

    /**
     * checks the article against the allowed articles (based on configuration of this app)
     * logic:
     *  - if allowed list is empty then everything is allowed (allowed = whitelist)
     *  - all articles in the forbidden list are blacklisted
     */
    public static boolean isAllowedArticle(Context context, int articleId) {
        if (allowedArticles == null) {
            allowedArticles = context.getResources().getIntArray(R.array.xtci_allowed_articles);
        }
        // A non-empty allowed array works as a whitelist; the forbidden array is only loaded and
        // checked for ids that pass it.
        if ((allowedArticles.length > 0) && !Arrays.contains(allowedArticles, articleId)) {
            return false;
        }
        //check forbidden
        if (forbiddenArticles == null) {
            forbiddenArticles = context.getResources().getIntArray(R.array.xtci_forbidden_articles);
        }
        return !Arrays.contains(forbiddenArticles, articleId);
    }

    public static List<Integer> getAllowedArticles(Context context, ArticleCategory... articleCategories) {
        return Collections.filter(
                UtilArticles.getArticles(context, articleCategories),
                articleId -> isAllowedArticle(context, articleId));
    }

    /**
     * returns a list with Articles supported by app, based on articleCategory.
     *
     * Tries the qualities premium and standard in this order and returns the allowed articles
     * of the first quality that has any. If there is no match, the quality is ignored.
     */
    public static List<Integer> getSupportedPrintArticles(final Context context, final ArticleCategory articleCategory) {

        ArticleCategory[] prioritizedQualities = new ArticleCategory[]{
                ArticleCategory.QualityPremium,
                ArticleCategory.QualityStandard
        };

        // Premium comes before standard: if any premium article is allowed, standard articles are
        // not returned at all.
        for (ArticleCategory oneQuality : prioritizedQualities) {
            List<Integer> articleIds = getAllowedArticles(context, articleCategory, oneQuality);
            if (!articleIds.isEmpty()) {
                //first match wins
                return articleIds;
            }
        }
        //now try to do quality inspecific match
        return getAllowedArticles(context, articleCategory);
    }

    /**
     * checks if the articleID is a print article supported by the app
     */
    public static boolean isSupportedPrintArticle(Context context, int articleId, ArticleCategory articleCategory) {
        return isSupportedPrintArticle(context, articleId, false, articleCategory);
    }

    /**
     * checks if the articleID is a print article supported by the app
     *
     * @param allowConverted  if true, {@link #getConvertedSupportedPrintArticle(Context, int ,ArticleCategory)} is used
     */
    public static boolean isSupportedPrintArticle(final Context context, int articleId, boolean allowConverted, ArticleCategory articleCategory) {
        // With allowConverted, the second check never fails, because
        // getConvertedSupportedPrintArticle never returns null, so the result is always true in
        // that case.
        return getSupportedPrintArticles(context, articleCategory).contains(articleId)
                || allowConverted && (getConvertedSupportedPrintArticle(context, articleId, articleCategory) != null);
    }

    /**
     * This removes from the set returned by UtilArticles and then returns that same set.
     */
    static Set<ArticleCategory> getArticleCategoriesWithout(final Context context, int articleId, final Collection<ArticleCategory> withoutCategory) {
        final Set<ArticleCategory> articleCategories = UtilArticles.getArticleCategories(context, articleId);
        articleCategories.removeAll(withoutCategory);
        return articleCategories;
    }

    /**
     * articles matches if everything is the same except the quality
     */
    static boolean matchesWithoutQuality(final Context context, int articleId, int matchArticleId) {
        // Two articles match here when their category sets are equal once all quality categories
        // are removed.
        final Set<ArticleCategory> articleCategories = getArticleCategoriesWithout(context, articleId, qualityCategories);
        final Set<ArticleCategory> matchCategories = getArticleCategoriesWithout(context, matchArticleId, qualityCategories);
        return Objects.equals(articleCategories, matchCategories);
    }

    /**
     * articles matches if everything is the same except the quality and border
     */
    static boolean matchesWithoutQualityAndBorder(final Context context, int articleId, int matchArticleId) {
        final Set<ArticleCategory> articleCategories = getArticleCategoriesWithout(context, articleId, qualityAndBorderCategories);
        final Set<ArticleCategory> matchCategories = getArticleCategoriesWithout(context, matchArticleId, qualityAndBorderCategories);
        return Objects.equals(articleCategories, matchCategories);
    }

    /**
     * Trys to match a original articleId to a corresponding supported article.
     * This method moves from a close match to a looser match.
     *
     * @param context         any android context
     * @param articleId       original article id that should be matched
     * @param articleCategory category (e.g. ArticleCategory.Photoprint)
     * @return an converted article id that matches the original as good as possible and is supported
     */
    @Nonnull
    public static Integer getConvertedSupportedPrintArticle(final Context context, final int articleId, ArticleCategory articleCategory) {
        // An id outside the requested category is returned as is, because it is not a print format
        // of that kind.
        final Set<ArticleCategory> articleCategories = UtilArticles.getArticleCategories(context, articleId);
        if (!articleCategories.contains(articleCategory)) {
            return articleId; //don't change, because this is not a print format
        }
        final List<Integer> supportedPrintArticles = getSupportedPrintArticles(context, articleCategory);
        if (supportedPrintArticles.contains(articleId)) {
            return articleId;
        }
        //now search a soft match that matches all but quality
        for (Integer supportedArticleId : supportedPrintArticles) {
            if (matchesWithoutQuality(context, articleId, supportedArticleId)) {
                return supportedArticleId;
            }
        }
        //now search a very soft match that matches all but quality and border
        for (Integer supportedArticleId : supportedPrintArticles) {
            if (matchesWithoutQualityAndBorder(context, articleId, supportedArticleId)) {
                return supportedArticleId;
            }
        }
        //no match found, keep the original
        return articleId;
    }
}

package de.brilaro.cewe.applib.print.util.printutils;

import android.content.Context;

import de.brilaro.cewe.applib.print.R;
import de.brilaro.cewe.prints.CWProjectAbstractPrints;
import de.brilaro.cewe.prints.CWProjectXTCIPrints;
import de.brilaro.cewe.prints.model.Print;
import de.brilaro.cewe.prints.model.PrintCollection;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.CWProjectIndex;
import de.brilaro.cewe.project.DTArticles;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.core.collections.ArrayIndexComparator;
import de.brilaro.core.text.UtilText;
import de.brilaro.property.Property;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

/**
 * This helper class handles the supported photo print articles (category Photoprint)
 * on top of {@link UtilPrintArticles}.
 */
public class UtilXtciPrintArticles {

    /**
     * Name of the photo product: the premium name is used as soon as any premium Photoprint
     * article is allowed.
     */
    public static String getPhotoprintProductName(final Context context) {
        //try premium first
        if (!UtilPrintArticles.getAllowedArticles(context, ArticleCategory.Photoprint, ArticleCategory.QualityPremium).isEmpty()) {
            //premium available
            return context.getString(R.string.productgroup_premiumphoto);
        } else {
            return context.getString(R.string.fotos);
        }
    }

    public static List<Integer> getSupportedPrintArticles(final Context context) {
        return UtilPrintArticles.getSupportedPrintArticles(context, ArticleCategory.Photoprint);
    }

    public static boolean isSupportedPrintArticle(final Context context, int articleId) {
            return UtilPrintArticles.isSupportedPrintArticle(context, articleId, ArticleCategory.Photoprint);
    }

    public static boolean isSupportedPrintArticle(final Context context, int articleId, boolean allowConverted) {
        return UtilPrintArticles.isSupportedPrintArticle(context, articleId, allowConverted, ArticleCategory.Photoprint);
    }


    /**
     * Trys to match a original articleId to a corresponding supported article.
     * This method moves from a close match to a looser match.
     *
     * @param articleId       original article id that should be matched
     * @return an converted article id that matches the original as good as possible and is supported
     */
    @Nullable
    public static Integer getConvertedSupportedPrintArticle(final Context context, final int articleId) {
        // The delegate never returns null, so the null check in fixArticleId always passes.
        return UtilPrintArticles.getConvertedSupportedPrintArticle(context, articleId, ArticleCategory.Photoprint);
    }

    /**
     * trys to convert all unsupported articles to supported articles. the covert procedure
     * is done by best matching algorithm
     *
     * @return true if any article was changed and the project was saved
     */
    public static boolean convertToSupportedArticles(final Context context, final CWProject project) {
        if (context == null) {
            return false;
        }
        // Only XTCI print projects are converted; other project types return false.
        if (project instanceof CWProjectXTCIPrints == false) {
            return false;
        }
        final CWProjectAbstractPrints projectPrint = (CWProjectAbstractPrints) project;
        if (!projectPrint.getModel().isPresent()) {
            return false;
        }

        List<String> affectedArticles = new ArrayList<>();
        // The default article id of the last used settings is fixed along with each print's own
        // id.
        if (projectPrint.getModel().get().lastUsedSettings().isPresent()
                && fixArticleId(context, projectPrint.getModel().get().lastUsedSettings().get().defaultArticleId())) {
            // Stores the id after the fix, which is the replacement value.
            affectedArticles.add(projectPrint.getModel().get().lastUsedSettings().get().defaultArticleId().get());
        }
        for (final Print print : projectPrint.getModel().get().prints()) {
            final Property<String> articleIdProperty = print.articleId();
            if (fixArticleId(context, articleIdProperty)) {
                affectedArticles.add(print.articleId().get());
            }
        }
        // The index written below lists only the ids that were changed, not every article in the
        // project.
        if(affectedArticles.isEmpty()) {
            return false;
        }
        project.save(CWProject.SafeKind.Auto, txn -> {
            String[] array  = affectedArticles.toArray(new String[affectedArticles.size()]);
            return CWProjectIndex.writeProjectArticles(txn,new DTArticles(DTArticles.CWArticles.create(array)));
        });
        return true;
    }

    /**
     * sets the standard format if the articleId is empty; if the articleId is not supported,
     * replaces it with the best matching supported article
     *
     * @return true if property was changed
     */
    public static boolean fixArticleId(final Context context, final Property<String> articleIdProperty) {
        // An empty id is replaced with the standard format even when the project has no other
        // problem.
        if (UtilText.isEmpty(articleIdProperty.get())) {
            articleIdProperty.set(getStandardFormat(context));
            return true;
        }
        // A non-numeric id throws NumberFormatException here.
        Integer articleId = Integer.valueOf(articleIdProperty.get());
        if (!isSupportedPrintArticle(context, articleId)) {
            Integer supportedPrintArticle = getConvertedSupportedPrintArticle(context, articleId);
            if (supportedPrintArticle != null) {
                articleIdProperty.set(supportedPrintArticle + "");
                return true;
            }
        }
        return false;
    }


    /**
     * returns the standard format for a print
     */
    public static String getStandardFormat(Context context) {
        //get priorized list
        int[] prioritiezed = context.getResources().getIntArray(R.array.xtci_print_articles_default_priority);
        List<Integer> supportedPrints = getSupportedPrintArticles(context);
        // Supported prints are sorted by the default priority array, and the first one becomes the
        // standard format.
        Collections.sort(supportedPrints, ArrayIndexComparator.of(prioritiezed));
        if (!supportedPrints.isEmpty()) {
            return supportedPrints.get(0) + "";
        }
        // This fallback id is used only when no Photoprint article is supported.
        return "9008";
    }
}

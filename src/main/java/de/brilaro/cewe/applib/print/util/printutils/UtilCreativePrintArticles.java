package de.brilaro.cewe.applib.print.util.printutils;

import android.content.Context;

import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.print.R;
import de.brilaro.cewe.printcreative.PrintCreativeEditor;
import de.brilaro.cewe.printcreative.ProjectDocumentCreativePrint;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.CWProjectIndex;
import de.brilaro.cewe.project.DTArticles;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.wdyppm.v1.GroupId;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Creative print version of the article helpers: each method delegates to UtilPrintArticles with
 * ArticleCategory.PrintCreative.
 */
public class UtilCreativePrintArticles {
    public static String getPhotoprintProductName(final Context context) {
        return context.getString(R.string.pl_product_creative_photos);
    }

    public static List<Integer> getSupportedPrintArticles(final Context context) {
        return UtilPrintArticles.getSupportedPrintArticles(context, ArticleCategory.PrintCreative);
    }

    public static boolean isSupportedPrintArticle(final Context context, int articleId) {
        return UtilPrintArticles.isSupportedPrintArticle(context, articleId, ArticleCategory.PrintCreative);
    }

    public static boolean isSupportedPrintArticle(final Context context, int articleId, boolean allowConverted) {
        return UtilPrintArticles.isSupportedPrintArticle(context, articleId, allowConverted, ArticleCategory.PrintCreative);
    }

    /**
     * Trys to match a original articleId to a corresponding supported article.
     * This method moves from a close match to a looser match.
     *
     * @param context   any android context
     * @param articleId original article id that should be matched
     * @return an converted article id that matches the original as good as possible and is supported
     */
    @Nonnull
    public static Integer getConvertedSupportedPrintArticle(final Context context, int articleId) {
        // An id that is not a PrintCreative article, or that has no close supported match, is
        // returned unchanged, so the result is never null.
        return UtilPrintArticles.getConvertedSupportedPrintArticle(context, articleId, ArticleCategory.PrintCreative);
    }

    /**
     * Converts all prints that have an unsupported articleId to a supported one.
     *
     * @param context   any android context
     * @param project   project to print
     * @return true if any article was converted and the project was saved
     */
    public static boolean convertToSupportedArticles(final Context context, final CWProject project) {
        // A null project or context, or a model that is not a creative print document, is left
        // alone and reported as unchanged.
        if(project  == null || context == null
           || !(project.getModel().get()  instanceof ProjectDocumentCreativePrint )) {
            return false;
        }
        boolean anyUpdated = false;
        ProjectDocumentCreativePrint projectDocument = (ProjectDocumentCreativePrint)(project.getModel().get());
        PrintCreativeEditor editor = PrintCreativeEditor.edit(UIController.getInstance(context).getCEWE().getModule(CWMResources.class).getFactory(), projectDocument );
        List<GroupId> groupIDs =  editor.getGroupIDs();
        // The first pass rewrites each group's article in the editor's document; a group whose id
        // is already supported is left as it is.
        for (GroupId oneGroupID : groupIDs) {
            Integer currentArticleID  = editor.getArticleId(oneGroupID);
            Integer supportedArticleID = getConvertedSupportedPrintArticle(context, currentArticleID);
            if(!currentArticleID.equals(supportedArticleID)) {
                editor.setArticleId(oneGroupID, supportedArticleID);
                anyUpdated = true;
            }
        }
        List<String> supportedArticleIdStringList = new ArrayList<>();
        // The second pass rebuilds the project's article index from the converted ids. Unlike the
        // groups, it keeps every id, changed or not, so the whole list is rewritten.
        List<Integer> originalArticleIds = project.getArticleIds();
        for (Integer oneOriginalArticleID : originalArticleIds) {
            Integer supportedArticleID = getConvertedSupportedPrintArticle(context, oneOriginalArticleID);
            if(!oneOriginalArticleID.equals(supportedArticleID)) {
                anyUpdated = true;
            }
            supportedArticleIdStringList.add(supportedArticleID + "");
        }
        // Saving happens only when the groups or the index changed, so a project that is already
        // supported is not saved again.
        if(anyUpdated) {
            // The save callback writes the full converted id list as strings into the project
            // index inside the save transaction.
            project.save(CWProject.SafeKind.Auto, txn -> {
                String[] supportedArticleIdsArray = supportedArticleIdStringList.toArray(new String[supportedArticleIdStringList.size()]);
                return CWProjectIndex.writeProjectArticles(txn, new DTArticles(DTArticles.CWArticles.create(supportedArticleIdsArray)));
            });
            return true;
        }
        return false;
    }
}

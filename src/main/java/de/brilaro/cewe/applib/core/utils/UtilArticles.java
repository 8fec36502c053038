/*
 * Looks up article data through the application's ArticleProvider: category sets for one article
 * id, for lists of ids and for the articles held in ModelProject or CWProject objects, plus editor
 * names and Article objects. Lookup failures are mostly absorbed. The category helpers log and
 * return an empty or partly filled set instead of throwing, while fromIds passes
 * EntityNotFoundException on to the caller. Category results are HashSets, so duplicates collapse
 * and no order is kept.
 */
package de.brilaro.cewe.applib.core.utils;

import android.content.Context;

import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.ui.task.AbsUIS_Editor;
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.ModelProject;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.ArticleProvider;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.cewe.xtci.model.Article;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.LoggerFactory;

public class UtilArticles {

    /**
     * Resolves the provider through getCeweResourcesInMain; the list helpers further down reach it
     * through getInstance(ctx).getCeweResources() instead.
     */
    public static ArticleProvider getArticleProvider(Context context) {
        return AbsApplicationCewe.getCeweResourcesInMain(context).getArticleProvider();
    }

    public static List<Integer> getArticles(Context ctx, ArticleCategory... articleCategories) {
        return getArticleProvider(ctx).getArticles(articleCategories);
    }

    public static List<Integer> getArticles(Context ctx, Collection<ArticleCategory> articleCategories) {
        // Copies the collection into an array in its iteration order so the varargs overload of
        // the provider can be used; an empty collection passes an empty array.
        return getArticleProvider(ctx).getArticles(articleCategories.toArray(new ArticleCategory[articleCategories.size()]));
    }

    public static Set<ArticleCategory> getArticleCategories(Context ctx, int ceweArticleId) {
        try {
            Collection<ArticleCategory> articleCategories = getArticleProvider(ctx).getArticleCategories(ceweArticleId);
            // Copied into a new HashSet so callers get a mutable set rather than the provider's
            // own collection.
            return new HashSet<>(articleCategories);
        } catch (EntityNotFoundException e) {
            LoggerFactory.getLogger(UtilArticles.class).debug("could not request article categories for article: " + ceweArticleId, e);
        }

        // Reached only for an unknown article id, so callers cannot tell an unknown id from an
        // article without categories.
        return new HashSet<ArticleCategory>();
    }

    public static Set<ArticleCategory> getArticleCategoriesFromIds(Context ctx, List<Integer> articleIds) {
        try {
            Set<ArticleCategory> cats = new HashSet<>();
            // The categories of every id are merged into one set, so a category shared by several
            // ids appears once.
            for (int articleId : articleIds) {
                ArticleProvider articleProvider = AbsApplicationCewe.getInstance(ctx).getCeweResources().getArticleProvider();
                Collection<ArticleCategory> ac = articleProvider.getArticleCategories(articleId);
                cats.addAll(ac);
            }

            return cats;
        } catch (Exception e) {
            LoggerFactory.getLogger(AbsUIS_Editor.class).info("Could not get Cewe Resources.\n" + e);
        }
        // Any failure in the loop discards the categories gathered so far and returns an empty
        // set. The two project variants below instead keep what they collected before the failure.
        return new HashSet<>();
    }

    public static Set<ArticleCategory> getArticleCategories(Context ctx, List<ModelProject> projects) {
        // A null list throws here, before the try, so that case is not caught.
        LoggerFactory.getLogger("TESTING").info("projects.size: " + projects.size());
        Set<ArticleCategory> cats = new HashSet<>();
        try {
            for (ModelProject project : projects) {
                Map<Integer, ?> articles = project.getArticleQuantityMap();
                // Only the map keys, the article ids, are used; the quantities are ignored.
                for (Map.Entry<Integer, ?> article : articles.entrySet()) {
                    LoggerFactory.getLogger("TESTING").info("Entry-id: " + article.getKey());
                    ArticleProvider articleProvider = AbsApplicationCewe.getInstance(ctx).getCeweResources().getArticleProvider();
                    Collection<ArticleCategory> ac = articleProvider.getArticleCategories(article.getKey());
                    cats.addAll(ac);
                }
            }
        } catch (Exception e) {
            // The set filled so far is still returned. For example, if the second of three ids is
            // unknown, the first id's categories are kept and the third id is never looked up.
            LoggerFactory.getLogger(UtilArticles.class).info("Could not convert ModelProjects to ArticleCatories.", e);
        }

        return cats;
    }

    public static Set<ArticleCategory> getArticleCategoriesFromCWProjects(Context ctx, List<CWProject> projects) {
        LoggerFactory.getLogger("TESTING").info("projects.size: " + projects.size());
        Set<ArticleCategory> cats = new HashSet<>();
        try {
            for (CWProject project : projects) {
                List<Integer> articleIds = project.getArticleIds();
                // Walks the project's article ids in order; a repeated id is looked up again but
                // adds nothing new to the set.
                for (int i = 0; i < articleIds.size(); i++) {
                    LoggerFactory.getLogger("TESTING").info("Entry-id: " + articleIds.get(i));
                    ArticleProvider articleProvider = AbsApplicationCewe.getInstance(ctx).getCeweResources().getArticleProvider();
                    Collection<ArticleCategory> ac = articleProvider.getArticleCategories(articleIds.get(i));
                    cats.addAll(ac);
                }
            }
        } catch (Exception e) {
            LoggerFactory.getLogger(UtilArticles.class).info("Could not convert CWProjects to ArticleCatories.", e);
        }

        return cats;
    }

    public static String getEditorName(Context context, int articleId) {
        try {
            Article article = getArticleProvider(context).getArticleById(articleId);
            return article.getEditorName();
        } catch (EntityNotFoundException e) {
            LoggerFactory.getLogger(ProjectSpecifics.class).warn("Could not get editor name for article with id " + articleId, e);
            // An unknown article yields an empty name rather than null.
            return "";
        }
    }


    /**
     * Gets the @Article objects for a list of article ids
     *
     * @param ctx
     * @param articleIds list of IDs for which to get the actual articles
     * @return list of Article objects, in same ordering as the input list
     */
    public static List<Article> fromIds(Context ctx, List<Integer> articleIds) throws EntityNotFoundException {
        // Stops at the first unknown id and throws, so no partial list is returned; duplicate ids
        // give repeated entries at their positions.
        List<Article> list = new ArrayList<>();

        for (int articleId : articleIds) {
            list.add(getArticleProvider(ctx).getArticleById(articleId));
        }

        return list;
    }
}

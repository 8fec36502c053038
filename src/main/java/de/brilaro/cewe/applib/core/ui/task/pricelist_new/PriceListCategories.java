/*
 * Maps each top-level price list group to the fixed set of ArticleCategory values it covers. Each
 * constant keeps its own array. There are helpers that wrap one constant in a list and that list
 * all constants.
 */
package de.brilaro.cewe.applib.core.ui.task.pricelist_new;

import de.brilaro.cewe.resources.ArticleCategory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public enum PriceListCategories {

    PHOTOBOOK(new ArticleCategory[]{
            ArticleCategory.A6Across,
            ArticleCategory.A5Across,
            ArticleCategory.A4Quadratic,
            ArticleCategory.A4,
            ArticleCategory.A4Across,
            ArticleCategory.XlQuadratic}),
    PHOTOS(new ArticleCategory[]{
            ArticleCategory.Photoprint,
            ArticleCategory.InstantPrint,
            ArticleCategory.PrintCreative}),
    WALLART(new ArticleCategory[]{
            ArticleCategory.Poster,
            ArticleCategory.Photoscreen,
            ArticleCategory.MaterialAcrylGlass,
            ArticleCategory.MaterialAluDibond,
            ArticleCategory.MaterialHardFoam,
            ArticleCategory.MaterialSelfAdhesive,
            ArticleCategory.PosterPanorama}),
    CARDS(new ArticleCategory[]{ArticleCategory.GreetingCard}),
    POSTCARDS(new ArticleCategory[]{ArticleCategory.Postcards}),
    CALENDAR(new ArticleCategory[]{ArticleCategory.Calendar}),
    PURE(new ArticleCategory[]{ArticleCategory.PureBook});

    /**
     * getArticleCategories returns this same array, not a copy, so any write to it changes the
     * constant for every caller.
     */
    private final ArticleCategory[] mCategories;

    PriceListCategories(ArticleCategory[] categories) {
        mCategories = categories;
    }

    public ArticleCategory[] getArticleCategories() {
        return mCategories;
    }

    /**
     * Returns a new mutable list holding only this constant. For example, CARDS.asList() gives
     * [CARDS].
     */
    public List<PriceListCategories> asList() {
        List<PriceListCategories> categories = new ArrayList<>();
        categories.add(this);
        return categories;
    }

    /**
     * Returns a new mutable list of all seven constants in declaration order, from PHOTOBOOK to
     * PURE.
     */
    public static List<PriceListCategories> allCategories() {
        ArrayList<PriceListCategories> categories = new ArrayList<>();
        Collections.addAll(categories, values());
        return categories;
    }
}

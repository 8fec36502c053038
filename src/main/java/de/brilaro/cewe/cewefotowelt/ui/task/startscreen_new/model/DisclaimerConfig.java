/*
 * Mutable holder for the settings of a price disclaimer: the disclaimer type, the article category
 * to preselect in the price list, and the price list categories to show. No value is checked for
 * null.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model;

import de.brilaro.cewe.applib.core.ui.model.PriceDisclaimer;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.PriceListCategories;
import de.brilaro.cewe.resources.ArticleCategory;

import java.util.List;

public class DisclaimerConfig {
    /**
     * Kind of disclaimer to present.
     */
    private PriceDisclaimer.DisclaimerType mDisclaimerType;

    /**
     * Category that the price list should open with.
     */
    private ArticleCategory mArticleCategoryToSelectInPriceList;

    /**
     * Categories shown in the price list. The list reference is stored and returned as given.
     */
    private List<PriceListCategories> mPriceListCategoriesToShowInPriceList;

    public DisclaimerConfig(PriceDisclaimer.DisclaimerType mDisclaimerType, ArticleCategory mArticleCategoryToSelectInPriceList,
                            List<PriceListCategories> mPriceListCategoriesToShowInPriceList) {
        this.mDisclaimerType = mDisclaimerType;
        this.mArticleCategoryToSelectInPriceList = mArticleCategoryToSelectInPriceList;
        this.mPriceListCategoriesToShowInPriceList = mPriceListCategoriesToShowInPriceList;
    }

    public PriceDisclaimer.DisclaimerType getDisclaimerType() {
        return mDisclaimerType;
    }

    public void setDisclaimerType(PriceDisclaimer.DisclaimerType disclaimerType) {
        this.mDisclaimerType = disclaimerType;
    }

    public ArticleCategory getArticleCategoryToSelectInPriceList() {
        return mArticleCategoryToSelectInPriceList;
    }

    public void setArticleCategoryToSelectInPriceList(ArticleCategory articleCategoryToSelectInPriceList) {
        this.mArticleCategoryToSelectInPriceList = articleCategoryToSelectInPriceList;
    }

    public List<PriceListCategories> getPriceListCategoriesToShowInPriceList() {
        // Returns the stored list itself, so changes made through it affect this config.
        return mPriceListCategoriesToShowInPriceList;
    }

    public void setPriceListCategoriesToShowInPriceList(List<PriceListCategories> priceListCategoriesToShowInPriceList) {
        mPriceListCategoriesToShowInPriceList = priceListCategoriesToShowInPriceList;
    }
}

package de.brilaro.cewe.applib.core.ui.task.pricelist_new;

import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.resources.ArticleProvider;

/**
 * Per-screen strategy deciding which price list categories are offered and how each one is
 * rendered.
 */
public interface IPriceListSpecifics {
    /**
     * this method returns a {@link IViewCreator} for the given PriceListCategory as specified in the {@link
     * PriceListCategories enum}.
     *
     * @param category The priceListCategory for which an IViewCreator shall be returned.
     *
     * @return an IViewCreator corresponding to the given PriceListCategory
     */
    IViewCreator getViewCreatorForCategory(PriceListCategories category, UIController controller,
                                           AbsUIS_PriceList.IStringProviderPriceList stringProvider, ArticleProvider articleProvider,
                                           ViewCreatorPricelist viewCreatorPricelist);

    /**
     * Returns if a view creator is available for a certain PriceListCategory
     *
     * @param pricelistCategory
     *         The PriceListCategory for which the the availability shall be checked
     *
     * @return true, if a PriceListViewCreator is available for the given category. False, if not.
     */
    boolean isViewCreatorAvailable(PriceListCategories pricelistCategory);
}

/*
 * Decides which price-list categories get a view creator, and hands out one creator per category
 * that is built on first request and then cached in a map. The shared price-list screen calls
 * isViewCreatorAvailable and getViewCreatorForCategory. The six categories accepted by both
 * switches must stay the same, so that an available category never yields null. Cards and
 * postcards use creators with no arguments, while the other four receive the controller, string
 * provider, article provider and manager passed in.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.pricelist_new;

import de.brilaro.cewe.applib.card.ui.task.editor.pricelist_new.view_creator.ViewCreatorCards;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.AbsUIS_PriceList;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.IPriceListSpecifics;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.IViewCreator;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.PriceListCategories;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.ViewCreatorPricelist;
import de.brilaro.cewe.applib.postcard.ui.task.pricelist_new.view_creator.ViewCreatorPostcard;
import de.brilaro.cewe.applib.print.ui.task.pricelist_new.view_creator.ViewCreatorPhotos;
import de.brilaro.cewe.cewefotowelt.ui.task.pricelist_new.view_creator.ViewCreatorCalendar;
import de.brilaro.cewe.cewefotowelt.ui.task.pricelist_new.view_creator.ViewCreatorPhotobook;
import de.brilaro.cewe.cewefotowelt.ui.task.pricelist_new.view_creator.ViewCreatorWallArt;
import de.brilaro.cewe.resources.ArticleProvider;

import java.util.HashMap;
import java.util.Map;

public class PriceListSpecifics implements IPriceListSpecifics {

    /**
     * Cache keyed by category. It holds at most one creator per category for the life of this
     * object, so repeated calls for a category reuse the same creator.
     */
    private Map<PriceListCategories, IViewCreator> initializedViewCreators = new HashMap<PriceListCategories, IViewCreator>();

    @Override
    public boolean isViewCreatorAvailable(PriceListCategories category) {
        boolean viewCreatorIsAvailable = false;

        // Switching on a null category throws NullPointerException. Any enum value not listed
        // falls to default and reports false.
        switch (category) {

            case PHOTOBOOK:
            case PHOTOS:
            case WALLART:
            case CARDS:
            case POSTCARDS:
            case CALENDAR:
                viewCreatorIsAvailable = true;
                break;

            default:
                viewCreatorIsAvailable = false;
                break;
        }

        return viewCreatorIsAvailable;
    }

    /**
     * Only the arguments of the first call for a category are used. For example, calling twice for
     * PHOTOBOOK with different controllers returns the creator built with the first controller
     * both times. Categories without a case return null and are never stored in the cache.
     */
    @Override
    public IViewCreator getViewCreatorForCategory(PriceListCategories category,
            UIController controller, AbsUIS_PriceList.IStringProviderPriceList stringProvider,
            ArticleProvider articleProvider, ViewCreatorPricelist viewCreatorManager) {
        IViewCreator viewCreator = null;

        switch (category) {

            case PHOTOBOOK:
                // The null check means a creator is constructed only on the first request per
                // category. The following get then returns the cached instance, whether it was
                // just put or stored earlier.
                if (initializedViewCreators.get(category) == null) {
                    initializedViewCreators.put(category, new ViewCreatorPhotobook(controller,
                            stringProvider, articleProvider, viewCreatorManager));
                }
                viewCreator = initializedViewCreators.get(category);
                break;

            case WALLART:
                if (initializedViewCreators.get(category) == null) {
                    initializedViewCreators.put(category, new ViewCreatorWallArt(controller,
                            stringProvider, articleProvider, viewCreatorManager));
                }
                viewCreator = initializedViewCreators.get(category);
                break;

            case PHOTOS:
                if (initializedViewCreators.get(category) == null) {
                    initializedViewCreators.put(category, new ViewCreatorPhotos(controller,
                            stringProvider, articleProvider, viewCreatorManager));
                }
                viewCreator = initializedViewCreators.get(category);
                break;

            case CARDS:
                if (initializedViewCreators.get(category) == null) {
                    // The cards and postcards creators take no arguments, so the controller,
                    // providers and manager passed in are not used for these two categories.
                    initializedViewCreators.put(category, new ViewCreatorCards());
                }
                viewCreator = initializedViewCreators.get(category);
                break;

            case POSTCARDS:
                if (initializedViewCreators.get(category) == null) {
                    initializedViewCreators.put(category, new ViewCreatorPostcard());
                }
                viewCreator = initializedViewCreators.get(category);
                break;

            case CALENDAR:
                if (initializedViewCreators.get(category) == null) {
                    initializedViewCreators.put(category, new ViewCreatorCalendar(controller,
                            stringProvider, articleProvider, viewCreatorManager));
                }
                viewCreator = initializedViewCreators.get(category);
                break;

            default:
                // This is the null result for every category for which isViewCreatorAvailable
                // returns false.
                viewCreator = null;
        }

        return viewCreator;
    }
}

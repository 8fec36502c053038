/*
 * Price-list screen for this app. It passes every constructor argument unchanged to the shared
 * AbsUIS_PriceList and plugs in PriceListSpecifics to pick the view creator for each category.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.pricelist_new;

import android.view.View;

import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.AbsUIS_PriceList;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.IPriceListSpecifics;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.PriceListCategories;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.resources.ArticleCategory;

import java.util.List;

public class UIS_PriceList extends AbsUIS_PriceList {

    /**
     * Variant that also takes a CWProject, which the other constructor omits. Both pass the
     * bottom-bar views straight through and may throw SwitchingException from the base
     * constructor.
     */
    public UIS_PriceList(UIController controller, String strHeader,
            List<PriceListCategories> productCategories, ArticleCategory startSubSection,
            CWProject project, View... bottomBar) throws SwitchingException {
        super(controller, strHeader, productCategories, startSubSection, project, bottomBar);
    }

    public UIS_PriceList(UIController controller, String strHeader,
            List<PriceListCategories> productCategories, ArticleCategory startSubSection,
            View... bottomBar) throws SwitchingException {
        super(controller, strHeader, productCategories, startSubSection, bottomBar);
    }

    /**
     * Returns a fresh PriceListSpecifics on each call, so each returned object starts with its own
     * empty cache of view creators.
     */
    @Override
    protected IPriceListSpecifics getPriceListSpecifics() {
        return new PriceListSpecifics();
    }
}

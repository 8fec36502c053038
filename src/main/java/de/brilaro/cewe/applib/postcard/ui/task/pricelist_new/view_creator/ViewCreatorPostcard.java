/*
 * Postcard implementation of the price list view creator. Its only side effect is in
 * createFormatOrTypeView, which marks the postcard article category on the shared state. Every
 * method returns null, so this creator supplies no title and no view for any step.
 */
package de.brilaro.cewe.applib.postcard.ui.task.pricelist_new.view_creator;

import android.view.View;

import de.brilaro.cewe.applib.core.ui.task.pricelist_new.IViewCreator;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.PriceListState;
import de.brilaro.cewe.resources.ArticleCategory;

public class ViewCreatorPostcard implements IViewCreator {
    @Override
    public String getTitleForState(PriceListState selectedState) {
        return null;
    }

    @Override
    public View createFormatOrTypeView(PriceListState state, View.OnClickListener onClickListener) {
        // The category is written into the passed state before the null return, so callers that
        // read the state afterwards see postcards selected even though they get no view back.
        state.setArticleCategoryToShowInPriceList(ArticleCategory.Postcards);

        return null;
    }

    @Override
    public View createCoverOrSizeView(PriceListState state, View.OnClickListener onClickListener) {
        return null;
    }

    @Override
    public View createPaperView(PriceListState state, View.OnClickListener onClickListener) {
        return null;
    }

    @Override
    public View createPriceListView(PriceListState state, View.OnClickListener onClickListener) {
        return null;
    }
}

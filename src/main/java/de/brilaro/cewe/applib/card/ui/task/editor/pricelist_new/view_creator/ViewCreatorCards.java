package de.brilaro.cewe.applib.card.ui.task.editor.pricelist_new.view_creator;

import android.view.View;

import de.brilaro.cewe.applib.core.ui.task.pricelist_new.IViewCreator;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.PriceListState;
import de.brilaro.cewe.resources.ArticleCategory;

/**
 * Recipe for all the view-creation. To be implemented in order for the
 * {@link de.brilaro.cewe.applib.core.ui.task.pricelist_new.PriceListUI} to be able to create
 * the views when switching to different state.
 */
public class ViewCreatorCards implements IViewCreator{
    @Override
    public View createFormatOrTypeView(PriceListState state, View.OnClickListener listener) {
        // Only side effect of this creator: the state is set to show greeting cards. Every view
        // method returns null and the title is null.
        state.setArticleCategoryToShowInPriceList(ArticleCategory.GreetingCard);
        return null;
    }

    @Override
    public String getTitleForState(PriceListState state) {
        return null;
    }

    @Override
    public View createCoverOrSizeView(PriceListState state, View.OnClickListener listener) {
        return null;
    }

    @Override
    public View createPaperView(PriceListState state, View.OnClickListener listener) {
        return null;
    }

    @Override
    public View createPriceListView(PriceListState state, View.OnClickListener listener) {
        return null;
    }
}

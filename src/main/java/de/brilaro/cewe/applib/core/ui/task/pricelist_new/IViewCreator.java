/*
 * Contract for one product's price list. For each step after the category list it builds that
 * step's view from the state and a click listener, and it gives the title for a state.
 */
package de.brilaro.cewe.applib.core.ui.task.pricelist_new;

import android.view.View;

/**
 * Builds the price list's views of one product for the steps after the category.
 */
public interface IViewCreator {
	View createFormatOrTypeView(PriceListState state, View.OnClickListener onClickListener);

	View createPaperView(PriceListState state, View.OnClickListener onClickListener);

	View createCoverOrSizeView(PriceListState state, View.OnClickListener onClickListener);

	View createPriceListView(PriceListState state, View.OnClickListener onClickListener);

	String getTitleForState(PriceListState state);
}

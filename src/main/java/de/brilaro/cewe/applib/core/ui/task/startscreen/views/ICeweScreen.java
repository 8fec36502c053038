/*
 * The view of the paged start screen that its top and bottom views work with. It gives them the
 * hosting activity and controller, shared margins, text sizes and button styling for a consistent
 * look, images by id, paging, and a way into the price list.
 */
package de.brilaro.cewe.applib.core.ui.task.startscreen.views;

import android.app.Activity;
import android.content.Context;
import android.widget.Button;

import com.brilaro.wdg.IBitmap;

import de.brilaro.cewe.applib.core.ui.UIController;

/**
 * The (older) paged start screen as its top and bottom views see it: sizes, paging and the
 * category images.
 */
public interface ICeweScreen {
	Activity getActivity();

	Context getContext();

	UIController getUIController();

	int getMarginSmall();

	int getMarginMed();

	int getMarginBig();

	/**
	 * @return the unit of the text sizes (a TypedValue complex unit)
	 */
	int getTextSizeType();

	float getTextSizeSmall();

	float getTextSizeBig();

	void initStyleButton(Button button);

	/**
	 * @return the start screen image of the given id (loaded from the resources)
	 */
	IBitmap getStartScreenBitmapAsync(String imageId);

	/**
	 * Pages the screen one step down; goUp goes the other way.
	 */
	void goDown();

	void goUp();

	/**
	 * Opens the price list, on the given category if not null; categories may be null to show
	 * all.
	 */
	void openPriceList(java.util.List<de.brilaro.cewe.applib.core.ui.task.pricelist_new.PriceListCategories> categories,
			de.brilaro.cewe.resources.ArticleCategory currentCategory);
}

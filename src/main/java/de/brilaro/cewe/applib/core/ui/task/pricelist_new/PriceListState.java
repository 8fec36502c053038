/*
 * Mutable holder of the price list's position and choices, read and changed as the user moves
 * between steps. It starts on the category list with no category, no article categories and no
 * single article chosen.
 */
package de.brilaro.cewe.applib.core.ui.task.pricelist_new;

import de.brilaro.cewe.resources.ArticleCategory;

/**
 * Where the user is in the price list: the step, the chosen category, article category and
 * article, and what the product's view creator keeps about its own choices.
 */
public class PriceListState {

	/**
	 * The steps of the price list, from the category list to the prices.
	 */
	public enum CurrentState {
		/**
		 * Declared in the order the user walks through the steps.
		 */
		CATEGORIES, FORMAT_OR_TYPE, PAPER, COVER_OR_SIZE, PRICELIST
	}

	/**
	 * Choices a product's view creator keeps between the steps.
	 */
	public interface IProductSpecificState {
	}

	private CurrentState mCurrentState = CurrentState.CATEGORIES;
	private PriceListCategories mPriceListCategory;
	private ArticleCategory[] mArticleCategoryToShowInPriceList;
	/**
	 * -1 means every article of the chosen article categories.
	 */
	private int mArticleNrToShowInPriceList = -1;
	/**
	 * This class never looks inside it; each view creator stores and reads its own implementation
	 * here.
	 */
	private IProductSpecificState mProductSpecificState;

	public CurrentState getCurrentState() {
		return mCurrentState;
	}

	public void setCurrentState(CurrentState currentState) {
		mCurrentState = currentState;
	}

	public PriceListCategories getPriceListCategory() {
		return mPriceListCategory;
	}

	public void setPriceListCategory(PriceListCategories priceListCategory) {
		mPriceListCategory = priceListCategory;
	}

	/**
	 * @return the article categories whose prices are shown; null if none was chosen
	 */
	public ArticleCategory[] getArticleCategoryToShowInPriceList() {
		return mArticleCategoryToShowInPriceList;
	}

	/**
	 * A single null clears the choice.
	 */
	public void setArticleCategoryToShowInPriceList(ArticleCategory... categories) {
		// Calling with (ArticleCategory) null gives a one-element array holding null, which clears
		// the choice. Calling with no arguments stores an empty array, not null.
		if (categories == null || (categories.length == 1 && categories[0] == null)) {
			mArticleCategoryToShowInPriceList = null;
		} else {
			mArticleCategoryToShowInPriceList = categories;
		}
	}

	/**
	 * @return the article whose prices are shown; -1 for all articles of the categories
	 */
	public int getArticleNrToShowInPriceList() {
		return mArticleNrToShowInPriceList;
	}

	public void setArticleNrToShowInPriceList(int articleNr) {
		mArticleNrToShowInPriceList = articleNr;
	}

	public IProductSpecificState getProductSpecificState() {
		return mProductSpecificState;
	}

	public void setProductSpecificState(IProductSpecificState state) {
		mProductSpecificState = state;
	}
}

/*
 * Mutable holder for one article in a summary: its id and quantity, plus a list of
 * price-with-quantity entries. The constructor and setPriceWithQuantities store the list reference
 * as given, and the getter returns that same reference, so changes made to the list through any
 * holder of it show up in this summary.
 */
package de.brilaro.cewe.applib.core.ui.task.shoppingcart;

import de.brilaro.cewe.resources.internal.ImplArticleProvider.PriceWithQuantity;

import java.util.List;

public class ModelArticleSummary {

	private int mArticleId, mQuantity;
	private List<PriceWithQuantity> mPriceWithQuantities;

	public ModelArticleSummary(int articleId, int quantity, List<PriceWithQuantity> pricewithquantities) {
		mArticleId = articleId;
		mQuantity = quantity;
		mPriceWithQuantities = pricewithquantities;
	}

	public int getArticleId() {
		return mArticleId;
	}

	public void setArticleId(int articleId) {
		this.mArticleId = articleId;
	}

	public int getQuantity() {
		return mQuantity;
	}

	public void setQuantity(int quantity) {
		this.mQuantity = quantity;
	}

	public List<PriceWithQuantity> getPriceWithQuantities() {
		return mPriceWithQuantities;
	}

	public void setPriceWithQuantities(List<PriceWithQuantity> priceWithQuantities) {
		this.mPriceWithQuantities = priceWithQuantities;
	}
}

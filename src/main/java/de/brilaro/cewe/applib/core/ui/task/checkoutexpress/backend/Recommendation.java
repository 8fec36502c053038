/*
 * Base recommendation holding only its type. Subclasses add an order id or a list of orders.
 */
package de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend;

public class Recommendation {

	final RecommendationType mRecommendationType;

	public Recommendation(RecommendationType recommendationType) {
		mRecommendationType = recommendationType;
	}

	public RecommendationType getRecommendationType() {
		return mRecommendationType;
	}

	/**
	 * Prints the constant name of the type and throws NullPointerException if the type was null.
	 */
	@Override
	public String toString() {
		return mRecommendationType.name();
	}
}

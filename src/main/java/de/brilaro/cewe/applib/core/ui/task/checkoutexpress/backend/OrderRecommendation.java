/*
 * A recommendation tied to a single order, identified by a numeric id fixed at construction.
 */
package de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend;

public class OrderRecommendation extends Recommendation {

	final long mOrderId;

	public OrderRecommendation(RecommendationType recommendationType, long orderId) {
		super(recommendationType);
		mOrderId = orderId;
	}

	public long getOrderId() {
		return mOrderId;
	}

}

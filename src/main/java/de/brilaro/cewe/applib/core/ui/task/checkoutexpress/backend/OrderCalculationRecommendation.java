/*
 * A recommendation that carries, besides its type, a list of orders eligible for a transfer
 * coupon; the list reference is stored and handed back by the getter without copying.
 */
package de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend;

import de.brilaro.cewe.cart.OrderApplicableForTransferCoupon;

import java.util.List;

public class OrderCalculationRecommendation extends Recommendation {
	final List<OrderApplicableForTransferCoupon> mOrderCalculationHashes;

	public OrderCalculationRecommendation(RecommendationType type, List<OrderApplicableForTransferCoupon> orderCalculationHashes) {
		super(type);
		mOrderCalculationHashes = orderCalculationHashes;
	}

	public List<OrderApplicableForTransferCoupon> getOrderCalculationHashes() {
		return mOrderCalculationHashes;
	}
}

package de.brilaro.shoppingcart;

import de.brilaro.core.collections.TypedMap;
import de.brilaro.core.i18n.CurrencyCode;
import de.brilaro.core.i18n.Money;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * A Cart with processed and calculated Orders with parts.
 */
public final class CartOrderpartsCalculations implements Serializable, CartCosts {
	private static final long serialVersionUID = -4778089335772482807L;
	private final List<OrderWithPartsCalculation> orders;
	private final TypedMap extraProperties;
	private final Cart cart;
	private final Map<CostType, CostAggregated> costs;
	private boolean isRiskyCart = false;
	private final Map<String, String> shippingTimes;
	private final Map<String, String> contentIdToShippingGroup;
	private final Map<String, String> contentIdToPostProcessedContentId;
	private final Map<Integer, List<Coupon>> orderGroupIdToCoupon;

	/**
	 * The shipping group costs by shipping group id.
	 */
	private final Map<String, ShippingGroupCosts> shippingGroupCosts;

	private final Integer totalQuantity;

	public CartOrderpartsCalculations(List<OrderWithPartsCalculation> orders, TypedMap extraProperties, List<CostAggregated> costs, final Cart cart, Map<String, String> shippingTimes,
			Map<String, String> contentIdToShippingGroup, Map<String, ShippingGroupCosts> shippingGroupCosts, Map<Integer, List<Coupon>> orderGroupIdToCoupon, int totalQuantity, Map<String, String> contentIdToPostProcessedContentId) {
		this.orders = Collections.unmodifiableList(orders);
		this.extraProperties = TypedMap.createImmutable(extraProperties);
		this.cart = cart;
		Map<CostType, CostAggregated> tmp = new HashMap<CostType, CostAggregated>();
		// A later cost of the same type replaces an earlier one.
		for (CostAggregated c : costs) {
			tmp.put(c.getType(), c);
		}

		this.costs = Collections.unmodifiableMap(tmp);
		// These are read-only views over the passed maps, not copies.
		this.shippingTimes = Collections.unmodifiableMap(shippingTimes);
		this.contentIdToShippingGroup = Collections.unmodifiableMap(contentIdToShippingGroup);
		this.contentIdToPostProcessedContentId = Collections.unmodifiableMap(contentIdToPostProcessedContentId);
		this.orderGroupIdToCoupon = Collections.unmodifiableMap(orderGroupIdToCoupon);
		Map<String, ShippingGroupCosts> tmpShippingGroupCosts = new HashMap<String, ShippingGroupCosts>();
		// This map alone is copied, so later changes to the passed map do not show here.
		for (String key : shippingGroupCosts.keySet()) {
			tmpShippingGroupCosts.put(key, shippingGroupCosts.get(key));
		}
		this.shippingGroupCosts = Collections.unmodifiableMap(tmpShippingGroupCosts);
		this.totalQuantity = totalQuantity;
	}

	public List<OrderWithPartsCalculation> getOrders() {
		return orders;
	}

	public TypedMap getProperties() {
		return extraProperties;
	}

	@Override
	public CostAggregated getCost(CostType type) {
		CostAggregated ca = costs.get(type);
		// A missing cost type yields a zero cost instead of null, in the currency of the first
		// order.
		return ca != null ? ca : new CostAggregated(CostNetGross.none(getAnyCurrency()), type);
	}

	private CurrencyCode getAnyCurrency() {
		for (OrderWithPartsCalculation o : orders) {
			return o.getTotal().getNet().getCurrency();
		}
		// Only reached when there are no orders.
		return CurrencyCode.UNKOWN;
	}

	/**
	 * Returns the underlying cart of this processed cart.
	 * 
	 * @return
	 */
	public Cart getOriginalCart() {
		return cart;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((costs == null) ? 0 : costs.hashCode());
		result = prime * result + ((extraProperties == null) ? 0 : extraProperties.hashCode());
		result = prime * result + ((orders == null) ? 0 : orders.hashCode());
		result = prime * result + ((shippingTimes == null) ? 0 : shippingTimes.hashCode());
		result = prime * result + ((shippingGroupCosts == null) ? 0 : shippingGroupCosts.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		CartOrderpartsCalculations other = (CartOrderpartsCalculations) obj;
		if (costs == null) {
			if (other.costs != null)
				return false;
		} else if (!costs.equals(other.costs))
			return false;
		if (extraProperties == null) {
			if (other.extraProperties != null)
				return false;
		} else if (!extraProperties.equals(other.extraProperties))
			return false;
		if (orders == null) {
			if (other.orders != null)
				return false;
		} else if (!orders.equals(other.orders))
			return false;
		if (shippingTimes == null) {
			if (other.shippingTimes != null)
				return false;
		} else if (!shippingTimes.equals(other.shippingTimes))
			return false;
		if (shippingGroupCosts == null) {
			if (other.shippingGroupCosts != null)
				return false;
		} else if (!shippingGroupCosts.equals(other.shippingGroupCosts))
			return false;
		if (totalQuantity == null) {
			if (other.totalQuantity != null)
				return false;
		} else if (!totalQuantity.equals(other.totalQuantity))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "CartOrderpartsCalculations [orders=" + orders + ", extraProperties=" + extraProperties + ", costs=" + costs + "]";
	}

	public Map<String, String> getShippingTimes() {
		return shippingTimes;
	}

	/**
	 * Returns a shipping group Id for the passed content id.
	 * 
	 * @param contentId
	 */
	public String getShippingGroupOfContent(String contentId) {
		if (contentIdToShippingGroup == null) {
			return null;
		}
		String ret = null;
		if (contentIdToPostProcessedContentId != null) {
			// The post-processed content id is tried first; the plain content id is the fallback.
			ret = contentIdToShippingGroup.get(contentIdToPostProcessedContentId.get(contentId));
		}
		return (ret == null) ? contentIdToShippingGroup.get(contentId) : ret;
	}

	/**
	 * Returns Coupon codes for the order group id.
	 * 
	 * @param orderGroupId
	 *            an order group id; null returns null.
	 * 
	 * @return All coupons which are assigned to the queried order group.
	 */
	public List<Coupon> getCouponCodesForOrderGroupId(Integer orderGroupId) {
		if (orderGroupId == null) {
			return null;
		}
		return orderGroupIdToCoupon.get(orderGroupId);
	}

	/**
	 * Returns a list containing all distinctive coupon codes.
	 * 
	 * @return
	 */
	public List<String> getAllCouponCodes() {
		List<String> ret = new ArrayList<String>();
		// Keeps first-seen order and drops duplicate codes; contains is linear, so this is
		// quadratic in coupon count.
		for (Entry<Integer, List<Coupon>> coupon : orderGroupIdToCoupon.entrySet()) {
			List<Coupon> couponList = coupon.getValue();
			for (Coupon inner : couponList) {
				if (ret.contains(inner.getCode())) {
					continue;
				}
				ret.add(inner.getCode());
			}
		}
		return ret;
	}

	/**
	 * Returns the aggregated gross of all orderGroups with the given coupon
	 * code.
	 * 
	 * @param couponCode
	 *            the coupon code to aggregate.
	 * @return The aggregated gross for the given couponCode across all
	 *         orderGroups, or null if no coupon has this code.
	 */
	public Money getAggregatedGrossForCouponCode(String couponCode) {
		Money couponValue = null;
		for (Entry<Integer, List<Coupon>> coupon : orderGroupIdToCoupon.entrySet()) {
			List<Coupon> couponList = coupon.getValue();
			for (Coupon inner : couponList) {
				// Sums gross values of every coupon with the code across all groups, e.g. two
				// coupons of 5 and 3 give 8.
				if (inner.getCode().equals(couponCode)) {
					if (couponValue != null) {
						couponValue = couponValue.add(inner.getValue().getGross());
					} else {
						couponValue = inner.getValue().getGross();
					}
				}
			}
		}
		return couponValue;
	}

	/**
	 * The shipping costs for a shipping group Id.
	 * 
	 * @param shippingGroupId
	 *            a shipping group Id.
	 * @return The cost object which is assigned to the given
	 *         shippingGroupId.
	 */
	public ShippingGroupCosts getShippingGroupCosts(String shippingGroupId) {
		if (shippingGroupCosts == null) {
			return null;
		}
		return shippingGroupCosts.get(shippingGroupId);
	}

	/**
	 * Returns a set of all available shipping groups.
	 * 
	 * @return A set of all available shipping groups.
	 */
	public Set<String> getShippingGroups() {
		if (shippingGroupCosts == null) {
			return null;
		}
		return shippingGroupCosts.keySet();
	}

	/**
	 * Returns the quantity of orders in this cart with calculation.
	 * 
	 * @return The quantity of orders in this cart with calculation.
	 */
	public int getTotalQuantity() {
		return this.totalQuantity;
	}

	/**
	 * This flag indicates that this cart contains risky items.
	 */
	public boolean isRiskyCart() {
		return this.isRiskyCart;
	}

	public void setRiskyCart(boolean riskyCart) {
		this.isRiskyCart = riskyCart;
	}
}

/*
 * Mutable state of one shopping cart: its projects, total, coupon amounts, allowed shipment
 * methods, delivery type, calculated cart and photopack models. Every field is set on its own
 * through a setter. getNumberOfShippingGroups is the one derived value, and it is read from the
 * calculated cart on each call.
 */
package de.brilaro.cewe.applib.core.ui.task.shoppingcart;

import de.brilaro.cewe.xtci.enums.DeliveryType;
import de.brilaro.cewe.xtci.model.ShipmentMethod;
import de.brilaro.core.i18n.Money;
import de.brilaro.shoppingcart.CartOrderpartsCalculations;
import de.brilaro.shoppingcart.OrderWithPartsCalculation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The ModelCart is used to hold the state of the shopping cart.
 */
public class ModelCart {

	/**
	 * Starts as an empty list, so getProjects returns a non-null list until setProjects replaces
	 * it, with null if that is what is passed.
	 */
	private List<ModelProject> mProjects = new ArrayList<>();

	/**
	 * the total amount of the cart
	 */
	private Money mTotal;

	/**
	 * mCouponCodeToGross maps a used coupon code to the Money object representing its gross total amount
	 */
	private Map<String, Money> mCouponCodeToGross = new HashMap<String, Money>();

	/**
	 * Stays null until setAllowedShippingMethods is called.
	 */
	private Set<ShipmentMethod> mAllowedShippingMethods;

	private DeliveryType mDeliveryType;

	/**
	 * Source for getNumberOfShippingGroups; while this is null that method returns 0.
	 */
	private CartOrderpartsCalculations mCalculatedCart;

	/**
	 * Starts empty, so getPhotopackModels is non-null until replaced.
	 */
	private List<ModelPhotopack> mPhotopackModels = new ArrayList<>();

	public Money getTotal() {
		return mTotal;
	}

	public void setTotal(Money total) {
		this.mTotal = total;
	}


	public List<ModelProject> getProjects() {
		return mProjects;
	}

	public void setProjects(List<ModelProject> projects) {
		this.mProjects = projects;
	}

	public DeliveryType getDeliveryType() {
		return mDeliveryType;
	}

	public void setDeliveryType(DeliveryType deliveryType) {
		this.mDeliveryType = deliveryType;
	}

	public CartOrderpartsCalculations getCalculatedCart() {
		return mCalculatedCart;
	}

	/**
	 * Counts distinct shipping groups over all orders of the calculated cart, comparing them with
	 * equals. For example, orders whose contents map to groups A, B and A give a list [A, B] and a
	 * result of 2. A null group is also counted once.
	 */
	public int getNumberOfShippingGroups() {
		List<String> listOfShippingGroups = new ArrayList<>();

		if (mCalculatedCart != null) {
			for (OrderWithPartsCalculation orderPart : mCalculatedCart.getOrders()) {
				// The group lookup runs once for the contains check and again for the add.
				if (!listOfShippingGroups.contains(mCalculatedCart.getShippingGroupOfContent(orderPart.getContentId()))) {
					listOfShippingGroups.add(mCalculatedCart.getShippingGroupOfContent(orderPart.getContentId()));
				}
			}
		}
		return listOfShippingGroups.size();
	}


	public void setCalculatedCart(CartOrderpartsCalculations calculatedCart) {
		this.mCalculatedCart = calculatedCart;
	}

	/**
	 * Returns the live coupon-code map itself, not a copy, so a caller's edits change this cart's
	 * map.
	 */
	public Map<String, Money> getTotalCouponRefund() {
		return mCouponCodeToGross;
	}

	public void setTotalCouponRefund(Map<String, Money> couponCodeToGross) {
		this.mCouponCodeToGross = couponCodeToGross;
	}

	public void setAllowedShippingMethods(Set<ShipmentMethod> allowedShippingMethods) {
		this.mAllowedShippingMethods = allowedShippingMethods;
	}

	public Set<ShipmentMethod> getAllowedShippingMethods() {
		return mAllowedShippingMethods;
	}

	public List<ModelPhotopack> getPhotopackModels() {
		return mPhotopackModels;
	}

	public void setPhotopackModels(List<ModelPhotopack> photopackModels) {
		this.mPhotopackModels = photopackModels;
	}
}

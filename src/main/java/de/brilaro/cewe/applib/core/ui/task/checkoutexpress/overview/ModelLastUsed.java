/*
 * Immutable snapshot of the last order's choices. The constructor turns each raw wrapped value
 * into its enum or plain number once. Any null argument leaves the matching field null, so every
 * getter may return null and callers must check.
 */
package de.brilaro.cewe.applib.core.ui.task.checkoutexpress.overview;

import de.brilaro.cewe.xtci.enums.CreditCard;
import de.brilaro.cewe.xtci.enums.OnlineTransferMethod;
import de.brilaro.cewe.xtci.enums.PaymentMethod;
import de.brilaro.cewe.xtci.model.InnerElementInt;

/**
 * What the user chose at the last order (from the order server's user info), to preselect it.
 */
public class ModelLastUsed {
	private final CreditCard creditCard;
	private final Long locationId;
	private final PaymentMethod paymentMethod;
	private final Integer shippingAddressId;
	private final OnlineTransferMethod onlineTransferMethod;

	public ModelLastUsed(InnerElementInt creditCard, Long locationId, InnerElementInt paymentMethod,
			InnerElementInt shippingAddressId, InnerElementInt onlineTransferMethod) {
		// Each wrapped int is mapped through the enum's fromId; the null checks keep a missing
		// value from being unwrapped.
		this.creditCard = creditCard == null ? null : CreditCard.fromId(creditCard.getValue());
		this.locationId = locationId;
		this.paymentMethod = paymentMethod == null ? null : PaymentMethod.fromId(paymentMethod.getValue());
		this.shippingAddressId = shippingAddressId == null ? null : shippingAddressId.getValue();
		this.onlineTransferMethod = onlineTransferMethod == null ? null : OnlineTransferMethod.fromId(onlineTransferMethod.getValue());
	}

	public CreditCard getCreditCard() {
		return creditCard;
	}

	public Long getLocationId() {
		return locationId;
	}

	public PaymentMethod getPaymentMethod() {
		return paymentMethod;
	}

	public Integer getShippingAddressId() {
		return shippingAddressId;
	}

	/**
	 * @return the id of the last shipping address as the cart stores it, or null
	 */
	public Long getShippingAddress() {
		// Widens the stored Integer, e.g. 42 becomes 42L; null stays null.
		return shippingAddressId == null ? null : shippingAddressId.longValue();
	}

	/**
	 * @return the id of the store (point of sales) of the last order, or null
	 */
	public Long getPointOfSalesLocationId() {
		// Returns the same value as getLocationId, under the name used for store pickups.
		return locationId;
	}

	public OnlineTransferMethod getOnlineTransferMethod() {
		return onlineTransferMethod;
	}
}

/*
 * Describes how an order is paid: a payment method plus a credit card and an online transfer
 * method, either of which may be null. All three fields are final, and equals and hashCode cover
 * every one of them. Two objects with the same choices therefore count as equal and can serve as
 * map keys or set members.
 */
package de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend;

import de.brilaro.cewe.xtci.enums.CreditCard;
import de.brilaro.cewe.xtci.enums.OnlineTransferMethod;
import de.brilaro.cewe.xtci.enums.PaymentMethod;

public final class Payment {
	private final PaymentMethod method;
	private final CreditCard creditCard;
	private final OnlineTransferMethod onlineTransferMethod;

	public Payment(PaymentMethod method, CreditCard creditCard, OnlineTransferMethod onlineTransferMethod) {
		this.method = method;
		this.creditCard = creditCard;
		this.onlineTransferMethod = onlineTransferMethod;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		Payment payment = (Payment) o;

		// Fields are compared with ==, so they match only when they are the same instance or both
		// null.
		if (creditCard != payment.creditCard) return false;
		if (method != payment.method) return false;
		return onlineTransferMethod == payment.onlineTransferMethod;
	}

	@Override
	public int hashCode() {
		// A null field hashes to 0. Each later field is added after multiplying by 31, so swapping
		// two field values changes the hash.
		int result = method != null ? method.hashCode() : 0;
		result = 31 * result + (creditCard != null ? creditCard.hashCode() : 0);
		result = 31 * result + (onlineTransferMethod != null ? onlineTransferMethod.hashCode() : 0);
		return result;
	}

	@Override
	public String toString() {
		return "Payment{" + "method=" + method + ", creditCard=" + creditCard + ", onlineTransferMethod=" + onlineTransferMethod + '}';
	}

	public PaymentMethod getMethod() {
		return method;
	}

	public CreditCard getCreditCard() {
		return creditCard;
	}

	public OnlineTransferMethod getOnlineTransferMethod() {
		return onlineTransferMethod;
	}
}

/*
 * Holds the orders with parts produced for a cart, together with the cart's extra properties and
 * the cart they came from.
 */
package de.brilaro.shoppingcart;

import de.brilaro.core.collections.TypedMap;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

/**
 * A Cart with processed Orders with parts.
 */
public final class CartOrderparts implements Serializable {
	private static final long serialVersionUID = 5174211694434835519L;
	private final List<OrderWithParts> orders;
	private final TypedMap extraProperties;
	private final Cart cart;

	public CartOrderparts(List<OrderWithParts> orders, TypedMap extraProperties, final Cart cart) {
		// The list is wrapped read-only, not copied, so changes to the passed list still show; the
		// cart is kept as passed.
		this.orders = Collections.unmodifiableList(orders);
		this.extraProperties = TypedMap.createImmutable(extraProperties);
		this.cart = cart;
	}

	public List<OrderWithParts> getOrders() {
		return orders;
	}

	public TypedMap getProperties() {
		return extraProperties;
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
	public String toString() {
		return "CartOrderparts [orders=" + orders + ", extraProperties=" + extraProperties + ", cart=" + cart + "]";
	}
}

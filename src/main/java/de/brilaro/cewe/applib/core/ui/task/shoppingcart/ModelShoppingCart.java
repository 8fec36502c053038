/*
 * Pairs a cart state with its calculated cart. Both fields are final and set in the constructor.
 */
package de.brilaro.cewe.applib.core.ui.task.shoppingcart;

import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.CartState;
import de.brilaro.shoppingcart.CartOrderpartsCalculations;

public class ModelShoppingCart {

	private final CartState mCartState;
	private final CartOrderpartsCalculations mCalcCart;

	/**
	 * Both arguments are stored as given; the constructor does no null checks or copying.
	 */
	public ModelShoppingCart(CartState cartState, CartOrderpartsCalculations calcCart) {
		mCartState = cartState;
		mCalcCart = calcCart;
	}

	public CartState getCartState() {
		return mCartState;
	}

	public CartOrderpartsCalculations getCalcCart() {
		return mCalcCart;
	}
}

/*
 * Operations a cart manager offers: synchronous edits to the order list, lookups, copying and
 * resetting the cart, and future-based scrubbing and calculation that run off the calling thread.
 */
package de.brilaro.shoppingcart;

import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.core.lang.Function;

import java.util.List;

public interface CartManager {

	Order addOrder(String contentId);

	Order setCount(Order oldOrder, int count);

	Order remove(Order order);

	List<Order> removeAll(String contentId);

	boolean containsContent(String contentId);

	Cart getCart();

	Cart copyCart();

	void resetCart();

	ListenableFuture<CartOrderpartsCalculations> getCartCalculation();

	ListenableFuture<CartOrderparts> getCartParts();

	ListenableFuture<List<Order>> scrub(Function<AbstractCartManager.ValidationException, ListenableFuture<Boolean>> callback);

	ListenableFuture<List<CartScrubResult>> scrubForCalculation();

	void resetProperties();
}

/*
 * Callback with one method, onCartEmpty, for code that must react when the shopping cart has no
 * more items.
 */
package de.brilaro.cewe.applib.core.ui.task.shoppingcart;

public interface CartStateCallback {

	void onCartEmpty();
}

/*
 * Reports one problem found for an order during scrubForCalculation: a state from CartProjectState
 * plus free-text info lines.
 */
package de.brilaro.shoppingcart;

import de.brilaro.core.collections.Collections;

import java.util.List;

public class CartScrubResult {
	private final CartProjectState state;
	private final List<String> info;
	private final Order order;

	public static enum CartProjectState {
		ProjectRemoved, ProjectDamaged, ArticleMissing, Other
	}

	/**
	 * Turns the varargs into a list and delegates to the list constructor.
	 */
	public CartScrubResult(Order order, CartProjectState state, String... info) {
		this(order, state, Collections.asList(info));
	}

	public CartScrubResult(Order order, CartProjectState state, List<String> info) {
		this.state = state;
		// A read-only view over the given list, not a copy.
		this.info = java.util.Collections.unmodifiableList(info);
		this.order = order;
	}

	public CartProjectState getState() {
		return state;
	}

	public List<String> getInfo() {
		return info;
	}

	public Order getOrder() {
		return order;
	}

	@Override
	public String toString() {
		return "CartScrubResult [state=" + state + ", info=" + info + ", order=" + order + "]";
	}

}

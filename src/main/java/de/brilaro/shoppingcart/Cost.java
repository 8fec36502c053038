package de.brilaro.shoppingcart;

import de.brilaro.core.i18n.Money;

/**
 * A cost of a bought item
 */
public interface Cost {
	public Money getNet();

	public Money getGross();
}

/*
 * Shopping-cart add and remove events, reported as analytics action values.
 */
package de.brilaro.cewe.applib.core.analytics.actions;

public enum ShoppingCartAction {
	SCADD,
	SCREMOVE
}

/*
 * The four kinds of place an order can be shipped to.
 */
package de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend;

public enum ShippingDestination {

	BILLING_ADDRESS, DIRECT_SHIPPING, ADDRESS, POINT_OF_SALES;
}

/*
 * Analytics values naming external targets such as the store, examples and customer-service phone,
 * email or website.
 */
package de.brilaro.cewe.applib.core.analytics.actions;

public enum ExternalAction {
	HPS,
	COPS,
	EXAMPLES, 
	STORE,
	MYPHOTOS_TILE,
	MYPHOTOS_LOGIN,
	DEINDESIGN,
	CUSTOMERSERVICE_PHONE,
	CUSTOMERSERVICE_EMAIL,
	CUSTOMERSERVICE_WEBSITE
}

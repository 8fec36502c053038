/*
 * Checkpoints that UtilAnalytics sends once each, keyed by their name().
 */
package de.brilaro.cewe.applib.core.analytics.actions;

public enum AppCheckpointAction {

	VISITED_STARTSCREEN_PAGE,
	PUT_PRODUCT_IN_CART;
}
